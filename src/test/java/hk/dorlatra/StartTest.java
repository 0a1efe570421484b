/*
 * Robolectric tests for MainActivity's start-up. Without a user it starts sign-in, and after
 * sign-in it shows nine tiles. A push intent waits for sign-in's result and then opens the pushed
 * screen. Each tile must open its screen, and that screen must resolve as a declared activity.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.GridView;

import hk.dorlatra.student.wss.R;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startAsksForSignInThenShowsTheTiles() {
		MainActivity main = start(MainActivity.class);
		// With no user signed in, MainActivity first starts LoginActivity.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		signIn();
		assertEquals("1", cfg.getUserMgr().getUserId());
		main = start(MainActivity.class);
		GridView grid = main.findViewById(R.id.grid_home);
		assertEquals(9, grid.getAdapter().getCount());
		assertTrue(texts(main), texts(main).length() > 0);
	}

	@Test
	public void pushExtraOpensItsScreenAfterSignIn() {
		Intent push = new Intent().putExtra("pushNotification", true).putExtra("pushType", "2");
		MainActivity main = start(MainActivity.class, push);
		Intent login = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
		signIn();
		// A successful sign-in result makes MainActivity open the screen named by the push extras.
		// Type "2" opens the notices, and the type is passed on.
		shadowOf(main).receiveResult(login, Activity.RESULT_OK, new Intent());
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(NtcAty.class.getName(), next.getComponent().getClassName());
		assertEquals("2", next.getStringExtra("pushType"));
		waitFor(() -> main.findViewById(R.id.grid_home) != null);
	}

	@Test
	public void eachTileOpensItsScreen() {
		signIn();
		MainActivity main = start(MainActivity.class);
		GridView grid = main.findViewById(R.id.grid_home);
		// Tile screens in grid order, one for each of the nine tiles.
		Class<?>[] screens = { MsgAty.class, NtcAty.class, WebviewActivity.class, WebviewAtt.class, WebviewAct.class,
				WebviewFocus.class, WebviewWebsite.class, WebviewOthers.class, WebviewCalendar.class };
		for (int i = 0; i < screens.length; i++) {
			grid.performItemClick(null, i, i);
			Intent next = shadowOf(main).getNextStartedActivity();
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
			// A null resolve would mean the started activity is not declared in the manifest.
			assertNotNull("declared", main.getPackageManager().resolveActivity(next, 0));
		}
	}
}
