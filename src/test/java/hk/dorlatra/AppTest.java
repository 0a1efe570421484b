package hk.dorlatra;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.SchoolAppDBHelper;
import hk.dorlatra.student.wss.R;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.SchoolServer;

/**
 * Base of the tests: the stub school server on this machine, reloaded from its seed for each test,
 * and the app's static state (Config, the database handle, the HTTP client, the screens' isPopulated
 * flags) cleared, since it outlives one test's application. Worker threads of the app end in a
 * handler on the main looper: waitFor idles that looper until a condition holds.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected static final String PHONE = "91234567";
	protected static final String PASSWORD = "demo123";
	protected SchoolServer server;
	protected Config cfg;

	@Before
	public void resetApp() throws Exception {
		server = SchoolServer.start(18080);
		server.reset();
		Constructor<Config> c = Config.class.getDeclaredConstructor();
		c.setAccessible(true);
		setStatic(Config.class, "cfg", c.newInstance());
		Config.initialized = false;
		setStatic(SchoolAppDBHelper.class, "db", null);
		setStatic(AppHttpClient.class, "httpClient", null);
		for (Class<?> k : new Class<?>[] { AddLveAty.class, AttAty.class, CalAty.class, SduAty.class }) {
			setStatic(k, "isPopulated", 0);
		}
		cfg = Config.getConfig();
	}

	private static void setStatic(Class<?> k, String name, Object value) throws Exception {
		Field f = k.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	/** Idles the main looper until the condition holds, for up to 10 s. */
	protected static void waitFor(BooleanSupplier done) {
		long end = System.nanoTime() + 10_000_000_000L;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean()) {
				return;
			}
			assertTrue("timed out", System.nanoTime() < end);
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	/** Waits until a worker has queued its message for this handler, then lets the handler take it. */
	protected static void deliver(Handler h) throws InterruptedException {
		long end = System.nanoTime() + 10_000_000_000L;
		while (!h.hasMessages(0)) {
			assertTrue("timed out", System.nanoTime() < end);
			Thread.sleep(20);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Makes this the active network (null: none) and returns the one it replaces. */
	protected static NetworkInfo setNetwork(NetworkInfo info) {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo was = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(info);
		return was;
	}

	/** Waits until a toast with this text is shown. */
	protected static void waitForToast(String text) {
		waitFor(() -> ShadowToast.showedToast(text));
	}

	/** Signs in through LoginActivity's own form, as the user does. */
	protected void signIn() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.tel)).setText(PHONE);
		((EditText) login.findViewById(R.id.passwd)).setText(PASSWORD);
		login.findViewById(R.id.ok).performClick();
		waitFor(login::isFinishing);
	}

	protected static <T extends Activity> T start(Class<T> k) {
		return start(k, new Intent());
	}

	protected static <T extends Activity> T start(Class<T> k, Intent intent) {
		intent.setClass(org.robolectric.RuntimeEnvironment.getApplication(), k);
		ActivityController<T> c = Robolectric.buildActivity(k, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Every text shown below the view, one per line. */
	protected static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
			sb.append(((TextView) v).getText()).append('\n');
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				sb.append(texts(g.getChildAt(i)));
			}
		}
		return sb.toString();
	}

	protected static String texts(Activity a) {
		return texts(a.getWindow().getDecorView());
	}
}
