/*
 * Stand-in for Tencent XG push's XGPushRegisterResult (no registry here serves the SDK): the
 * outcome of a device registration, built by XGPushBaseReceiver.onReceive, with the one getter
 * SchoolAppReceiver calls.
 */
package com.tencent.android.tpush;

public class XGPushRegisterResult {
	private String token;

	public XGPushRegisterResult(String token) {
		this.token = token;
	}

	public String getToken() {
		return token;
	}
}
