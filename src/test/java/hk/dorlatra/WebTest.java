/*
 * Robolectric tests for the web modules, using a WebView shadow that records the last `postUrl`
 * call. Each portal module must post the user, phone and student ids to the portal page with its
 * own flag. The website module instead loads the site directly. A page's JavaScript alert must
 * appear as an "info" dialog whose OK confirms the alert's result.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.webkit.JsResult;
import android.webkit.WebView;

import hk.dorlatra.student.wss.R;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web modules. */
@Config(shadows = WebTest.PostingWebView.class)
public class WebTest extends AppTest {

	/** ShadowWebView keeps no postUrl call: this one keeps the last. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * The last URL and body given to `postUrl`; null until the page posts.
		 */
		String postedUrl;
		byte[] postData;

		@Implementation
		protected void postUrl(String url, byte[] data) {
			postedUrl = url;
			postData = data;
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void eachModulePostsTheIdsToItsPortalPageOrLoadsTheSite() {
		signIn();
		String portal = "https://portal.school.example/mobile/appMobile.php";
		// The flag query added to the portal URL for each module. The "others" module posts to the
		// bare page.
		Object[][] pages = { { WebviewActivity.class, "?flag=HW" }, { WebviewAtt.class, "?flag=IO" },
				{ WebviewAct.class, "?flag=ACT" }, { WebviewFocus.class, "?flag=FOCUS" }, { WebviewOthers.class, "" },
				{ WebviewCalendar.class, "?flag=CAL" }, { WebviewContact.class, "?flag=CONTACT" } };
		for (Object[] p : pages) {
			Activity a = start((Class<Activity>) p[0]);
			PostingWebView web = Shadow.extract(a.findViewById(R.id.webView));
			assertEquals(portal + p[1], web.postedUrl);
			// The body is a form-encoded string holding the type, phone, user and student ids.
			assertEquals("type=S&phoneID=91234567&userID=1&stuID=1001", new String(web.postData));
		}
		WebView site = start(WebviewWebsite.class).findViewById(R.id.webView);
		// The website module loads its URL instead of posting.
		assertEquals("http://www.academy.example/", shadowOf(site).getLastLoadedUrl());
	}

	@Test
	public void aPageAlertShowsInADialogTitledInfoAndOkConfirmsIt() {
		signIn();
		WebView web = start(WebviewFocus.class).findViewById(R.id.webView);
		boolean[] confirmed = { false };
		// The lambda records the result it is handed, so the test can see that OK confirmed the
		// alert.
		JsResult result = new JsResult(r -> confirmed[0] = r.getResult());
		// True means the client handles the alert itself, with its own dialog.
		assertTrue(shadowOf(web).getWebChromeClient().onJsAlert(web, "http://portal.school.example/", "Saved", result));
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(web.getContext().getString(R.string.info), shadowOf(dialog).getTitle().toString());
		assertEquals("Saved", shadowOf(dialog).getMessage().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the button's click handling so the result reaches `confirmed`.
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(confirmed[0]);
	}
}
