/*
 * Robolectric tests for the homework tabs, the homework detail screen and the day schedule screen.
 * The static helpers rows and tap are package-visible so that the calendar, attendance and leave
 * tests can reuse them. rows turns a ListView into one "|"-ended line per row. tap clicks a row
 * and returns the activity that the click started. The schedule tests find a day's page among the
 * ViewPager's child views and then check its lists, its date picker and its signing button,
 * including the wrong-password, no-network and no-signature cases.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.time.LocalDate;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Homework tabs, homework detail and the day schedule (SduAty). */
public class HwkTest extends AppTest {

	/** Each row's texts on one line, rows ended by "|". */
	static String rows(ListView lv) {
		StringBuilder sb = new StringBuilder();
		// Each row is built through getView with no recycled view, so rows that are not on screen
		// are read too. An empty adapter gives "".
		for (int i = 0; i < lv.getAdapter().getCount(); i++) {
			sb.append(texts(lv.getAdapter().getView(i, null, lv)).replace('\n', ' ').trim()).append('|');
		}
		return sb.toString();
	}

	/** Taps the row; gives the activity the tap started. */
	static Intent tap(ListView lv, int position) {
		// The row is clicked with the adapter's own view and item id, so the list's item-click
		// listener runs as for a real tap. The started activity is read from the application's
		// shadow, so any activity can have started it.
		lv.performItemClick(lv.getAdapter().getView(position, null, lv), position, lv.getAdapter().getItemId(position));
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	private static ListView tab(HwkAty aty, int position) {
		aty.getSupportActionBar().selectTab(aty.getSupportActionBar().getTabAt(position));
		ViewPager pager = aty.findViewById(R.id.vPager);
		// The pager adapter keeps each page's view in mapView, keyed by the position as a string.
		return ((HwkAty.ViewPagerAdapter) pager.getAdapter()).mapView.get("" + position).findViewById(R.id.list);
	}

	@Test
	public void tabsPerSubjectThenGroupListTheirHomeworkAndTapOpensDetail() {
		signIn();
		HwkAty aty = start(HwkAty.class);
		// The toast reports the number of newly fetched homeworks, 5 here.
		waitForToast("5 " + aty.getString(R.string.newHomeworks));
		ActionBar bar = aty.getSupportActionBar();
		// There are three tabs: one per subject, then the group "School Choir" as the third.
		assertEquals("3 School Choir", bar.getTabCount() + " " + bar.getTabAt(2).getText());
		assertTrue(rows(tab(aty, 0)).matches("CHI Composition: my family .*\\|CHI Dictation: lesson 5 .*\\|"));
		assertTrue(rows(tab(aty, 1)).matches("MATH Workbook p.12-13 .*\\|MATH Fractions worksheet .*\\|"));
		assertTrue(rows(tab(aty, 2)).matches("School Choir Learn the school song .*\\|"));
		// The first row of the first tab is homework 101, and its id travels as the string extra
		// "id".
		Intent next = tap(tab(aty, 0), 0);
		assertEquals(HwkDetailAty.class.getName() + " 101", next.getComponent().getClassName() + " " + next.getStringExtra("id"));
	}

	@Test
	public void detailShowsFieldsDownloadsAndOpensTheAttachment() {
		signIn();
		// Homework is fetched first so that the detail screen can find row 101.
		cfg.getHwkMgr().getNew();
		HwkDetailAty aty = start(HwkDetailAty.class, new Intent().putExtra("id", "101"));
		LocalDate today = LocalDate.now();
		// The flattened texts start with an empty view, then give the subject code, title, subject
		// name, publish day (today) and due day (two days later).
		assertTrue(texts(aty).startsWith("\nCHI\nComposition: my family\nChinese Language\n" + today + "\n"
				+ today.plusDays(2) + "\n"));
		TextView att = aty.findViewById(R.id.attachment);
		assertEquals("Composition guide.txt", att.getText().toString());
		// The attachment is shown under its display name but stored under its own file name in the
		// homework's folder.
		File f = new File(Config.appDir + "homework/101/composition.txt");
		waitFor(() -> f.length() > 0);
		att.performClick();
		Intent view = shadowOf(aty).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW + " text/plain", view.getAction() + " " + view.getType());
		// The viewer intent must point at that same downloaded file.
		assertEquals(f, new File(view.getData().getPath()).getAbsoluteFile());
	}

	/** SduAty's shown page of that day. */
	private static View page(SduAty aty, LocalDate day) {
		// The main looper is idled first so the pager has laid out its pages. Only pages the pager
		// currently holds as children are searched, and null is returned when the day's page is
		// not among them.
		shadowOf(Looper.getMainLooper()).idle();
		ViewPager pager = aty.findViewById(R.id.vPager);
		for (int i = 0; i < pager.getChildCount(); i++) {
			// Each page's "today" text begins with the ISO day followed by a space.
			if (((TextView) pager.getChildAt(i).findViewById(R.id.today)).getText().toString().startsWith(day + " ")) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static String list(SduAty aty, LocalDate day, int id) {
		return rows((ListView) page(aty, day).findViewById(id));
	}

	@Test
	public void dayTabsListHomeworkPublishedAndDueAndNoticesAndDatePickChangesTheDay() {
		signIn();
		SduAty aty = start(SduAty.class);
		LocalDate today = LocalDate.now();
		waitFor(() -> list(aty, today, R.id.listHomework).contains("Composition: my family"));
		ActionBar bar = aty.getSupportActionBar();
		// There is one tab per day of the month, and the selected tab's text is the day number.
		assertEquals(today.lengthOfMonth() + " " + today.getDayOfMonth(), bar.getTabCount() + " " + bar.getSelectedTab().getText());

		shadowOf(aty).clickMenuItem(R.id.datePick);
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		LocalDate y = today.minusDays(1);
		// DatePickerDialog months start at 0, hence the - 1.
		picker.updateDate(y.getYear(), y.getMonthValue() - 1, y.getDayOfMonth());
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(y.lengthOfMonth() + " " + y.getDayOfMonth(), bar.getTabCount() + " " + bar.getSelectedTab().getText());
		// Yesterday's page lists the homework published that day, the homework due that day and
		// the notices of that day.
		assertTrue(list(aty, y, R.id.listHomework).matches("MATH Fractions worksheet.*\\|"));
		assertTrue(list(aty, y, R.id.listHomeworkHandin).matches("CHI Dictation: lesson 5.*\\|"));
		ListView notices = page(aty, y).findViewById(R.id.listNotice);
		// The rows are passed as the assertion message so that a failure shows them.
		assertTrue(rows(notices), rows(notices).matches("Parent-teacher meeting.*\\|"));
		Intent next = tap(notices, 0);
		// The notice row opens the notice detail with the notice's id.
		assertEquals(NtcDetailAty.class.getName() + " 1101001", next.getComponent().getClassName() + " " + next.getStringExtra("id"));
	}

	private static void sign(SduAty aty, LocalDate day, String password) {
		// The page's button opens an AlertDialog whose custom view is the password field. The
		// positive button sends the password.
		page(aty, day).findViewById(R.id.submit).performClick();
		AlertDialog dlg = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dlg).getView()).setText(password);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void signingTheDaysHomeworkTakesThePasswordWhereTheSchoolAsksForIt() throws Exception {
		signIn();
		SduAty aty = start(SduAty.class);
		LocalDate d = LocalDate.now();
		// The button only becomes visible once the day's reply record has been loaded.
		waitFor(() -> page(aty, d).findViewById(R.id.submit).getVisibility() == View.VISIBLE);
		assertEquals(aty.getString(R.string.signHwk), ((TextView) page(aty, d).findViewById(R.id.submit)).getText().toString());
		// An empty password is refused on the device. The wrong one is refused by the server, and
		// the status stays "1".
		sign(aty, d, "");
		waitForToast(aty.getString(R.string.passwordConfirm));
		sign(aty, d, "wrong");
		waitForToast("Wrong password");
		assertEquals("1", cfg.getHwkReply().getHomeworkReply("1001", d.toString()).get("status"));
		// setNetwork(null) removes the network and returns the previous state, so it can be
		// restored below. The failure must also close the progress dialog.
		NetworkInfo network = setNetwork(null);
		sign(aty, d, PASSWORD);
		waitForToast(aty.getString(R.string.netError));
		assertFalse(aty.proDialog.isShowing());
		setNetwork(network);
		sign(aty, d, PASSWORD);
		waitForToast("Homework signed");
		// A successful signing moves the stored reply status from "1" to "2".
		assertEquals("2", cfg.getHwkReply().getHomeworkReply("1001", d.toString()).get("status"));
		// the shown page is rebuilt at once: a signed day's button reads "Signed" and opens nothing
		TextView signed = page(aty, d).findViewById(R.id.submit);
		assertEquals("Signed", signed.getText().toString());
		assertNull(shadowOf(signed).getOnClickListener());

		// student 1002's school asks for no signature: no button, though the day has a record
		cfg.getStudentMgr().setDefaultStudent(cfg.getStudentMgr().getStudents().get(1));
		// A reply record for student 1002 is stored here so that only the school's setting can
		// hide the button.
		cfg.getHwkReply().addNew(new JSONArray("[{id:201,studentId:1002,publishDate:'" + d + "',userId:1,status:1,updated:1}]"));
		assertEquals(View.INVISIBLE, page(start(SduAty.class), d).findViewById(R.id.submit).getVisibility());
	}
}
