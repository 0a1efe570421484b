/*
 * Stand-in for Tencent XG push's receiver base class, which no registry here serves. Own code,
 * written from its one subclass (SchoolAppReceiver): the seven callbacks it overrides, and an
 * onReceive that turns a broadcast into one of them.
 *
 * The scheme (any action): the string extra "xgType" names the callback, "showed" when absent:
 *   showed     -> onNotifactionShowedResult(XGPushShowedResult)   extras title, content, customContent
 *   clicked    -> onNotifactionClickedResult(XGPushClickedResult) extras title, content, customContent
 *   text       -> onTextMessage(XGPushTextMessage)                extras title, content, customContent
 *   register   -> onRegisterResult(errorCode, XGPushRegisterResult) extras errorCode (int), token
 *   unregister -> onUnregisterResult(errorCode)
 *   setTag     -> onSetTagResult(errorCode, tagName)
 *   deleteTag  -> onDeleteTagResult(errorCode, tagName)
 * customContent is the push's JSON text, e.g. {"pushType":"2","payload":"11"}.
 */
package com.tencent.android.tpush;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class XGPushBaseReceiver extends BroadcastReceiver {

	public abstract void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message);

	public abstract void onUnregisterResult(Context context, int errorCode);

	public abstract void onSetTagResult(Context context, int errorCode, String tagName);

	public abstract void onDeleteTagResult(Context context, int errorCode, String tagName);

	public abstract void onTextMessage(Context context, XGPushTextMessage message);

	public abstract void onNotifactionClickedResult(Context context, XGPushClickedResult message);

	public abstract void onNotifactionShowedResult(Context context, XGPushShowedResult message);

	@Override
	public void onReceive(Context context, Intent intent) {
		String type = intent.getStringExtra("xgType");
		String title = intent.getStringExtra("title");
		String content = intent.getStringExtra("content");
		String custom = intent.getStringExtra("customContent");
		int errorCode = intent.getIntExtra("errorCode", 0);
		String tagName = intent.getStringExtra("tagName");
		if (type == null || type.equals("showed")) {
			onNotifactionShowedResult(context, new XGPushShowedResult(title, content, custom));
		} else if (type.equals("clicked")) {
			onNotifactionClickedResult(context, new XGPushClickedResult(title, content, custom));
		} else if (type.equals("text")) {
			onTextMessage(context, new XGPushTextMessage(title, content, custom));
		} else if (type.equals("register")) {
			onRegisterResult(context, errorCode, new XGPushRegisterResult(intent.getStringExtra("token")));
		} else if (type.equals("unregister")) {
			onUnregisterResult(context, errorCode);
		} else if (type.equals("setTag")) {
			onSetTagResult(context, errorCode, tagName);
		} else if (type.equals("deleteTag")) {
			onDeleteTagResult(context, errorCode, tagName);
		}
	}
}
