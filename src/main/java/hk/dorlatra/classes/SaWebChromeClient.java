/*
 * A WebView chrome client that replaces the page's alert box with the app's own dialog.
 */
package hk.dorlatra.classes;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Shows a page's JavaScript alert in a dialog titled with the given title; OK confirms the alert.
 */
public class SaWebChromeClient extends WebChromeClient {
	private Activity aty;
	private String title;

	public SaWebChromeClient(Activity aty, String title) {
		this.aty = aty;
		this.title = title;
	}

	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		new AlertDialog.Builder(aty)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						result.confirm();
					}
				})
				.show();
		return true;
	}
}
