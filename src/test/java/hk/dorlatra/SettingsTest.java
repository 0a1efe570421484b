/*
 * Robolectric tests for SettingAty's header list and the screens it opens. The tests check the
 * header titles and which fragment or activity each header shows. They run the password change
 * through its local checks, the server's answers and a reply that arrives after the screen is
 * gone. Cache clearing is checked against rows whose ages are set by hand, with the expected
 * counts worked out per retention choice. Further tests check that logout sends the app back to
 * sign-in and that the language preference switches the home tiles' strings.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceActivity.Header;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.student.wss.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.IntStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/** Taps the header at this position and returns what it starts. */
	private static Intent clickHeader(SettingAty aty, int position) {
		// The header's position doubles as its id. Idling lets the header's fragment or activity
		// start.
		aty.getListView().performItemClick(null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
		// Null when the header shows a fragment in place, since no activity is started then.
		return shadowOf(aty).getNextStartedActivity();
	}

	/** Opens the screen of the header at this position, as a tap on it does. */
	private static SettingAty openHeader(int position) {
		SettingAty aty = start(SettingAty.class);
		clickHeader(aty, position);
		return aty;
	}

	private static android.app.Fragment shownFragment(SettingAty aty) {
		List<android.app.Fragment> f = aty.getFragmentManager().getFragments();
		// The last fragment added is the one on screen.
		return f.get(f.size() - 1);
	}

	@Test
	public void headersOpenTheirScreens() {
		SettingAty aty = start(SettingAty.class);
		List<String> titles = new ArrayList<>();
		for (int i = 0; i < aty.getListAdapter().getCount(); i++) {
			titles.add(((Header) aty.getListAdapter().getItem(i)).getTitle(aty.getResources()).toString());
		}
		// Seven headers in this order; the last one carries the version as its summary.
		assertEquals(List.of("Notifications", "Language", "Change password", "Clear cache", "Contact us", "Log out",
				"Version"), titles);
		assertEquals("1.0", ((Header) aty.getListAdapter().getItem(6)).summary);
		String[] fragments = { SettingAty.NotificationPreferenceFragment.class.getName(),
				SettingAty.LangPreferenceFragment.class.getName(), ResetPwFragment.class.getName(),
				ClearCacheFragment.class.getName() };
		for (int i = 0; i < fragments.length; i++) {
			// The first four headers each show their own fragment inside SettingAty.
			assertEquals(fragments[i], shownFragment(openHeader(i)).getClass().getName());
		}
		// The "Contact us" header starts a separate web screen.
		assertEquals(WebviewContact.class.getName(), clickHeader(aty, 4).getComponent().getClassName());
	}

	private static void changePassword(SettingAty aty, String current, String next) {
		((EditText) aty.findViewById(R.id.currentPw)).setText(current);
		((EditText) aty.findViewById(R.id.newPw)).setText(next);
		aty.findViewById(R.id.submit).performClick();
	}

	@Test
	public void changePasswordShowsTheServersMsgAndCloses() {
		signIn();
		SettingAty aty = openHeader(2);
		changePassword(aty, PASSWORD, "newpass1");
		waitForToast("Password changed");
		assertTrue(aty.isFinishing());
	}

	@Test
	public void changePasswordChecksThenShowsARefusal() {
		signIn();
		SettingAty aty = openHeader(2);
		changePassword(aty, "", "newpass1");
		// The missing-password toast is checked without waiting, so this check runs locally before
		// any request.
		assertEquals("Password is required", ShadowToast.getTextOfLatestToast());
		changePassword(aty, PASSWORD, "abc12");
		// A new password of five characters is refused, so at least six are needed.
		assertEquals("The password needs at least 6 characters", ShadowToast.getTextOfLatestToast());
		assertFalse(aty.isFinishing());
		changePassword(aty, "wrong12", "newpass1");
		waitForToast("The current password is wrong");
		// Three toasts in all: the two local refusals and the server's refusal of the wrong
		// current password.
		assertEquals("nothing sent before", 3, ShadowToast.shownToastCount());
		// Even a refusal from the server closes the screen.
		assertTrue(aty.isFinishing());
	}

	@Test
	public void changePasswordAnsweredAfterTheUserLeftShowsNothing() throws Exception {
		signIn();
		ActivityController<SettingAty> c = Robolectric.buildActivity(SettingAty.class).setup();
		clickHeader(c.get(), 2);
		ResetPwFragment f = (ResetPwFragment) shownFragment(c.get());
		// The test holds the shared client's monitor while it submits and tears the activity down.
		// So the request cannot finish until the screen is destroyed.
		synchronized (AppHttpClient.getThreadSafeClient()) { // the request is held until the screen is gone
			changePassword(c.get(), PASSWORD, "newpass1");
			c.pause().stop().destroy();
		}
		// Runs the fragment handler's queued result after the destroy. That result must show no
		// toast.
		deliver(f.msgHandler);
		assertNull(ShadowToast.getLatestToast());
	}

	@Test
	public void clearCacheKeepsTheChosenMonths() throws Exception {
		signIn();
		cfg.getMsgMgr().getNew();
		cfg.getNtcMgr().getNew();
		cfg.getHwkMgr().getNew();
		Field f = SchoolAppDBHelper.class.getDeclaredField("db");
		f.setAccessible(true);
		// The field is static, so it is read with a null target.
		SQLiteDatabase db = (SQLiteDatabase) f.get(null);
		// rows aged 29, 31, 89, 91, 179 and 181 days (30-day months)
		int[] ages = { 29, 31, 89, 91, 179, 181 };
		String[] tables = { "message", "notice", "homework" };
		long[] rows = new long[tables.length];
		// Seconds, matching the `updated` column in which the ages are written.
		long now = System.currentTimeMillis() / 1000;
		for (int t = 0; t < tables.length; t++) {
			rows[t] = DatabaseUtils.queryNumEntries(db, tables[t]);
			assertTrue(tables[t], rows[t] >= 5);
			for (int i = 0; i < rows[t]; i++) {
				db.execSQL("update " + tables[t] + " set updated=? where id=(select id from " + tables[t]
						+ " order by id limit 1 offset ?)", new Object[] { now - ages[i] * 86400L, i });
			}
		}
		// 0 means submit without choosing. The 1000-day limit for that case drops no row, since
		// the oldest row is 181 days.
		int[] options = { 0, R.id.keep6m, R.id.keep3m, R.id.keep1m };
		int[] keptDays = { 1000, 180, 90, 30 };
		for (int k = 0; k < options.length; k++) {
			SettingAty aty = openHeader(3);
			if (options[k] != 0) {
				aty.findViewById(options[k]).performClick();
			}
			aty.findViewById(R.id.submit).performClick();
			// Submitting without a choice keeps the screen open, and any choice closes it.
			assertEquals(options[k] != 0, aty.isFinishing());
			for (int t = 0; t < tables.length; t++) {
				int days = keptDays[k];
				// Expected rows are those younger than the limit. With the 90-day choice and six
				// rows, ages 29, 31 and 89 stay, which gives 3.
				long kept = IntStream.of(ages).limit(rows[t]).filter(a -> a < days).count();
				assertEquals(tables[t] + " keeping " + days + " days", kept, DatabaseUtils.queryNumEntries(db, tables[t]));
			}
		}
		assertEquals("Records updated", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void logoutGoesBackToMainWhichAsksForSignIn() {
		signIn();
		SettingAty aty = start(SettingAty.class);
		// Header 5 logs out right away and starts MainActivity.
		Intent main = clickHeader(aty, 5);
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(aty.isFinishing());
		// Logout clears the user id, which is why MainActivity then sends the user to sign-in.
		assertNull(cfg.getUserMgr().getUserId());
		Intent next = shadowOf(start(MainActivity.class, main)).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
	}

	private static String firstTile() {
		GridView grid = start(MainActivity.class).findViewById(R.id.grid_home);
		return (String) ((Map<?, ?>) grid.getAdapter().getItem(0)).get("homeIconTitle");
	}

	@Test
	public void languagePreferenceSwitchesTheStrings() {
		signIn();
		assertEquals("none means zh", "\u8a0a\u606f", firstTile());
		SettingAty aty = openHeader(1);
		ListView prefs = shownFragment(aty).getView().findViewById(android.R.id.list);
		// Taps the language preference, then picks the first entry of the dialog it opens.
		prefs.performItemClick(null, 0, 0);
		AlertDialog choose = ShadowAlertDialog.getLatestAlertDialog();
		choose.getListView().performItemClick(null, 0, 0);
		choose.dismiss(); // the tap posts this on the dialog's view, which the host doesn't run
		shadowOf(Looper.getMainLooper()).idle();
		// After the choice, the first home tile is titled in English.
		assertEquals("Messages", firstTile());
	}
}
