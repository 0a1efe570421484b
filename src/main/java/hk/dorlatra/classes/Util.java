package hk.dorlatra.classes;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Date keys as the tables store them, and the list height for lists inside a scrolling page.
 */
public class Util {

	/**
	 * month is 0-based as in Calendar: (2024, 0, 5) gives "2024-01-05".
	 */
	public static String formatDatestring(int year, int month, int day) {
		return String.format("%04d-%02d-%02d", year, month + 1, day);
	}

	/**
	 * month is 0-based as in Calendar: (2024, 11) gives "2024-12".
	 */
	public static String formatMonthString(int year, int month) {
		return String.format("%04d-%02d", year, month + 1);
	}

	/**
	 * Sets the list's height to that of all its rows, so it shows every row without scrolling
	 * inside another scrolling view.
	 */
	public static void setListViewHeightBasedOnChildren(ListView listView) {
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null) {
			return;
		}
		int totalHeight = 0;
		int spec = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		for (int i = 0; i < adapter.getCount(); i++) {
			View item = adapter.getView(i, null, listView);
			item.measure(spec, spec);
			totalHeight += item.getMeasuredHeight();
		}
		ViewGroup.LayoutParams params = listView.getLayoutParams();
		if (params == null) {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		params.height = totalHeight + listView.getDividerHeight() * Math.max(adapter.getCount() - 1, 0);
		listView.setLayoutParams(params);
	}
}
