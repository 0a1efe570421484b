/*
 * Robolectric tests for the two push paths. A GCM push is an intent broadcast to the app's
 * receiver, whose started service the test then runs by hand. An XG push is a broadcast the
 * receiver handles alone. Each test checks that the push bundle is kept in `cfg` and that only the
 * manager for the push type gets refreshed. For GCM, the tests also check that the notification
 * follows the user's preferences and that its tap intent opens the matching screen, either
 * directly or through MainActivity.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.classes.NtcMgr;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

/** GCM and XG pushes: a push keeps its bundle, refreshes its type and notifies. */
public class PushTest extends AppTest {
	/**
	 * The test application, used to send broadcasts, read started services and reach system
	 * services.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	/** GCM's intent to the receiver of the manifest (Robolectric keeps no category), then the service it starts. */
	private void gcmPush(String pushType, String... extras) {
		// "pushMsg" defaults to "New item". The extras added below replace it when they use the
		// same key, as the "New notice" push does.
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("pushMsg", "New item");
		if (pushType != null) {
			push.putExtra("pushType", pushType);
		}
		// Extras come as key/value pairs, so an odd count throws on the missing value.
		for (int i = 0; i < extras.length; i += 2) {
			push.putExtra(extras[i], extras[i + 1]);
		}
		app.sendBroadcast(push);
		// Runs the receiver on the main looper, so it can start the service.
		shadowOf(Looper.getMainLooper()).idle();
		Intent started = shadowOf(app).getNextStartedService();
		// Robolectric only records the service intent. The service is built with it and its
		// handler is called here on the test thread, so the work is done when this returns.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
	}

	/** XG's broadcast to SchoolAppReceiver of the manifest. */
	private void xgPush(String customContent) {
		app.sendBroadcast(new Intent("com.tencent.android.tpush.action.PUSH_MESSAGE").setPackage(app.getPackageName())
				.putExtra("customContent", customContent));
		// The XG receiver works during this idle; no service step follows.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private ShadowNotificationManager notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	private static Intent tap(Notification n) {
		// The intent wrapped in the notification's PendingIntent, which is what a tap would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void gcmPushRefreshesNotifiesAndItsTapOpensTheNotice() {
		signIn();
		NtcMgr ntc = cfg.getNtcMgr();
		assertNull(ntc.getNotice("1101001"));
		gcmPush("2", "pushMsg", "New notice", "payload", "11");
		// The payload is kept at once, before any refresh finishes.
		assertEquals("11", cfg.getPushMsgBundle().getString("payload"));
		waitFor(() -> ntc.getNotice("1101001") != null);
		Notification n = notifications().getNotification(Config.GCM_NOTIFICATION_ID);
		assertEquals("New notice", n.extras.getString(Notification.EXTRA_TEXT));
		// With default preferences the notification both sounds and vibrates.
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, n.defaults);
		assertEquals(NtcAty.class.getName(), tap(n).getComponent().getClassName());
		NtcAty screen = start(NtcAty.class, tap(n));
		// Starting the list with the tap intent opens the pushed notice, as the stored payload
		// "11" points to "1101001".
		assertEquals("1101001", shadowOf(screen).getNextStartedActivity().getStringExtra("id"));
	}

	@Test
	public void gcmNotificationFollowsThePreferencesAndTheMessageType() {
		signIn();
		MsgMgr msg = cfg.getMsgMgr();
		// a deleted-messages event, here with no push type, notifies nothing but still refreshes the messages
		gcmPush(null, "message_type", "deleted_messages");
		// The bundle is still stored, without a "pushType" key.
		assertNull(cfg.getPushMsgBundle().getString("pushType"));
		waitFor(() -> msg.getMessages().size() == 5);
		// The deleted-messages event shows no notification, even though the messages refresh to
		// five.
		assertEquals(0, notifications().size());
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
		prefs.edit().putBoolean("notification_sound", false).commit();
		gcmPush("1");
		Notification n = notifications().getNotification(Config.GCM_NOTIFICATION_ID);
		// With sound turned off, only the vibrate bit stays in `defaults`.
		assertEquals(0, n.defaults & Notification.DEFAULT_SOUND);
		assertNotEquals(0, n.defaults & Notification.DEFAULT_VIBRATE);
		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		prefs.edit().putBoolean("notification_receive", false).commit();
		gcmPush("1");
		// With receiving turned off, the push shows no notification at all.
		assertEquals(0, notifications().size());
	}

	@Test
	public void gcmPushTypeChoosesTheRefreshAndTheScreen() {
		signIn();
		HwkMgr hwk = cfg.getHwkMgr();
		LveMgr lve = cfg.getLveMgr();
		MsgMgr msg = cfg.getMsgMgr();
		// Each row holds a push type, the screen its tap must open, and a check that its data got
		// stored. Type "6" refreshes messages but opens AttAty. Type "1" has no check because
		// messages are already stored by then.
		Object[][] types = { { "3", HwkAty.class, (BooleanSupplier) () -> hwk.getHomeworks().size() > 0 },
				{ "4", LveAty.class, (BooleanSupplier) () -> lve.getLeaves().size() > 0 },
				{ "6", AttAty.class, (BooleanSupplier) () -> msg.getMessages().size() > 0 },
				{ "1", MsgAty.class, null } };
		for (Object[] t : types) {
			BooleanSupplier stored = (BooleanSupplier) t[2];
			// Nothing may be stored before each push, so the wait that follows shows the refresh
			// came from that push.
			assertTrue(stored == null || !stored.getAsBoolean());
			gcmPush((String) t[0]);
			if (stored != null) {
				waitFor(stored);
			}
			assertEquals(((Class<?>) t[1]).getName(), tap(notifications().getNotification(Config.GCM_NOTIFICATION_ID)).getComponent().getClassName());
		}
		// with the app's process not among the running ones, the tap goes through MainActivity, which opens the screen
		ActivityManager.RunningAppProcessInfo other = new ActivityManager.RunningAppProcessInfo();
		other.processName = "com.android.systemui";
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(other));
		gcmPush("3");
		Intent t = tap(notifications().getNotification(Config.GCM_NOTIFICATION_ID));
		// In that case the tap goes to MainActivity, which then starts the screen for type "3".
		assertEquals(MainActivity.class.getName(), t.getComponent().getClassName());
		MainActivity main = start(MainActivity.class, t);
		assertEquals(HwkAty.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void xgPushKeepsTheBundleAndRefreshesThatType() {
		signIn();
		HwkMgr hwk = cfg.getHwkMgr();
		assertEquals(0, hwk.getHomeworks().size());
		xgPush("{\"pushType\":\"3\",\"payload\":\"101\"}");
		// An XG push keeps the parsed JSON fields in the same bundle form as GCM.
		assertEquals("3", cfg.getPushMsgBundle().getString("pushType"));
		assertEquals("101", cfg.getPushMsgBundle().getString("payload"));
		waitFor(() -> hwk.getHomeworks().size() == 5);
	}

	@Test
	public void xgPushRoutesByTypeAndSkipsContentItCannotParse() {
		signIn();
		NtcMgr ntc = cfg.getNtcMgr();
		LveMgr lve = cfg.getLveMgr();
		MsgMgr msg = cfg.getMsgMgr();
		xgPush("{\"pushType\":\"2\"}");
		xgPush("not json");
		// A type-2 push without a payload, and content that is not JSON, store no bundle and fetch
		// no notices.
		assertNull(cfg.getPushMsgBundle());
		assertEquals(0, ntc.getNotices().size());
		xgPush("{\"pushType\":\"2\",\"payload\":\"11\"}");
		waitFor(() -> ntc.getNotices().size() > 0);
		// Each push refreshes only its own type, so the leaves are still empty after the notice
		// push.
		assertEquals(0, lve.getLeaves().size());
		xgPush("{\"pushType\":\"4\",\"payload\":\"102\"}");
		waitFor(() -> lve.getLeaves().size() > 0);
		assertEquals(0, msg.getMessages().size());
		xgPush("{\"pushType\":\"1\",\"payload\":\"101\"}");
		waitFor(() -> msg.getMessages().size() > 0);
	}
}
