/*
 * Robolectric tests for the leave screens. They cover the fetched leave list and its detail
 * screen, applying for leave through a form started for a result, and the form's checks and
 * failures. The list screen and the form are driven separately. The form's result intent is then
 * handed back to the list through the shadow, which shows the new leave appear. Dates are entered
 * through the DatePickerDialog that the form opens on touch.
 */
package hk.dorlatra;

import static hk.dorlatra.HwkTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import hk.dorlatra.student.wss.R;

import java.time.LocalDate;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Leaves, leave detail, applying for leave and its checks. */
public class LveTest extends AppTest {

	private static ListView list(LveAty aty) {
		// The list belongs to the ListFragment placed in msg_container, not to the activity's own
		// layout.
		return ((ListFragment) aty.getSupportFragmentManager().findFragmentById(R.id.msg_container)).getListView();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsFetchedLeavesAndTapShowsTheLeaveAndTheReply() {
		signIn();
		LveAty aty = start(LveAty.class);
		ListView list = list(aty);
		waitFor(() -> list.getAdapter().getCount() == 2);
		LocalDate today = LocalDate.now();
		String rows = rows(list);
		// Rows read content, start day, half-day and type. The fetch order is not fixed, so each
		// row is checked with contains.
		assertTrue(rows, rows.contains("Fever, seeing the doctor " + today.minusDays(4) + " AM Personal leave|"));
		assertTrue(rows, rows.contains("Family wedding " + today.plusDays(10) + " AM Sick leave|"));
		// The row index follows whichever leave came first, so leave 101 is always the one tapped.
		Intent next = HwkTest.tap(list, rows.startsWith("Fever") ? 0 : 1);
		assertEquals("101", next.getStringExtra("id"));

		LveDetailAty detail = start(LveDetailAty.class, next);
		String day = today.minusDays(4).toString();
		// All detail fields are joined into one string so that a single failure shows every field
		// at once.
		assertEquals("Fever, seeing the doctor|Chan Siu Ming|Personal leave|" + day + " AM|" + day + " PM|Approved. Get well soon.",
				String.join("|", text(detail, R.id.content), text(detail, R.id.student), text(detail, R.id.leaveType),
						text(detail, R.id.startDate), text(detail, R.id.endDate), text(detail, R.id.schoolReply)));
	}

	private static void pick(EditText field, LocalDate date) {
		// The date fields open their picker on a touch (ACTION_DOWN), so a click would not open
		// it.
		field.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Months start at 0 in DatePickerDialog. The looper is idled afterwards so that the
		// dialog's callback fills the field.
		picker.updateDate(date.getYear(), date.getMonthValue() - 1, date.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void menuOpensTheFormWhoseLeaveIsSentStoredAndListed() {
		signIn();
		LveAty lve = start(LveAty.class);
		waitFor(() -> list(lve).getAdapter().getCount() == 2);
		shadowOf(lve).clickMenuItem(R.id.action_add_leave);
		// The menu item starts AddLveAty for a result. The same request intent is used both to
		// start the form and to return its result.
		ShadowActivity.IntentForResult request = shadowOf(lve).getNextStartedActivityForResult();
		assertEquals(AddLveAty.class.getName(), request.intent.getComponent().getClassName());

		AddLveAty add = start(AddLveAty.class, request.intent);
		assertEquals("Chan Siu Ming", text(add, R.id.studentName));
		// The new leave starts 20 days ahead and ends a day later. Spinner position 2 is stored as
		// leaveType "2" and listed as "Other".
		LocalDate start = LocalDate.now().plusDays(20);
		pick(add.findViewById(R.id.etStartDate), start);
		pick(add.findViewById(R.id.etEndDate), start.plusDays(1));
		((Spinner) add.findViewById(R.id.spLeaveType)).setSelection(2);
		((EditText) add.findViewById(R.id.content)).setText("Dental check-up");
		((EditText) add.findViewById(R.id.passwd)).setText(PASSWORD);
		add.findViewById(R.id.submit).performClick();
		waitFor(add::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());
		// The new leave is stored at index 0, with the start day as AM and the end day as PM.
		HashMap<String, String> stored = cfg.getLveMgr().getLeaves().get(0);
		assertEquals("Dental check-up " + start + " AM " + start.plusDays(1) + " PM 2", stored.get("content") + " "
				+ stored.get("startDateStr") + " " + stored.get("endDateStr") + " " + stored.get("leaveType"));

		// The form's result is handed back to the list screen, which then shows three rows.
		shadowOf(lve).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(add).getResultIntent());
		assertEquals(3, list(lve).getAdapter().getCount());
		assertTrue(rows(list(lve)).contains("Dental check-up " + start + " AM Other|"));
	}

	@Test
	public void formRefusesNoContentNoPasswordAndAWrongPassword() {
		signIn();
		AddLveAty add = start(AddLveAty.class);
		// The checks come in order. Content is checked first, then the password, which fails
		// before any request, so proDialog is still null. Last comes the server's "Wrong
		// password". After it the form stays open, submit is enabled and no leave is stored.
		add.findViewById(R.id.submit).performClick();
		waitForToast(add.getString(R.string.content) + " " + add.getString(R.string.isRequired));
		((EditText) add.findViewById(R.id.content)).setText("Family trip");
		add.findViewById(R.id.submit).performClick();
		waitForToast(add.getString(R.string.passwordConfirm));
		assertNull(add.proDialog);

		((EditText) add.findViewById(R.id.passwd)).setText("wrong");
		add.findViewById(R.id.submit).performClick();
		waitForToast("Wrong password");
		assertFalse(add.isFinishing());
		assertTrue(add.findViewById(R.id.submit).isEnabled());
		assertEquals(0, cfg.getLveMgr().getLeaves().size());

		// without a network, or without a reply it can read, the form says so and can be sent again
		NetworkInfo network = setNetwork(null);
		add.findViewById(R.id.submit).performClick();
		waitForToast(add.getString(R.string.noNetwork));
		assertTrue(add.findViewById(R.id.submit).isEnabled());
		setNetwork(network);
		// With the network back but the server stopped, the request fails. The progress dialog
		// closes and submit is enabled again, so the form can be resent.
		server.stop();
		add.findViewById(R.id.submit).performClick();
		waitForToast(add.getString(R.string.netError));
		assertFalse(add.proDialog.isShowing());
		assertTrue(add.findViewById(R.id.submit).isEnabled());
	}
}
