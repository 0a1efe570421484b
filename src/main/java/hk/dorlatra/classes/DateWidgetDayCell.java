package hk.dorlatra.classes;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

import hk.dorlatra.CalAty;

import java.util.Calendar;

/**
 * One day of the calendar grid, drawn with CalAty's colours: selected, today, other month,
 * holiday, and a mark under the number when the day has entries. A tap calls the OnItemClick
 * given with setItemClick.
 */
public class DateWidgetDayCell extends View {

	public interface OnItemClick {
		void OnClick(DateWidgetDayCell item);
	}

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private OnItemClick itemClick;
	private int year, month, day;
	private boolean isToday, isHoliday, hasData;
	private int currentMonth;

	public DateWidgetDayCell(Context context, int width, int height) {
		super(context);
		setLayoutParams(new LinearLayout.LayoutParams(width, height));
		setFocusable(true);
		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (itemClick != null) {
					itemClick.OnClick(DateWidgetDayCell.this);
				}
			}
		});
	}

	public void setItemClick(OnItemClick itemClick) {
		this.itemClick = itemClick;
	}

	/**
	 * month and currentMonth (the month the grid shows) are 0-based as in Calendar.
	 */
	public void setData(int year, int month, int day, boolean isToday, boolean isHoliday,
			int currentMonth, boolean hasData) {
		this.year = year;
		this.month = month;
		this.day = day;
		this.isToday = isToday;
		this.isHoliday = isHoliday;
		this.currentMonth = currentMonth;
		this.hasData = hasData;
		invalidate();
	}

	/**
	 * A new Calendar at midnight of this cell's day.
	 */
	public Calendar getDate() {
		Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set(year, month, day);
		return cal;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		boolean otherMonth = month != currentMonth;

		int bgColor = CalAty.Calendar_DayBgColor;
		if (isSelected()) {
			bgColor = CalAty.grayColor;
		} else if (isToday) {
			bgColor = CalAty.isToday_BgColor;
		} else if (otherMonth) {
			bgColor = CalAty.unPresentMonth_BgColor;
		} else if (isHoliday) {
			bgColor = CalAty.isHoliday_BgColor;
		}
		paint.setColor(bgColor);
		canvas.drawRect(1, 1, getWidth() - 1, getHeight() - 1, paint);

		int fontColor = CalAty.isPresentMonth_FontColor;
		if (otherMonth) {
			fontColor = CalAty.unPresentMonth_FontColor;
		} else if (isHoliday) {
			fontColor = CalAty.isHoliday_Color;
		}
		paint.setColor(fontColor);
		paint.setTextSize(getHeight() * 0.4f);
		paint.setTextAlign(Paint.Align.CENTER);
		float y = (getHeight() - paint.ascent() - paint.descent()) / 2;
		canvas.drawText(String.valueOf(day), getWidth() / 2f, y, paint);

		if (hasData) {
			paint.setColor(isToday ? CalAty.special_Reminder : CalAty.common_Reminder);
			canvas.drawCircle(getWidth() / 2f, getHeight() * 0.82f, getHeight() * 0.07f, paint);
		}
	}

	/**
	 * The cell's day as yyyy-MM-dd, the key CalAty queries its entries with.
	 */
	@Override
	public String toString() {
		return Util.formatDatestring(year, month, day);
	}
}
