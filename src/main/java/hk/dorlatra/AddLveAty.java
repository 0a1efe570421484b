/*
 * Collects a leave request for the current student and posts it to the server. onCreate fills both
 * date fields with today's date and wires the listeners, and touching a date field opens a date
 * picker whose callback writes the chosen date back as yyyy-MM-dd. Submit checks that content and
 * password are filled, then locks the form through the static isPopulated flag and the disabled
 * button, and starts SubmitRunnable on a new thread. That thread posts the form to leave/create
 * and hands a Bundle of state, reason and leave data to msgHandler. msgHandler unlocks the form,
 * shows the reason and, on success, stores the new leave and finishes with RESULT_OK.
 */
package hk.dorlatra;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class AddLveAty extends SchoolAppAty {
	
	private TextView tvStudentName;
	private Spinner spLeaveType;
	private EditText etContent;
	private EditText etStartDate;
	private Spinner spAmpmStartDate;
	private EditText etEndDate;
	private Spinner spAmpmEndDate;
	/**
	 * Last date chosen in either picker, with mMonth as Calendar's 0-based month; the start and
	 * end pickers share these three fields, and onCreateDialog seeds a picker from them.
	 */
	private int mYear;
    private int mMonth;
    private int mDay;
    
    private String today = "";
    private Button view_submit;
    /**
     * Set to 1 while a submission is in flight so further submit taps are ignored; being static,
     * it is shared by every instance of this screen and is cleared only in msgHandler.
     */
    private static int isPopulated = 0;
    AlertDialog alert;
	
	/**
	 * Password from the confirm field, copied here on submit so that SubmitRunnable can send it.
	 */
	String passwd = "";
	private JSONObject json;
	
    static final int STARTDATE_DIALOG_ID = 0;
    static final int ENDDATE_DIALOG_ID = 1;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_leave);
        
        final Calendar c = Calendar.getInstance();
        mYear = c.get(Calendar.YEAR);
        mMonth = c.get(Calendar.MONTH);
        mDay = c.get(Calendar.DAY_OF_MONTH);
        // Calendar months start at 0, so the month is shifted by one: month index 2 and day 5 give
        // the -03-05 part of the string.
        today = String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay);
        setView();
        setListener();
    }
    
    private void setView() {
    	tvStudentName = (TextView) this.findViewById(R.id.studentName);
    	tvStudentName.setText(cfg.getStudentMgr().getStudentName());
    	spLeaveType = (Spinner) this.findViewById(R.id.spLeaveType);
    	etContent = (EditText) this.findViewById(R.id.content);
    	etStartDate = (EditText) this.findViewById(R.id.etStartDate);
    	etStartDate.setText(today);
    	spAmpmStartDate = (Spinner) this.findViewById(R.id.spAmpmStartDate);
    	etEndDate = (EditText) this.findViewById(R.id.etEndDate);
    	etEndDate.setText(today);
    	spAmpmEndDate = (Spinner) this.findViewById(R.id.spAmpmEndDate);
    	// The end half-day spinner defaults to its second entry, while the start one stays on its
    	// first.
    	spAmpmEndDate.setSelection(1);
    	view_submit = (Button) this.findViewById(R.id.submit);
    }
    
    private void setListener() {
    	etStartDate.setOnTouchListener(etStartDateOnTouchListener);
    	// TYPE_NULL keeps the soft keyboard from opening, so the dates can only be set through the
    	// picker dialogs.
    	etStartDate.setInputType(InputType.TYPE_NULL);
    	etEndDate.setOnTouchListener(etEndDateOnTouchListener);
    	etEndDate.setInputType(InputType.TYPE_NULL);

    	view_submit.setOnClickListener(submitListener);
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
        case ENDDATE_DIALOG_ID:
			return new DatePickerDialog(this,
					endDateSetListener, mYear, mMonth, mDay);
        case STARTDATE_DIALOG_ID:
			return new DatePickerDialog(this,
					startDateSetListener, mYear, mMonth, mDay);
        }
        return null;
    }

    View.OnTouchListener etStartDateOnTouchListener = new EditTextOnTouchListener(STARTDATE_DIALOG_ID);
	
	View.OnTouchListener etEndDateOnTouchListener = new EditTextOnTouchListener(ENDDATE_DIALOG_ID);

    private DatePickerDialog.OnDateSetListener startDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

				@Override
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // Stores the pick in the fields shared with the end picker, so if the end
                    // picker has not been opened yet it starts on this date.
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    etStartDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay));
                }
            };

    private DatePickerDialog.OnDateSetListener endDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

				@Override
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    mYear = year;
                    mMonth = monthOfYear;
                    mDay = dayOfMonth;
                    etEndDate.setText(String.format("%04d-%02d-%02d", mYear, mMonth+1, mDay));
                }
            };

    private View.OnClickListener submitListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
			// Ignores the tap while an earlier submission is still running.
			if (isPopulated == 1)
				return;
			if (etContent.getText().toString().equals("")) {
				Toast.makeText(AddLveAty.this, getString(R.string.content) + " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();
				return;
			}
			
			EditText et = (EditText)findViewById(R.id.passwd);
			passwd = et.getText().toString();
			if (passwd.equals("")) {
				Toast.makeText(AddLveAty.this, R.string.passwordConfirm, Toast.LENGTH_LONG).show();
				return;
			}
			
			// Locks the form before the thread starts; msgHandler undoes both the flag and the
			// disabled button when the reply arrives.
			isPopulated = 1;
			view_submit.setEnabled(false);
			showProgressDialog();
			new Thread(new SubmitRunnable()).start();
		}
    	
    };
    
	/**
	 * Runs on the thread that created the activity and receives every message SubmitRunnable
	 * sends, including the no-network and parse-failure ones.
	 */
	Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			closeProgressDialog();
			isPopulated = 0;
			view_submit.setEnabled(true);
			Toast.makeText(AddLveAty.this, msg.getData().getString("reason"), Toast.LENGTH_LONG).show();
			// Messages built without a state entry read as false here, so only a server code of 1
			// leads to storing the leave and closing the screen.
			boolean state = msg.getData().getBoolean("state");
			if (state) {
				// leaveData is the raw JSON text of the leave object the server returned.
				cfg.getLveMgr().addNew(msg.getData().getString("leaveData"));
				Intent result = new Intent();
				setResult(RESULT_OK, result);
				finish();
			}
		}
		
	};
    
	/**
	 * Runs off the main thread; each outcome it handles (no network, a server reply or a parse
	 * error) sends one message to msgHandler so the form gets unlocked.
	 */
	class SubmitRunnable implements Runnable {

		@Override
		public void run() {
			if (!isNetworkAvailable()) {
				Log.i("schoolapp","Network is not available");
				Message msg = new Message();
				// msg.getData() creates an empty Bundle on demand, so the reason can be put
				// straight in; no state is set, so the handler treats this as a failure.
				msg.getData().putString("reason", getString(R.string.noNetwork));
				msgHandler.sendMessage(msg);
				return;
			}
				
			AppHttpClient client = AppHttpClient.getThreadSafeClient();

	    	List<NameValuePair> parameters = new ArrayList<NameValuePair>();
	    	parameters.add(new BasicNameValuePair("password", passwd));
	    	// The leave type is sent as the spinner's position index, while the half-day choices
	    	// below are sent as their item text.
	    	parameters.add(new BasicNameValuePair("Leave[leaveType]", spLeaveType.getSelectedItemPosition()+""));
	    	parameters.add(new BasicNameValuePair("Leave[content]", etContent.getText().toString()));
	    	parameters.add(new BasicNameValuePair("Leave[startDate]", etStartDate.getText().toString()));
	    	parameters.add(new BasicNameValuePair("Leave[endDate]", etEndDate.getText().toString()));
	    	parameters.add(new BasicNameValuePair("Leave[ampmStartDate]", spAmpmStartDate.getSelectedItem().toString()));
	    	parameters.add(new BasicNameValuePair("Leave[ampmEndDate]", spAmpmEndDate.getSelectedItem().toString()));

	    	String response = client.doPost("leave/create", parameters);
	    	try {
	    		json = new JSONObject(response);
	    		int code = json.getInt("code");

	    		Message msg = new Message();
				Bundle data = new Bundle();

				// Code 1 means the leave was created, and the leave object is read only then; a
				// missing leave or msg key throws into the catch below.
				if (code == 1) {
					Log.i("schoolapp","leave/create success");
					data.putBoolean("state", true);
					data.putString("leaveData", json.getString("leave"));
				} else {
					Log.i("schoolapp","leave/create failed");
					data.putBoolean("state", false);
				}
				data.putString("reason", json.getString("msg"));
				msg.setData(data);
				msgHandler.sendMessage(msg);
	    	} catch (Exception e) {
	    		e.printStackTrace();
	    		Log.i("schoolapp",e.getMessage());
	    		Message msg = new Message();
	    		msg.getData().putString("reason", getString(R.string.netError));
	    		msgHandler.sendMessage(msg);
	    	}
		}
    	
    }
	
	/**
	 * Opens the date picker with the given id on touch; returning false leaves the event to the
	 * EditText's own handling.
	 */
	private class EditTextOnTouchListener implements View.OnTouchListener {
		private int dialogId = 0;

		public EditTextOnTouchListener(int dialogId) {
			this.dialogId = dialogId;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			showDialog(this.dialogId);
			return false;
		}
	}
}
