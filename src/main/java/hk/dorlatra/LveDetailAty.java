/*
 * Shows one leave record, looked up by the "id" extra in the leave manager, in a detail layout.
 * The student name comes from the student manager, not from the record.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class LveDetailAty extends ModuleAty {
	private HashMap<String, String> map;
	
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lve_detail); 
        // The record is loaded and the views filled only on first creation, not after a state
        // restore.
        if (savedInstanceState == null) {
        	LveMgr lveMgr = cfg.getLveMgr();
        	extras = getIntent().getExtras();
        	// A missing "id" extra makes extras.getString return null, so the lookup gets null.
        	map = lveMgr.getLeave(extras.getString("id")); 
    		Log.i("schoolapp","LveDetailAty showDetail map="+map);        
    		setView(); 
        }
    }
    
    private void setView() {
    	TextView textView;   
		textView = (TextView) findViewById(R.id.content);
		// Each text view takes the record value under its key; a missing key yields null, and
		// setText shows nothing for it.
		textView.setText(map.get("content"));
		textView = (TextView) findViewById(R.id.student);
		textView.setText(cfg.getStudentMgr().getStudentName());
		textView = (TextView) findViewById(R.id.leaveType);
		textView.setText(map.get("leaveTypeStr"));
		textView = (TextView) findViewById(R.id.startDate);
		textView.setText(map.get("startDateStr"));
		textView = (TextView) findViewById(R.id.endDate);
		textView.setText(map.get("endDateStr"));
		textView = (TextView) findViewById(R.id.schoolReply);
		textView.setText(map.get("remark"));
    }
    
}
