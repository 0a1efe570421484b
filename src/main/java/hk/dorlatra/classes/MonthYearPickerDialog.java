/*
 * Builds a dialog with a month picker and a year picker, both starting at today's month and year.
 * OK passes the chosen values to the listener set beforehand; cancel only closes the dialog.
 */
package hk.dorlatra.classes;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.NumberPicker;

import java.util.Calendar;

/**
 * Picks a month and a year. On OK the listener gets the 1-based month as monthOfYear and the year
 * as dayOfMonth (the year argument is 1), the way AttAty reads them.
 */
public class MonthYearPickerDialog extends DialogFragment {
	/**
	 * Not kept across recreation: after a rotation the listener is null until set again, and OK
	 * then does nothing.
	 */
	private DatePickerDialog.OnDateSetListener listener;

	public void setListener(DatePickerDialog.OnDateSetListener listener) {
		this.listener = listener;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);

		final NumberPicker monthPicker = new NumberPicker(getActivity());
		monthPicker.setMinValue(1);
		monthPicker.setMaxValue(12);
		// Calendar months are 0-based, so 1 is added to start the 1 to 12 picker on the current
		// month.
		monthPicker.setValue(cal.get(Calendar.MONTH) + 1);

		final NumberPicker yearPicker = new NumberPicker(getActivity());
		// With the current year Y, the choices run from Y-10 to Y+10.
		yearPicker.setMinValue(year - 10);
		yearPicker.setMaxValue(year + 10);
		yearPicker.setValue(year);

		LinearLayout layout = new LinearLayout(getActivity());
		layout.setOrientation(LinearLayout.HORIZONTAL);
		layout.setGravity(Gravity.CENTER);
		layout.addView(monthPicker);
		layout.addView(yearPicker);

		return new AlertDialog.Builder(getActivity())
				.setView(layout)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						if (listener != null) {
							// No DatePicker view exists here, so the first argument is null.
							listener.onDateSet(null, 1, monthPicker.getValue(), yearPicker.getValue());
						}
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}
}
