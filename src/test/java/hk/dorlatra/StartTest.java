package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.GridView;

import hk.dorlatra.student.wss.R;

import org.junit.Test;

public class StartTest extends AppTest {

	@Test
	public void startAsksForSignInThenShowsTheTiles() {
		MainActivity main = start(MainActivity.class);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		signIn();
		assertEquals("1", cfg.getUserMgr().getUserId());
		main = start(MainActivity.class);
		GridView grid = main.findViewById(R.id.grid_home);
		assertEquals(9, grid.getAdapter().getCount());
		assertTrue(texts(main), texts(main).length() > 0);
	}
}
