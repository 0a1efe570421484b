/*
 * Shows one month of attendance for the student as a row of counters and a list, both read from
 * AttMgr's cached data for the month in mYear and mMonth. onCreate first shows the current month
 * from the cache. populate then fetches new records on a background thread, and msgHandler redraws
 * the list only when that fetch reported new entries. The month label with its month/year picker
 * and the previous and next arrows all change mYear, mMonth and the Calendar c, then call showList
 * again without another fetch.
 */
package hk.dorlatra;

import android.app.DatePickerDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.MonthYearPickerDialog;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class AttAty extends ModuleAty {
	
	private TextView lbMonth;
	private AttMgr attMgr;
	private ListView lvAtt;
	private SimpleAdapter listAdapter;
	private ArrayList items;
	/**
	 * Kept in step with mYear and mMonth and used here only to format the month label.
	 */
	private Calendar c;
	private TextView present;
	private TextView late;
	private TextView early;
	private TextView absent;
	private TextView pleave;
	private TextView sleave;
	private int mYear;
    /**
     * Unlike Calendar, mMonth runs from 1 to 12, so it is shifted down by one wherever it is
     * written back to c.
     */
    private int mMonth;
    private int mDay;

    private String today = "";
    private ImageView btn_pre_month = null;
    private ImageView btn_next_month = null;
	
	private AttFragment attFragment;
    
	private static int isPopulated = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.attaty);
		currentAty = "AttAty";
		
		attMgr = cfg.getAttMgr();
		c = Calendar.getInstance();
		mYear = c.get(Calendar.YEAR);
		// Shifts to 1-based months for AttMgr and for the wrap logic in the arrow listeners.
		mMonth = c.get(Calendar.MONTH) + 1;
		mDay = c.get(Calendar.DATE);
		Log.i(this.toString(), "AttAty onCreate");
		setView();
		setListener();
		// Cached data shows at once, and populate then refreshes it from the network.
		showList();
		populate();
		
		if (savedInstanceState != null) {
			Log.i(this.toString(), "AttAty savedInstanceState != null");
			Config.prBundle(savedInstanceState);
		}
	}
	
	@Override
	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			return;
		}
		
		Thread t = new Thread(new MsgRunnable());
		t.start();
	}
	
	private void setView() {
		lbMonth = (TextView) this.findViewById(R.id.lbMonth);
		btn_pre_month = (ImageView) this.findViewById(R.id.btn_pre_month);
		btn_next_month = (ImageView) this.findViewById(R.id.btn_next_month);
		present = (TextView) this.findViewById(R.id.present);
		late = (TextView) this.findViewById(R.id.late);
		early = (TextView) this.findViewById(R.id.early);
		absent = (TextView) this.findViewById(R.id.absent);
		pleave = (TextView) this.findViewById(R.id.pleave);
		sleave = (TextView) this.findViewById(R.id.sleave);
		lvAtt = (ListView) this.findViewById(R.id.lvAtt);
		lbMonth.setText(Config.getYearAndMonth(c));
	}
	
	private void setListener() {
		lbMonth.setOnClickListener(datePickListener);
		btn_pre_month.setOnClickListener(new Pre_MonthOnClickListener());
		btn_next_month.setOnClickListener(new Next_MonthOnClickListener());
	}
	
    private void showList() {
    	HashMap<String, String> msg = attMgr.getMessage(mYear, mMonth);
    	// With no summary for the month, the counters keep whatever text they already had.
    	if (msg != null) {
    	    present.setText(msg.get("present"));
    	    late.setText(msg.get("late"));
    	    early.setText(msg.get("early"));
    	    absent.setText(msg.get("absent"));
    	    pleave.setText(msg.get("pleave"));
    	    sleave.setText(msg.get("sleave"));
    	}
    	items = attMgr.getMessages(mYear, mMonth);
    	// An empty month still shows the placeholder rows from getDummyList rather than a blank
    	// list.
    	if (items.size() == 0)
    		items = getDummyList();

    	// A fresh adapter is built on each call, so changing month replaces the whole list.
    	listAdapter = new SchoolAppAdapter(this,
				items, R.layout.list_att, new String[] {
					"image", "ItemTitle", "ItemDate",
				}, new int[] {
						R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate
				});
		lvAtt.setAdapter(listAdapter);
    }
    
	class MsgRunnable implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			
			// getNew returns how many new records were fetched, and only that count is passed to
			// the UI thread.
			int cnt = cfg.getAttMgr().getNew();
			Log.d(this.toString(), "getNew cnt = " + cnt);
			Bundle data = new Bundle();
			data.putInt("cnt", cnt);
			msg.setData(data);
			msgHandler.sendMessage(msg);
		}
		
	}

    Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Stops the pull-to-refresh indicator whatever the result.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			// Redraws the month shown now, which may differ from the one shown when the fetch
			// began.
			if (cnt > 0)
				showList();
			isPopulated = 1;
		}
		
	};
    
	private View.OnClickListener datePickListener = new View.OnClickListener() {

		@Override
		public void onClick(View view) {
            final MonthYearPickerDialog pickerDialog = new MonthYearPickerDialog();
            pickerDialog.setListener(startDateSetListener);
            pickerDialog.show(getSupportFragmentManager(), "MonthYearPickerDialog");
		}
	};

    private DatePickerDialog.OnDateSetListener startDateSetListener =
            new DatePickerDialog.OnDateSetListener() {

				@Override
                public void onDateSet(DatePicker view, int year, 
                                      int monthOfYear, int dayOfMonth) {
                    // the month/year picker delivers the year in the last argument
                    mYear = dayOfMonth;
                    mMonth = monthOfYear;
                    mDay = year;
            		c.set(Calendar.YEAR, mYear);
            		c.set(Calendar.MONTH, mMonth-1);
            		// Day 1 is set before c is read again so a lenient Calendar cannot roll over:
            		// a day of 31 left in a month of 30 days would turn into the first of the next
            		// month.
            		c.set(Calendar.DAY_OF_MONTH, 1);
            		lbMonth.setText(Config.getYearAndMonth(c));
                    showList();
                }
            };
            
	class Pre_MonthOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mMonth--;
			
			// Stepping back from January takes mMonth from 1 to 0, so it wraps to 12 and the year
			// drops by one.
			if(mMonth==0){
				mMonth = 12;
				mYear--;
			}
			c.set(Calendar.YEAR, mYear);
    		c.set(Calendar.MONTH, mMonth-1);
    		c.set(Calendar.DAY_OF_MONTH, 1);
    		lbMonth.setText(Config.getYearAndMonth(c));
			showList();
		}    	
		
	}

	class Next_MonthOnClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			mMonth++;
			
			// Stepping past December gives 13, which wraps to 1 as the year goes up by one.
			if(mMonth==13){
				mMonth = 1;
				mYear++;
			}
			c.set(Calendar.YEAR, mYear);
    		c.set(Calendar.MONTH, mMonth-1);
    		c.set(Calendar.DAY_OF_MONTH, 1);
    		lbMonth.setText(Config.getYearAndMonth(c));
			showList();
		}    	
		
	}
    
}
