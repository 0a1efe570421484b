package hk.dorlatra.classes;

import android.content.Context;

/**
 * The device the app runs on. Config builds it; nothing asks it anything.
 */
public class Device {

	public Device(Context c) {
	}
}
