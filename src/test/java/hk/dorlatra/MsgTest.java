/*
 * Robolectric tests for the message list and message detail. The list starts a fetch on open; the
 * tests check what it shows offline and after a pull-to-refresh. Taps route to different screens
 * by the message's push type. Opening a message marks it read both on the device and on the
 * server. The server's changed row then returns on the next pull. One test shows that the fetch's
 * handler still stores its messages after the screen has been destroyed. serverMessage reads the
 * server's copy through the same HTTP client the app uses.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.widget.ListView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.student.wss.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class MsgTest extends AppTest {

	private static MsgFragment fragment(MsgAty aty) {
		return (MsgFragment) aty.getSupportFragmentManager().findFragmentById(R.id.msg_container);
	}

	/** Pulls the list down, as the user does: the swipe layout's listener, then its 500 ms delay. */
	static void pull(SwipeRefreshLayout swipe) throws Exception {
		// The listener is a private field of SwipeRefreshLayout, so it is read by reflection and
		// called directly. The looper is then advanced 500 ms to run the delayed refresh.
		Field f = SwipeRefreshLayout.class.getDeclaredField("mListener");
		f.setAccessible(true);
		((SwipeRefreshLayout.OnRefreshListener) f.get(swipe)).onRefresh();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** Taps the row of this push type; gives the intent it starts. */
	private static Intent tap(MsgAty aty, String pushType) {
		ListView l = fragment(aty).getListView();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each adapter item is a Map with a "pushType" key. The click passes no view, so only
			// the list's item listener is exercised.
			if (pushType.equals(((Map<?, ?>) l.getAdapter().getItem(i)).get("pushType"))) {
				l.performItemClick(null, i, i);
				return shadowOf(aty).getNextStartedActivity();
			}
		}
		// Failing here makes a missing type a clear test failure rather than a null intent.
		throw new AssertionError("no row of type " + pushType);
	}

	private MsgAty fetchedList() {
		signIn();
		MsgAty aty = start(MsgAty.class);
		// The toast confirms that the open-time fetch of five messages has finished.
		waitForToast("5 new messages");
		return aty;
	}

	@Test
	public void messagesFetchedAfterTheUserLeftAreStoredWithoutTouchingTheGoneScreen() throws Exception {
		signIn();
		ActivityController<MsgAty> c = Robolectric.buildActivity(MsgAty.class);
		MsgFragment f;
		synchronized (AppHttpClient.getThreadSafeClient()) { // the fetch is held until the screen is gone
			f = fragment(c.setup().get());
			// The activity is set up, then paused, stopped and destroyed while the client's lock
			// is held. deliver then runs the fragment's handler after the screen is gone.
			c.pause().stop().destroy();
		}
		deliver(f.msgHandler);
		assertEquals(5, cfg.getMsgMgr().getMessages().size());
	}

	@Test
	public void listShowsDummyRowOfflineThenPullFetchesAndOpensDetail() throws Exception {
		signIn();
		NetworkInfo network = setNetwork(null);
		MsgAty aty = start(MsgAty.class);
		waitForToast("Network is not available");
		ListView l = fragment(aty).getListView();
		assertEquals(1, l.getAdapter().getCount());
		// Offline, the list holds one placeholder row whose texts are "No record" and two empty
		// views.
		assertEquals("No record\n\n", texts(l));

		setNetwork(network);
		pull(fragment(aty).getView().findViewById(R.id.swipe_container));
		waitForToast("5 new messages");
		assertEquals(5, l.getAdapter().getCount());
		// Once the fetch is done, the refreshing indicator must be turned off.
		assertFalse(((SwipeRefreshLayout) fragment(aty).getView().findViewById(R.id.swipe_container)).isRefreshing());
		Intent next = tap(aty, "1");
		assertEquals(MsgDetailAty.class.getName(), next.getComponent().getClassName());
		assertEquals("101", next.getStringExtra("id"));
	}

	@Test
	public void tapRoutesByPushType() {
		MsgAty aty = fetchedList();
		// Push types route as follows: 6 to attendance, 2 to the notice detail with its id, 3 to
		// homework and 4 to leave.
		assertEquals(AttAty.class.getName(), tap(aty, "6").getComponent().getClassName());
		Intent notice = tap(aty, "2");
		assertEquals(NtcDetailAty.class.getName(), notice.getComponent().getClassName());
		assertEquals("1101001", notice.getStringExtra("id"));
		assertEquals(HwkAty.class.getName(), tap(aty, "3").getComponent().getClassName());
		assertEquals(LveAty.class.getName(), tap(aty, "4").getComponent().getClassName());
	}

	@Test
	public void detailShowsMessageAndMarksItReadHereAndOnTheServer() throws Exception {
		MsgAty list = fetchedList();
		MsgDetailAty aty = start(MsgDetailAty.class, tap(list, "1"));
		assertEquals("School closes at 12:00 this Friday.\nPrincipal\nAll\n" + LocalDate.now().minusDays(1) + "\n",
				texts(aty.findViewById(android.R.id.content)));
		// The read mark ("4") is stored locally at once. The server's copy is polled until it
		// carries the same mark.
		assertEquals("4", cfg.getMsgMgr().getMessage("101").get("m2sStatus"));
		waitFor(() -> "4".equals(serverMessage("101").optString("m2sStatus")));

		// The server's changed row comes back on the next pull and replaces the stored one.
		pull(fragment(list).getView().findViewById(R.id.swipe_container));
		// Only the changed message counts as new. It replaces the stored row, so both counts stay
		// at 5 and the stored "updated" matches the server's.
		waitForToast("1 new messages");
		assertEquals(5, fragment(list).getListView().getAdapter().getCount());
		assertEquals(5, cfg.getMsgMgr().getMessages().size());
		assertEquals(serverMessage("101").getString("updated"), cfg.getMsgMgr().getMessage("101").get("updated"));
	}

	/** The server's copy of a message, read through the protocol. */
	private static JSONObject serverMessage(String id) {
		try {
			// Asking with updated "0" returns every message, so the wanted id can be searched for.
			// null means the server has no such message.
			JSONArray rows = new JSONObject(AppHttpClient.getThreadSafeClient().doPost("message/getNew5",
					new ArrayList<>(Arrays.asList(new BasicNameValuePair("updated", "0"))))).getJSONArray("message");
			for (int i = 0; i < rows.length(); i++) {
				if (rows.getJSONObject(i).getString("id").equals(id)) {
					return rows.getJSONObject(i);
				}
			}
		} catch (Exception e) {
			// Errors are rethrown unchecked so that callers, including waitFor lambdas, need not
			// declare them.
			throw new RuntimeException(e);
		}
		return null;
	}
}
