/*
 * Robolectric tests for the sign-in screen. They cover a successful sign-in that stores the user
 * and students, each input check, a refusal by the server, an unreachable server, the
 * show-password box and the forgot-password link. The screen is started lazily by submit, or by
 * the test itself before it changes any settings, so that every submit in a test goes to the same
 * screen.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.text.method.PasswordTransformationMethod;
import android.widget.CheckBox;
import android.widget.EditText;
import android.webkit.WebView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTest {

	private LoginActivity login;

	/**
	 * The activity is started only on the first submit of a test. Later submits, and tests that
	 * started it themselves, reuse the same screen.
	 */
	private void submit(String phone, String password) {
		if (login == null) {
			login = start(LoginActivity.class);
		}
		((EditText) login.findViewById(R.id.tel)).setText(phone);
		((EditText) login.findViewById(R.id.passwd)).setText(password);
		login.findViewById(R.id.ok).performClick();
	}

	@Test
	public void signInStoresTheUserAndStudents() {
		submit(PHONE, PASSWORD);
		// A success finishes the screen with RESULT_OK. It stores the phone, two students with
		// 1001 as the default, and two subjects.
		waitFor(login::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals(PHONE, cfg.getUserMgr().getTel());
		assertEquals(2, cfg.getStudentMgr().getStudents().size());
		assertEquals("1001", cfg.getStudentMgr().getStudentId());
		assertEquals(2, cfg.getStudentMgr().getSubjects().size());
	}

	@Test
	public void eachCheckStopsTheSignIn() {
		// Each check fires before any request is made: empty phone, empty password, then a
		// five-character password. No dialog ever appears and the screen stays open.
		submit("", PASSWORD);
		assertEquals("Phone is required", ShadowToast.getTextOfLatestToast());
		submit(PHONE, "");
		assertEquals("Password is required", ShadowToast.getTextOfLatestToast());
		submit(PHONE, "demo1");
		assertEquals("The password needs at least 6 characters", ShadowToast.getTextOfLatestToast());
		assertNull("no request started", ShadowDialog.getLatestDialog());
		assertFalse(login.isFinishing());
	}

	@Test
	public void refusedSignInShowsTheServersMsgAndClearsTheSavedPassword() {
		login = start(LoginActivity.class);
		// A refusal replaces the saved "old" password with "" and stores no user id.
		Config.settings.edit().putString("password", "old").commit();
		submit(PHONE, "wrong1");
		waitForToast("Wrong phone number or password");
		assertEquals("", Config.settings.getString("password", null));
		assertNull(cfg.getUserMgr().getUserId());
		assertFalse(login.isFinishing());
	}

	@Test
	public void noServerGivesNetworkProblemAndKeepsTheSavedPassword() {
		login = start(LoginActivity.class);
		// Pointing wsUrl at port 1 on localhost makes the request fail to connect. The saved
		// password is then kept.
		Config.properties.setProperty("wsUrl", "http://localhost:1/");
		Config.settings.edit().putString("password", "old").commit();
		submit(PHONE, PASSWORD);
		waitForToast("Network problem");
		assertEquals("old", Config.settings.getString("password", null));
		assertFalse(login.isFinishing());
	}

	@Test
	public void showPasswordBoxAndForgotPasswordLink() {
		login = start(LoginActivity.class);
		EditText pw = login.findViewById(R.id.passwd);
		CheckBox show = login.findViewById(R.id.showPassword);
		// Ticking the box removes the password transformation, and unticking it puts the
		// transformation back.
		show.setChecked(true);
		assertFalse(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		show.setChecked(false);
		assertTrue(pw.getTransformationMethod() instanceof PasswordTransformationMethod);
		// The link is HTML loaded into a WebView with loadDataWithBaseURL. Its href must be the
		// configured forgotPassUrl.
		String page = shadowOf((WebView) login.findViewById(R.id.forgotPassWords)).getLastLoadDataWithBaseURL().data;
		assertTrue(page, page.contains("href='" + Config.properties.getProperty("forgotPassUrl") + "'>Forgot password?</a>"));
	}
}
