/*
 * Robolectric tests for the school calendar month screen and the attendance month screen. They
 * drive each screen through its views and also call CalMgr and AttMgr directly. Every test signs
 * in first. Day cells are collected by walking the window's view tree. A cell counts as marked
 * when drawing it onto a recording Canvas calls drawCircle. The entry list below the grid is
 * flattened with HwkTest.rows and its dates cut to the day, so one assertion can check what the
 * grid and the list show together.
 */
package hk.dorlatra;

import static hk.dorlatra.HwkTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.CalMgr;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.DateWidgetDayCell;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.YearMonth;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

/** The month screens: school calendar (CalAty, CalMgr) and attendance (AttAty, AttMgr). */
public class CalTest extends AppTest {

	/**
	 * Depth-first walk in layout order. The view is added if it is a day cell, then each child is
	 * searched in turn. For a view that is not a ViewGroup the loop condition fails at once, which
	 * ends the recursion.
	 */
	private static List<DateWidgetDayCell> cells(View v) {
		List<DateWidgetDayCell> out = new ArrayList<>();
		if (v instanceof DateWidgetDayCell) {
			out.add((DateWidgetDayCell) v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(cells(((ViewGroup) v).getChildAt(i)));
		}
		return out;
	}

	/** The days of the month whose cell draws the entry mark (a dot), as "08 09 ...". */
	private static String marked(CalAty aty, YearMonth m) {
		StringBuilder sb = new StringBuilder();
		for (DateWidgetDayCell cell : cells(aty.getWindow().getDecorView())) {
			// This is a one-element array because the anonymous Canvas can only change captured
			// state through an effectively final reference.
			boolean[] dot = { false };
			// Only drawCircle is overridden, so any circle the cell draws counts as the mark. All
			// other drawing goes to the plain Canvas and is ignored.
			cell.draw(new Canvas() {
				@Override
				public void drawCircle(float x, float y, float r, Paint p) {
					dot[0] = true;
				}
			});
			// The cell's text is its ISO day, so the month prefix keeps out the neighbouring-month
			// days the grid also shows. For example, "yyyy-MM-08" gives "08" through substring(8).
			if (dot[0] && cell.toString().startsWith(m.toString())) {
				sb.append(cell.toString().substring(8)).append(' ');
			}
		}
		// trim drops the trailing space. An empty string means no cell in that month drew a dot.
		return sb.toString().trim();
	}

	/** The entries listed below the grid, each with its day of the month. */
	private static String entries(CalAty aty) {
		// Each " yyyy-MM-" before a day is replaced by a single space, so "Event: Sports day
		// yyyy-MM-15|" becomes "Event: Sports day 15|".
		return rows(aty.lvItems).replaceAll(" \\d{4}-\\d\\d-", " ");
	}

	@Test
	public void gridMarksDaysWithEntriesListsTheMonthTapShowsTheDayAndMonthsChange() throws Exception {
		signIn();
		// one entry already stored: the month's list opens with it, and the fetch's entries join it
		YearMonth m = YearMonth.now();
		cfg.getCalMgr().addNew(new JSONArray("[{id:'102',type:'Event',title:'Sports day',schoolId:1,sDate:'" + m + "-15',eDate:'"
				+ m + "-15',created:'',updated:2,days:[{sDate:'" + m.atDay(15) + "'}]}]"));
		CalAty aty = start(CalAty.class);
		// The fetched entries appearing in the list shows that the fetch has finished. Only then
		// are the marks and rows complete.
		waitFor(() -> rows(aty.lvItems).contains("Mid-term break"));
		// The grid always holds six weeks of seven days: 6 × 7 = 42 cells.
		assertEquals(42, cells(aty.getWindow().getDecorView()).size());
		assertEquals("08 09 15 20 21 22", marked(aty, m));
		// Entries that span several days give one row per day, as the three exam rows show.
		assertEquals("Holiday: Mid-term break 08|Holiday: Mid-term break 09|Event: Sports day 15|Exam: Mid-term exams 20|"
				+ "Exam: Mid-term exams 21|Exam: Mid-term exams 22|", entries(aty));
		// Tapping the cell of the 15th limits the list to that day's entries.
		cells(aty.getWindow().getDecorView()).stream().filter(c -> c.toString().equals(m.atDay(15).toString()))
				.findFirst().get().performClick();
		assertEquals("Event: Sports day 15|", entries(aty));

		// The month names are indexed from 0, hence getMonthValue() - 1 below.
		String[] names = aty.getResources().getStringArray(R.array.month_names);
		YearMonth prev = m.minusMonths(1);
		aty.btn_pre_month.performClick();
		assertEquals(names[prev.getMonthValue() - 1] + " " + prev.getYear(), aty.Top_Date.getText().toString());
		assertEquals("25", marked(aty, prev));
		assertEquals("Parents' day 25|", entries(aty));
		// Two steps forward land on the month after the current one, which has no entries. The
		// list then shows a single placeholder row.
		aty.btn_next_month.performClick();
		aty.btn_next_month.performClick();
		assertEquals("No record|", entries(aty));
	}

	@Test
	public void menuOpensTheSchoolsCalendarFileOrSaysNone() {
		signIn();
		// This is the calendar file downloaded for school 1. The menu item is only tried once the
		// file has bytes.
		File f = new File(Config.appDir + "school/1/calendar-1.txt");
		waitFor(() -> f.length() > 0);
		CalAty aty = start(CalAty.class);
		shadowOf(aty).clickMenuItem(R.id.calendarDl);
		Intent view = shadowOf(aty).getNextStartedActivity();
		// Both sides are compared as absolute files, so a relative path in the intent's data still
		// matches.
		assertEquals(Intent.ACTION_VIEW + " " + f, view.getAction() + " " + new File(view.getData().getPath()).getAbsoluteFile());

		// student 1002's school has no calendar file
		cfg.getStudentMgr().setDefaultStudent(cfg.getStudentMgr().getStudents().get(1));
		CalAty other = start(CalAty.class);
		shadowOf(other).clickMenuItem(R.id.calendarDl);
		waitForToast(other.getString(R.string.none));
		// With no file, only a toast is shown and no viewer activity is started.
		assertNull(shadowOf(other).getNextStartedActivity());
	}

	@Test
	public void resentCalendarEntryReplacesItsDays() throws Exception {
		signIn();
		CalMgr mgr = cfg.getCalMgr();
		// The server's entries are fetched first, so the resend replaces an entry that is already
		// stored instead of adding a new one.
		mgr.getNew();
		String m = YearMonth.now().toString();
		mgr.addNew(new JSONArray("[{id:'103',type:'Exam',title:'Mid-term exams',schoolId:1,sDate:'" + m + "-25',eDate:'"
				+ m + "-25',created:'',updated:2,days:[{sDate:'" + m + "-25'}]}]"));
		// Each query passes the month plus the first digit of the day. "-2" covers days 20 to 29
		// and "-0" days 01 to 09. After the resend only the 25th is left in the twenties, while
		// the two Mid-term break days, 08 and 09, are untouched.
		assertEquals(1, mgr.getCalendars(m + "-2").size());
		assertEquals("Exam: Mid-term exams", mgr.getCalendars(m + "-25").get(0).get("ItemTitle"));
		assertEquals(2, mgr.getCalendars(m + "-0").size());
	}

	/** present late early absent pleave sleave, as shown. */
	private static String counts(AttAty aty) {
		StringBuilder sb = new StringBuilder();
		// The counts are read in this fixed order and joined by spaces, so one string checks all
		// six.
		for (int id : new int[] { R.id.present, R.id.late, R.id.early, R.id.absent, R.id.pleave, R.id.sleave }) {
			sb.append(((TextView) aty.findViewById(id)).getText()).append(' ');
		}
		return sb.toString().trim();
	}

	private static String month(YearMonth m) {
		// java.sql.Date.valueOf bridges the LocalDate to the java.util.Date that SimpleDateFormat
		// needs. The default locale gives the abbreviated month name.
		return new SimpleDateFormat("yyyy-MMM").format(java.sql.Date.valueOf(m.atDay(1)));
	}

	@Test
	public void attendanceMonthCountsAndRowsPreviousNextAndPickedMonth() {
		signIn();
		AttAty aty = start(AttAty.class);
		ListView list = aty.findViewById(R.id.lvAtt);
		TextView label = aty.findViewById(R.id.lbMonth);
		YearMonth m = YearMonth.now();
		waitFor(() -> list.getAdapter().getCount() == 4);
		assertEquals(month(m), label.getText().toString());
		// day 1 present, 2 present and late, 3 absent, 4 sick leave
		assertEquals("2 1 0 1 0 1", counts(aty));
		String rows = rows(list);
		// The rows are newest first. The raw rows are the failure message, and runs of spaces and
		// "|" collapse to one space for the comparison.
		assertEquals(rows, m.atDay(4) + " " + m.atDay(3) + " " + m.atDay(2) + " 08:21 (Late) 15:31 " + m.atDay(1)
				+ " 07:50 15:30", rows.replaceAll("[\\s|]+", " ").trim());
		// This is the sign-in photo of record 101 for student 1001. The test waits until it has
		// been written.
		File photo = new File(Config.appDir + "attendance/1001/101-in.png");
		waitFor(() -> photo.length() > 0);

		aty.findViewById(R.id.btn_pre_month).performClick();
		assertEquals(month(m.minusMonths(1)), label.getText().toString());
		// day 10 present, 11 present and late, 12 absent (status 0), 13 personal leave
		assertEquals("2 1 0 1 1 0", counts(aty));
		assertEquals(4, list.getAdapter().getCount());
		// Going back to the current month restores the first month's counts.
		aty.findViewById(R.id.btn_next_month).performClick();
		assertEquals("2 1 0 1 0 1", counts(aty));

		// the month-year picker: this month last year, which has no rows
		label.performClick();
		// The label opens a DialogFragment. Idling the main looper commits the fragment
		// transaction before the fragment is looked up by its tag.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dlg = (AlertDialog) ((DialogFragment) aty.getSupportFragmentManager()
				.findFragmentByTag("MonthYearPickerDialog")).getDialog();
		// The dialog's custom view holds the pickers, and child 1 is used here as the year picker.
		ViewGroup pickers = (ViewGroup) shadowOf(dlg).getView();
		((NumberPicker) pickers.getChildAt(1)).setValue(m.getYear() - 1);
		dlg.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(month(m.minusYears(1)), label.getText().toString());
		// "No record|" is the single placeholder row of an empty month.
		assertEquals("No record|", rows(list));
	}

	@Test
	public void resentAttendanceRowReplacesTheStoredOne() throws Exception {
		signIn();
		AttMgr mgr = cfg.getAttMgr();
		mgr.getNew();
		YearMonth m = YearMonth.now();
		// Index 1 of this month's rows is taken here as the absent day.
		HashMap<String, String> absent = mgr.getMessages(m.getYear(), m.getMonthValue()).get(1);
		JSONObject row = new JSONObject(absent).put("status", "4").put("updated", 2).put("inPicUrl", "")
				.put("outPicUrl", "");
		mgr.addNew(new JSONArray().put(row));
		// The row count stays at 4 because the resent row replaces the stored one. The counts then
		// move one from absent (1 to 0) to sick leave (1 to 2).
		assertEquals(4, mgr.getMessages(m.getYear(), m.getMonthValue()).size());
		HashMap<String, String> c = mgr.getMessage(m.getYear(), m.getMonthValue());
		assertEquals("0 2", c.get("absent") + " " + c.get("sleave"));
	}
}
