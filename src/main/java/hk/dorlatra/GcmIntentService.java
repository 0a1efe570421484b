/*
 * Receives a push intent, stores its extras bundle in the shared Config and starts a background
 * refresh of the data manager that matches the bundle's pushType. For ordinary messages it then
 * posts a notification whose tap target depends on whether the app's process is in the foreground.
 * The stored bundle stays in Config until a module screen such as HwkAty clears it. The intent is
 * handed back to GcmBroadcastReceiver.completeWakefulIntent at the end, whether or not the bundle
 * had content.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.List;

public class GcmIntentService extends IntentService {

	public static final int NOTIFICATION_ID = 1;
	private NotificationManager mNotificationManager;
	NotificationCompat.Builder builder;
	/**
	 * Shared Config instance: the same object the activities read, so the push bundle stored here
	 * is visible to them.
	 */
	private Config cfg = Config.getConfig();

	public GcmIntentService() {
		// IntentService uses this name for its worker thread; onHandleIntent runs on that thread,
		// one intent at a time.
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle bundle = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent);
		Config.prBundle(bundle);
		if (!bundle.isEmpty()) { // has effect of unparcelling Bundle
			// pushType decides two things: which manager MsgRunnable refreshes and, in
			// sendNotification, which activity a tap opens.
			String pushType = bundle.getString("pushType");
			// Kept in Config so the activity opened from the notification can find the push data;
			// HwkAty calls unsetPushMsgBundle in its onCreate.
			cfg.setPushMsgBundle(bundle);

			// The refresh runs on its own thread and is not joined, so it can still be running
			// after the notification is posted and completeWakefulIntent has been called.
			MsgRunnable r = new MsgRunnable();
			r.setPushType(pushType);
			Thread t = new Thread(r);
			t.start();

			// The refresh thread has already started for every message type; send-error and
			// deleted types only log, and only MESSAGE_TYPE_MESSAGE leads to a notification.
			if (GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)) {
				Log.i(this.toString(), "Send error: " + bundle.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)) {
				Log.i(this.toString(), "Deleted messages on server: " + bundle.toString());
			} else if (GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)) {
				sendNotification(bundle);
			}
		}
		// Runs on both paths, including an empty bundle, so the receiver's wakeful handling is
		// always completed once this intent is processed.
		GcmBroadcastReceiver.completeWakefulIntent(intent);
	}

	/**
	 * Fetches new items from one manager chosen by pushType; whatever getNew returns is kept in
	 * cnt.
	 */
	class MsgRunnable implements Runnable {
		int cnt = 0;
		String pushType;

		public void setPushType(String s) { pushType = s; }

		public void run() {
			// Push types "2", "3" and "4" refresh their own manager. Any other value, including
			// "6" and none, refreshes the message manager.
			if ("2".equals(pushType)) {
				cnt = cfg.getNtcMgr().getNew();
			} else if ("3".equals(pushType)) {
				cnt = cfg.getHwkMgr().getNew();
			} else if ("4".equals(pushType)) {
				cnt = cfg.getLveMgr().getNew();
			} else {
				cnt = cfg.getMsgMgr().getNew();
			}
		}
	}

	@SuppressLint("NewApi")
	private void sendNotification(Bundle bundle) {
		// Both preference keys default to true when the user has never set them.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// When receiving is switched off no notification is posted, though the data refresh
		// already started in onHandleIntent.
		if (!prefs.getBoolean("notification_receive", true)) {
			Log.i(this.toString(), "notification_receive is false");
			return;
		}
		mNotificationManager = (NotificationManager) this.getSystemService(NOTIFICATION_SERVICE);
		ActivityManager am = (ActivityManager) this.getSystemService(ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
		boolean isRunning = false;
		// If the app is in the foreground, a tap opens the module screen directly. Otherwise it goes
		// through MainActivity, which receives the same extras. This service runs in the app's own
		// process, so that process is always among the running ones.
		for (int i = 0; i < runningAppProcesses.size(); i++) {
			// A match needs both the app's process name and foreground importance; a background or
			// cached process of the same name leaves isRunning false.
			if (runningAppProcesses.get(i).processName.equals("hk.dorlatra.student.wss")
					&& runningAppProcesses.get(i).importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
				isRunning = true;
				Log.i(this.toString(), "isRunning is true");
				break;
			}
		}
		Intent intent;
		if (isRunning) {
			// Foreground mapping: "2" opens NtcAty, "3" HwkAty, "4" LveAty, "6" AttAty, and any
			// other value or none opens MsgAty.
			if ("2".equals(bundle.getString("pushType"))) {
				intent = new Intent(this, NtcAty.class);
			} else if ("3".equals(bundle.getString("pushType"))) {
				intent = new Intent(this, HwkAty.class);
			} else if ("4".equals(bundle.getString("pushType"))) {
				intent = new Intent(this, LveAty.class);
			} else if ("6".equals(bundle.getString("pushType"))) {
				intent = new Intent(this, AttAty.class);
			} else {
				intent = new Intent(this, MsgAty.class);
			}
		} else {
			intent = new Intent(this, MainActivity.class);
		}
		// Every target gets pushNotification=true and a copy of the push extras, pushType
		// included, so it can tell it came from a push.
		intent.putExtra("pushNotification", true);
		intent.putExtras(bundle);
		// With FLAG_ONE_SHOT, this PendingIntent can be sent only once. FLAG_UPDATE_CURRENT puts this
		// push's extras into a pending one of an earlier push.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
		
		// The same channel ID is given to the builder here and to the channel created below for
		// Android O and later.
		String CHANNEL_ID = "888";
		// Title is fixed and the body comes from pushMsg; if the key is absent both the short and
		// big text fall back to "New message arrived".
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(R.drawable.ic_notification2)
		        .setContentTitle("SchoolApp")
		        .setStyle(new NotificationCompat.BigTextStyle()
		              .bigText(bundle.getString("pushMsg", "New message arrived")))
		        .setContentText(bundle.getString("pushMsg", "New message arrived"));
		mBuilder.setContentIntent(contentIntent);
		// Sound and vibration are added to the built Notification's defaults field rather than
		// through the builder.
		Notification n = mBuilder.build();
		if (prefs.getBoolean("notification_sound", true)) {
			Log.i(this.toString(), "notification_pref sound is true");
			n.defaults |= Notification.DEFAULT_SOUND;
		}
		// This point is reached only when notification_receive is true (otherwise the method
		// returned above), so this branch always adds vibration.
		if (prefs.getBoolean("notification_receive", true)) {
			Log.i(this.toString(), "notification_pref vibrate is true");
			n.defaults |= Notification.DEFAULT_VIBRATE;
		}
		// From Android O a notification needs an existing channel; creating one whose ID already
		// exists leaves its user-changed settings in place.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
			CharSequence CHANNEL_NAME="SchoolApp";
			int IMPORTANCE=NotificationManager.IMPORTANCE_DEFAULT;

			NotificationChannel myChannel=new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, IMPORTANCE);
			mNotificationManager.createNotificationChannel(myChannel);
		}
		// Auto-cancel removes the notification once the user taps it.
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		// The fixed ID makes each new push replace the previous notification instead of stacking.
		mNotificationManager.notify(Config.GCM_NOTIFICATION_ID, n);
	}
}
