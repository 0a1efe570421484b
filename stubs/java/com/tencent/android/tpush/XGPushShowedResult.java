/*
 * Stand-in for Tencent XG push's XGPushShowedResult (no registry here serves the SDK): a push shown,
 * built by XGPushBaseReceiver.onReceive, with the getters SchoolAppReceiver calls.
 */
package com.tencent.android.tpush;

public class XGPushShowedResult {
	private String title;
	private String content;
	private String customContent;

	public XGPushShowedResult(String title, String content, String customContent) {
		this.title = title;
		this.content = content;
		this.customContent = customContent;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public String getCustomContent() {
		return customContent;
	}
}
