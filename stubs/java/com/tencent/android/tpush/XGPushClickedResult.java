/*
 * Stand-in for Tencent XG push's XGPushClickedResult (no registry here serves the SDK): a push clicked,
 * built by XGPushBaseReceiver.onReceive, with the getters SchoolAppReceiver calls.
 */
package com.tencent.android.tpush;

public class XGPushClickedResult {
	private String title;
	private String content;
	private String customContent;

	public XGPushClickedResult(String title, String content, String customContent) {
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
