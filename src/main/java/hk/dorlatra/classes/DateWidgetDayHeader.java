package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import hk.dorlatra.CalAty;

import java.util.Calendar;

/**
 * One weekday name above a column of the calendar grid, in CalAty's week colours; Saturday and
 * Sunday in the holiday colour.
 */
public class DateWidgetDayHeader extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private int weekDay;
	private String name = "";

	public DateWidgetDayHeader(Context context, int width, int height) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
	}

	/**
	 * weekDay is a Calendar day of week, name the text shown.
	 */
	public void setData(int weekDay, String name) {
		this.weekDay = weekDay;
		this.name = name;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		paint.setColor(CalAty.Calendar_WeekBgColor);
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);

		boolean isHoliday = (weekDay == Calendar.SATURDAY) || (weekDay == Calendar.SUNDAY);
		paint.setColor(isHoliday ? CalAty.isHoliday_Color : CalAty.Calendar_WeekFontColor);
		paint.setTextSize(getHeight() * 0.45f);
		paint.setTextAlign(Paint.Align.CENTER);
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(name, getWidth() / 2f, y, paint);
	}
}
