/*
 * The start, with Robolectric as the host: starts the stub school server, launches MainActivity and
 * prints the texts on screen. With -Ddemo.phone and -Ddemo.password it fills the login form,
 * presses OK and prints the screen it lands on. Run: mvn test -Dtest=StartApp [-Ddemo.phone=...
 * -Ddemo.password=...]
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import hk.dorlatra.LoginActivity;
import hk.dorlatra.MainActivity;
import hk.dorlatra.student.wss.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		SchoolServer server = SchoolServer.start(18080);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		show("MainActivity", main.get());
		Intent next = shadowOf(main.get()).getNextStartedActivity();
		if (next != null && next.getComponent().getClassName().equals(LoginActivity.class.getName())) {
			LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
			show("LoginActivity", login);
			String phone = System.getProperty("demo.phone");
			if (phone != null) {
				((EditText) login.findViewById(R.id.tel)).setText(phone);
				((EditText) login.findViewById(R.id.passwd)).setText(System.getProperty("demo.password", ""));
				login.findViewById(R.id.ok).performClick();
				// The login runs on its own thread; its answer comes back through the main looper.
				for (int i = 0; i < 500 && !login.isFinishing() && ShadowToast.getLatestToast() == null; i++) {
					shadowOf(Looper.getMainLooper()).idle();
					Thread.sleep(20);
				}
				if (ShadowToast.getLatestToast() != null) {
					System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
				}
				if (login.isFinishing()) {
					shadowOf(main.get()).receiveResult(next, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
					shadowOf(Looper.getMainLooper()).idle();
					show("MainActivity", main.get());
				}
			}
		}
		server.stop();
	}

	private static void show(String name, Activity a) {
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("== " + name + " ==");
		print(a.getWindow().getDecorView());
	}

	private static void print(View v) {
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		if (v instanceof EditText) {
			System.out.println("[" + ((EditText) v).getHint() + "] " + ((EditText) v).getText());
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			String kind = v instanceof android.widget.CheckBox ? "[ ] " : v instanceof android.widget.Button ? "[button] " : "";
			System.out.println(kind + ((TextView) v).getText());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				print(((ViewGroup) v).getChildAt(i));
			}
		}
	}
}
