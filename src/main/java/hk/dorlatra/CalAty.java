/*
 * Shows a six-week month grid and, below it, the entries for the shown month or for a chosen day.
 * onCreate runs init, which loads colours, finds the grid start, draws the cells and fills the
 * list from the month key. populate then runs MsgRunnable on a worker thread, and its count
 * reaches msgHandler, where a nonzero count clears cacheCalendar and redraws. calStartDate,
 * calSelected and the month/year pair are the shared state: the month buttons move them and
 * rebuild both grid and list, while a cell click only moves the selection and the list.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.CalMgr;
import hk.dorlatra.classes.DateWidgetDayCell;
import hk.dorlatra.classes.DateWidgetDayHeader;
import hk.dorlatra.classes.DayStyle;
import hk.dorlatra.classes.Util;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

/**
 * cfg, the progress dialog methods, isNetworkAvailable and getDummyList are not declared here, so
 * they come from ModuleAty's hierarchy.
 */
public class CalAty extends ModuleAty {

    /**
     * Set to 1 by msgHandler once a fetch result has been handled; being static, it outlives this
     * instance.
     */
    private static int isPopulated;

    private CalMgr calMgr;

    private boolean calendarExists = false;
    private String calendarPath;

    private LinearLayout layContent = null;
    private LinearLayout layHeader = null;
    private LinearLayout layBody = null;
    /**
     * The 42 cells of the current grid in display order, refilled by updateCalendar; a cell's
     * index is its day offset from calStartDate.
     */
    private ArrayList<DateWidgetDayCell> days = new ArrayList<DateWidgetDayCell>();
    /**
     * init replaces this with GetTodayDate, and getCalendarStartDate then resets it to the current
     * instant; updateCalendar compares cells against that value.
     */
    public Calendar calToday = Calendar.getInstance();

    private Calendar calCalendar = Calendar.getInstance();
    /**
     * Starts at the moment of construction, so the first grid selects today's cell; zero millis
     * means no selection, which the month buttons set.
     */
    private Calendar calSelected = Calendar.getInstance();
    /**
     * Date of the grid's first cell: the aligned week start on or before the 1st of the shown
     * month. Static, so every instance shares it.
     */
    public static Calendar calStartDate = Calendar.getInstance();
    /**
     * Zero-based month and the year of the shown month, kept by UpdateStartDateForMonth and the
     * month buttons; together they form the month list key.
     */
    private int iMonthViewCurrentMonth = 0;
    private int iMonthViewCurrentYear = 0;
    /**
     * Only MONDAY and SUNDAY are handled when aligning the grid start; any other value leaves the
     * start on the 1st.
     */
    private int iFirstDayOfWeek = Calendar.MONDAY;
    private int Calendar_Width = 0;
    private int Cell_Width = 0;

    /**
     * Static colours loaded from resources by init, so they hold the values of the latest init.
     */
    public static int Calendar_WeekBgColor = 0;
    public static int Calendar_DayBgColor = 0;
    public static int isHoliday_Color = 0;
    public static int isHoliday_BgColor = 0;
    public static int unPresentMonth_FontColor = 0;
    public static int isPresentMonth_FontColor = 0;
    public static int isToday_BgColor = 0;

    public static int special_Reminder = 0;
    public static int common_Reminder = 0;

    public static int Calendar_WeekFontColor = 0;
    public static int grayColor = 0;
    public static int unPresentMonth_BgColor = 0;

    TextView Top_Date = null;

    ImageView btn_pre_month = null;
    ImageView btn_next_month = null;

    LinearLayout mainLayout = null;
    LinearLayout arrange_layout = null;
    ListView lvItems = null;

    Boolean[] flag = null;

    Calendar startDate = null;

    Calendar endDate = null;

    int dayvalue = -1;
    int daysInMonth = 0;

    /**
     * Number of previous-month cells GetStartDate put before the 1st, from 0 to 6.
     */
    int iDayLastMonth = 0;

    private ArrayList calendars;
    private HashMap<String, ArrayList<HashMap<String, String>>> cacheCalendar;

    /**
     * Created on the thread that builds the activity, so handleMessage runs there and may touch
     * views. The progress dialog is closed in every case, but the grid and list are redrawn only
     * when the fetch reported new entries; the cached lists are dropped then, and the selected
     * day's cell is the redrawn grid's.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            closeProgressDialog();
            // A Bundle without "cnt" reads as 0, so the grid is then left as it is.
            int msgcnt = msg.getData().getInt("cnt");
            if (msgcnt > 0) {
                // Clearing first stops updateListView from serving a list cached before the fetch.
                cacheCalendar.clear();
                // The result is null when no day is selected, as after a month change; daySelected
                // then keeps its earlier cell.
                DateWidgetDayCell cell = updateCalendar();
                if (cell != null)
                    daySelected = cell;
                // The list goes back to the month key even if a single day was shown before the
                // fetch.
                updateListView(GetMonthString());
            }
            isPopulated = 1;
        }
    };

    /**
     * Runs off the main thread so getNew does not block the UI; the count travels in the Bundle
     * under "cnt", the key handleMessage reads.
     */
    class MsgRunnable implements Runnable {
        public void run() {
            Message m = new Message();
            int cnt = cfg.getCalMgr().getNew();
            Bundle b = new Bundle();
            b.putInt("cnt", cnt);
            m.setData(b);
            msgHandler.sendMessage(m);
        }
    }

    public DateWidgetDayCell daySelected;
    /**
     * Moves the highlight and shows the clicked day's entries without redrawing the grid.
     */
    private DateWidgetDayCell.OnItemClick mOnDayCellClick = new DateWidgetDayCell.OnItemClick() {
        @Override
        public void OnClick(DateWidgetDayCell item) {
            // daySelected may belong to a grid that has already been replaced; clearing it then
            // has no visible effect.
            daySelected.setSelected(false);
            // Copying the date into calSelected lets a later redraw from msgHandler keep this day
            // selected.
            calSelected.setTimeInMillis(item.getDate().getTimeInMillis());
            GetNumFromDate(calSelected, startDate);
            Log.i(toString(), " daySelected day=" + daySelected.toString());
            Log.i(toString(), " item day=" + item.toString());
            // The cell's toString() is the key, so the day's entries replace the month's.
            updateListView(item.toString());
            item.setSelected(true);
            daySelected = item;
        }
    };

    /**
     * Queries calMgr directly, bypassing cacheCalendar; updateCalendar calls it for each of the 42
     * cells on every redraw.
     */
    protected boolean hasData(String date) {
        return calMgr.getCalendars(date).size() > 0;
    }

    /**
     * The key is either a month string or a cell's date string, and both share one cache. Empty
     * results are not cached, so such keys query again each time and show the dummy list. Only a
     * fetch that brings new entries clears cacheCalendar.
     */
    protected void updateListView(String key) {
        Log.i(toString(), "updateListView  key=" + key);
        if (cacheCalendar.containsKey(key)) {
            calendars = cacheCalendar.get(key);
            Log.i(toString(), "calendars from cache");
        } else {
            calendars = calMgr.getCalendars(key);
            if (calendars.size() == 0) {
                calendars = getDummyList();
            } else {
                cacheCalendar.put(key, calendars);
            }
        }
        // Each row map supplies "icon", "ItemTitle" and "ItemDate", bound in that order to
        // ItemImage, ItemTitle and ItemDate in list_msg.
        SimpleAdapter adapter = new SimpleAdapter(this, calendars, R.layout.list_msg, new String[]{"icon",
                "ItemTitle", "ItemDate"}, new int[]{R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate});
        lvItems.setAdapter(adapter);
        lvItems.setTextFilterEnabled(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        LayoutInflater inflater = getLayoutInflater();
        mainLayout = (LinearLayout) inflater.inflate(R.layout.schedule, null);
        setContentView(mainLayout);

        // init must come before populate, because msgHandler redraws through layContent, lvItems
        // and cacheCalendar, which init creates.
        init();
        populate();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.calendar, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only calendarDl is handled here; every other item goes to the superclass.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.calendarDl: {
                processed = true;
                showCalendar();
                break;
            }
        }
        if (!processed) {
            return super.onOptionsItemSelected(item);
        } else {
            return true;
        }

    }

    @Override
    protected void populate() {
        Log.i("schoolapp", "CalAty populate");
        // Returning before the dialog leaves the grid and list built by init unchanged, and no
        // fetch runs.
        if (!isNetworkAvailable()) {
            Toast.makeText(this, "Network is not available", Toast.LENGTH_LONG).show();
            return;
        }
        // msgHandler closes this dialog whatever count arrives.
        showProgressDialog();
        Thread thread = new Thread(new MsgRunnable());
        thread.start();
    }

    protected void init() {

        calMgr = cfg.getCalMgr();
        calendarPath = cfg.getSchoolMgr().getCalendarPath();

        cacheCalendar = new HashMap<String, ArrayList<HashMap<String, String>>>();

        Calendar_WeekBgColor = getResources().getColor(R.color.Calendar_WeekBgColor);
        Calendar_DayBgColor = getResources().getColor(R.color.Calendar_DayBgColor);
        isHoliday_Color = getResources().getColor(R.color.isHoliday_Color);
        isHoliday_BgColor = getResources().getColor(R.color.isHoliday_BgColor);
        unPresentMonth_FontColor = getResources().getColor(R.color.unPresentMonth_FontColor);
        isPresentMonth_FontColor = getResources().getColor(R.color.isPresentMonth_FontColor);
        isToday_BgColor = getResources().getColor(R.color.isToday_BgColor);
        special_Reminder = getResources().getColor(R.color.specialReminder);
        common_Reminder = getResources().getColor(R.color.commonReminder);
        Calendar_WeekFontColor = getResources().getColor(R.color.Calendar_WeekFontColor);
        grayColor = getResources().getColor(R.color.grayColor);
        unPresentMonth_BgColor = getResources().getColor(R.color.unPresentMonth_BgColor);

        // startDate and endDate bound the 42-cell grid of the current month, taken from the
        // current time.
        startDate = GetStartDate();

        calToday = GetTodayDate();
        endDate = GetEndDate(startDate);

        Calendar_Width = this.getWindowManager().getDefaultDisplay().getWidth();
        // Example: a 720 px display gives 720 / 7 + 1 = 103 per cell, so seven cells take 721 px
        // and the +1 covers the truncated remainder.
        Cell_Width = Calendar_Width / 7 + 1;
        Top_Date = (TextView) findViewById(R.id.Top_Date);

        btn_pre_month = (ImageView) findViewById(R.id.btn_pre_month);
        btn_next_month = (ImageView) findViewById(R.id.btn_next_month);

        btn_pre_month.setOnClickListener(new Pre_MonthOnClickListener());
        btn_next_month.setOnClickListener(new Next_MonthOnClickListener());
        // Must follow the Top_Date lookup, since getCalendarStartDate writes the month title into
        // it.
        calStartDate = getCalendarStartDate();

        // The header row goes in first; updateCalendar then appends the body beneath it.
        mainLayout.addView(generateCalendarMain());
        // calSelected still holds the construction time here, so the returned cell is today's, and
        // that cell gets focus.
        daySelected = updateCalendar();
        Log.i(toString(), "daySelected=" + daySelected.toString());
        if (daySelected != null)
            daySelected.requestFocus();

        // Added after the grid, so the list sits below it in mainLayout.
        lvItems = new ListView(this);
        this.mainLayout.addView(lvItems);

        updateListView(GetMonthString());
        Log.i(toString(), "init finish");

    }

    /**
     * Opens the file at calendarPath in an app chosen by MIME type, or shows the R.string.none
     * toast when the file is absent.
     */
    private void showCalendar() {
        File file = new File(calendarPath);
        if (file.exists()) {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // The type follows the URI's extension: a name ending in ".pdf" gives "pdf" and then
            // "application/pdf".
            String file_ext = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
            String file_type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(file_ext);
            intent.setDataAndType(Uri.fromFile(file), file_type);
            startActivity(intent);
        } else {
            Toast.makeText(this, this.getString(R.string.none), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Year, one-based month and day with no zero padding, so month index 2 and day 5 end in
     * "/3/5".
     */
    protected String GetDateShortString(Calendar cal) {
        String strDate = "";
        strDate += cal.get(Calendar.YEAR) + "/";
        strDate += (cal.get(Calendar.MONTH) + 1) + "/";
        strDate += cal.get(Calendar.DATE);
        return strDate;
    }

    /**
     * Key for the whole shown month, built from the zero-based month and year kept by
     * UpdateStartDateForMonth and the buttons.
     */
    public String GetMonthString() {
        return Util.formatMonthString(iMonthViewCurrentYear, iMonthViewCurrentMonth);
    }

    /**
     * Whole days from startDate to cal; both are cloned and set to midnight, so neither the time
     * of day nor the caller's objects are affected.
     */
    private int GetNumFromDate(Calendar cal, Calendar startDate) {
        Calendar calDate = (Calendar) cal.clone();
        Calendar calDate1 = (Calendar) startDate.clone();
        setTimeToMidnight(calDate);
        setTimeToMidnight(calDate1);
        return (millisecondsToDays(calDate.getTimeInMillis() - calDate1.getTimeInMillis()));

    }

    /**
     * The long division runs first and truncates toward zero, so 36 hours of millis gives 1; a
     * negative span gives a negative count.
     */
    private int millisecondsToDays(long intendedTimeInMillis) {
        return Math.round(intendedTimeInMillis / DateUtils.DAY_IN_MILLIS);
    }

    private void setTimeToMidnight(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }

    /**
     * Each row or column fills the parent's width and wraps its content's height.
     */
    public LinearLayout createLayout(int iOrientation) {
        LinearLayout lay = new LinearLayout(this);
        lay.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        lay.setOrientation(iOrientation);
        return lay;
    }

    /**
     * Seven header cells, each Cell_Width wide and 44 px high; name[0] labels the first column,
     * which is Monday while iFirstDayOfWeek is MONDAY.
     */
    private View generateCalendarHeader() {
        layHeader = createLayout(LinearLayout.HORIZONTAL);
        layHeader.setBackgroundColor(Color.argb(255, 207, 207, 205));
        for (int day = 0; day < 7; day++) {
            DateWidgetDayHeader header = new DateWidgetDayHeader(this, Cell_Width, 44);
            String[] name = getResources().getStringArray(R.array.week_names);
            header.setData(DayStyle.getWeekDay(day, iFirstDayOfWeek), name[day]);
            layHeader.addView(header);
        }
        return layHeader;
    }

    private View generateCalendarMain() {
        layContent = createLayout(LinearLayout.VERTICAL);
        layContent.setBackgroundColor(Color.argb(255, 194, 194, 194));
        layContent.addView(generateCalendarHeader());
        return layContent;
    }

    /**
     * One week row: seven cells appended to days left to right, each wired to mOnDayCellClick;
     * height is 0.7 of the width, so 103 gives 72.
     */
    private View generateCalendarRow() {
        LinearLayout lay = createLayout(LinearLayout.HORIZONTAL);
        for (int day = 0; day < 7; day++) {
            DateWidgetDayCell dayCell = new DateWidgetDayCell(this, Cell_Width, (int) (Cell_Width * 0.7));// 每個日曆格子大小
            dayCell.setItemClick(mOnDayCellClick);
            days.add(dayCell);
            lay.addView(dayCell);
        }
        return lay;
    }

    /**
     * Refreshes calToday, starts from the selected date, or from now when calSelected is zero,
     * then aligns it through UpdateStartDateForMonth.
     */
    private Calendar getCalendarStartDate() {
        calToday.setTimeInMillis(System.currentTimeMillis());
        calToday.setFirstDayOfWeek(iFirstDayOfWeek);

        if (calSelected.getTimeInMillis() == 0) {
            calStartDate.setTimeInMillis(System.currentTimeMillis());
            calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        } else {
            calStartDate.setTimeInMillis(calSelected.getTimeInMillis());
            calStartDate.setFirstDayOfWeek(iFirstDayOfWeek);
        }

        UpdateStartDateForMonth();

        return calStartDate;
    }

    /**
     * Records the month and year, moves to midnight on the 1st and updates the title before
     * stepping back. Example: a 1st on Wednesday gives DAY_OF_WEEK 4 minus MONDAY 2, so two days
     * back; a 1st on Sunday gives 1 - 2 = -1, replaced by 6, so six days back to Monday.
     */
    private void UpdateStartDateForMonth() {
        iMonthViewCurrentMonth = calStartDate.get(Calendar.MONTH);
        iMonthViewCurrentYear = calStartDate.get(Calendar.YEAR);
        calStartDate.set(Calendar.DAY_OF_MONTH, 1);
        calStartDate.set(Calendar.HOUR_OF_DAY, 0);
        calStartDate.set(Calendar.MINUTE, 0);
        calStartDate.set(Calendar.SECOND, 0);

        UpdateCurrentMonthDisplay();

        int iDay = 0;

        if (iFirstDayOfWeek == Calendar.MONDAY) {
            iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        if (iFirstDayOfWeek == Calendar.SUNDAY) {
            iDay = calStartDate.get(Calendar.DAY_OF_WEEK) - Calendar.SUNDAY;
            if (iDay < 0) {
                iDay = 6;
            }
        }
        // A negative add crosses month and year borders, taking the start into the previous month
        // whenever iDay is above zero.
        calStartDate.add(Calendar.DAY_OF_WEEK, -iDay);
    }

    /**
     * Rebuilds the grid body from calStartDate and returns the cell matching calSelected, or null
     * when none of the 42 dates matches.
     */
    private DateWidgetDayCell updateCalendar() {
        DateWidgetDayCell daySelected = null;
        // Removing the old body before adding the new one keeps layContent at the header plus
        // exactly one body.
        layContent.removeView(layBody);
        layBody = createLayout(LinearLayout.VERTICAL);
        // Clearing before generateCalendarRow refills it keeps indexes 0 to 41 aligned with this
        // grid's dates.
        days.clear();

        for (int week = 0; week < 6; week++) {// 增加多少行
            LinearLayout layRow = (LinearLayout) generateCalendarRow();
            layBody.addView(layRow);// 加入面板
        }

        // Zero millis marks no selection, and the year, month and day read below are then ignored.
        final boolean isSelected = calSelected.getTimeInMillis() != 0;
        final int yearSelected = calSelected.get(Calendar.YEAR);
        final int monthSelected = calSelected.get(Calendar.MONTH);
        final int dayOfMonthSelected = calSelected.get(Calendar.DAY_OF_MONTH);
        // calCalendar walks the dates from the first cell, so calStartDate itself is not moved.
        calCalendar.setTimeInMillis(calStartDate.getTimeInMillis());
        for (int i = 0; i < days.size(); i++) {
            final int year = calCalendar.get(Calendar.YEAR);
            final int month = calCalendar.get(Calendar.MONTH);
            final int day = calCalendar.get(Calendar.DAY_OF_MONTH);
            final int dayOfWeek = calCalendar.get(Calendar.DAY_OF_WEEK);
            DateWidgetDayCell dayCell = days.get(i);

            boolean isToday = (calToday.get(Calendar.YEAR) == year) && (calToday.get(Calendar.MONTH) == month)
                    && (calToday.get(Calendar.DAY_OF_MONTH) == day);
            // Weekends and January 1 are the only days marked as holidays.
            boolean isHoliday = (dayOfWeek == Calendar.SATURDAY) || (dayOfWeek == Calendar.SUNDAY);
            if (month == Calendar.JANUARY) {
                if (day == 1) {
                    isHoliday = true;
                }
            }

            boolean isSelectedDay = isSelected && (dayOfMonthSelected == day) && (monthSelected == month)
                    && (yearSelected == year);
            dayCell.setSelected(isSelectedDay);

            // One calMgr query per cell, keyed by Util.formatDatestring.
            boolean hasData = hasData(Util.formatDatestring(year, month, day));

            if (isSelectedDay)
                daySelected = dayCell;
            dayCell.setData(year, month, day, isToday, isHoliday, iMonthViewCurrentMonth, hasData);

            calCalendar.add(Calendar.DATE, 1);
        }
        layContent.addView(layBody);
        layContent.invalidate();
        return daySelected;
    }

    /**
     * Title is the month name plus the year; month index 2 reads month_names[2], and if the array
     * is too short the number "3" is used instead.
     */
    private void UpdateCurrentMonthDisplay() {
        String name = null;
        int month = calStartDate.get(Calendar.MONTH) + 1;
        try {
            String[] monthNames = this.getResources().getStringArray(R.array.month_names);
            name = monthNames[calStartDate.get(Calendar.MONTH)];
        } catch (ArrayIndexOutOfBoundsException e) {
            name = Integer.toString(month);
        }
        String sMonthName = name + " " + calStartDate.get(Calendar.YEAR);

        Top_Date.setText(sMonthName);
    }

    /**
     * Zeroes hours, minutes and seconds; milliseconds keep their current value.
     */
    public Calendar GetTodayDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        return cal;
    }

    /**
     * Same Monday alignment as UpdateStartDateForMonth, but always for the current month, and it
     * stores the offset in iDayLastMonth.
     */
    public Calendar GetStartDate() {
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.setFirstDayOfWeek(Calendar.MONDAY);
        int day = cal.get(Calendar.DAY_OF_WEEK) - Calendar.MONDAY;
        // if day is in first week of month, but start in last week of last
        // month
        if (day < 0) {
            day = 6;
        }
        iDayLastMonth = day;
        cal.add(Calendar.DAY_OF_WEEK, -day);
        return cal;
    }

    public Calendar GetEndDate(Calendar startDate) {
        Calendar cal = (Calendar) startDate.clone();
        // last cell of the 6-week grid
        cal.add(Calendar.DATE, 41);
        // Holds the length of the month the last cell falls in; at most 6 leading days plus 31
        // fill 37 cells, so that is always the month after the one shown.
        daysInMonth = cal.getActualMaximum(Calendar.DAY_OF_MONTH);

        return cal;
    }

    /**
     * Clears the selection and advances the zero-based month, wrapping from 11 to 0 into the next
     * year, then rebuilds the grid and the month list.
     */
    class Next_MonthOnClickListener implements View.OnClickListener {
        public void onClick(View v) {
            calSelected.setTimeInMillis(0);
            iMonthViewCurrentMonth = iMonthViewCurrentMonth + 1;
            if (iMonthViewCurrentMonth == 12) {
                iMonthViewCurrentMonth = 0;
                iMonthViewCurrentYear = iMonthViewCurrentYear + 1;
            }
            // calStartDate is a day on or before the 1st, often late in the previous month, so
            // setting the day to 1 first keeps a 30th from overflowing when the month becomes
            // February.
            calStartDate.set(Calendar.DAY_OF_MONTH, 1);
            calStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
            calStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);

            UpdateStartDateForMonth();
            // Cloned, because calStartDate is static and later navigation changes it again.
            startDate = (Calendar) calStartDate.clone();
            endDate = GetEndDate(startDate);
            // The returned cell is ignored, since no day is selected after the move.
            updateCalendar();
            updateListView(GetMonthString());
        }
    }

    /**
     * Mirrors the next-month handler, wrapping from 0 to 11 into the previous year; it also zeroes
     * the time fields itself.
     */
    class Pre_MonthOnClickListener implements View.OnClickListener {
        public void onClick(View v) {

            calSelected.setTimeInMillis(0);
            iMonthViewCurrentMonth = iMonthViewCurrentMonth - 1;
            if (iMonthViewCurrentMonth == -1) {
                iMonthViewCurrentMonth = 11;
                iMonthViewCurrentYear = iMonthViewCurrentYear - 1;
            }
            calStartDate.set(Calendar.DAY_OF_MONTH, 1);
            calStartDate.set(Calendar.MONTH, iMonthViewCurrentMonth);
            calStartDate.set(Calendar.YEAR, iMonthViewCurrentYear);
            calStartDate.set(Calendar.HOUR_OF_DAY, 0);
            calStartDate.set(Calendar.MINUTE, 0);
            calStartDate.set(Calendar.SECOND, 0);
            calStartDate.set(Calendar.MILLISECOND, 0);

            UpdateStartDateForMonth();
            startDate = (Calendar) calStartDate.clone();
            endDate = GetEndDate(startDate);
            updateCalendar();
            updateListView(GetMonthString());
        }
    }
}
