package hk.dorlatra.classes;

import java.util.Calendar;

/**
 * Week layout of the calendar grid.
 */
public class DayStyle {

	/**
	 * The Calendar day of week shown in column index of a week that starts on firstDayOfWeek: with
	 * Calendar.MONDAY, index 0 gives MONDAY and index 6 gives SUNDAY.
	 */
	public static int getWeekDay(int index, int firstDayOfWeek) {
		return ((firstDayOfWeek - Calendar.SUNDAY + index) % 7) + Calendar.SUNDAY;
	}
}
