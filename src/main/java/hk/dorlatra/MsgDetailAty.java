/*
 * Shows one message's sender, group, subject and date, looked up through the shared message
 * manager, and marks it as read. onCreate takes the message id from the launching intent on first
 * creation, or from the state saved by onSaveInstanceState after a recreation, then calls setView.
 * setView closes the screen when no message matches; otherwise it fills the views and calls
 * updateIsRead, which changes the local status and notifies the server on a background thread.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class MsgDetailAty extends ModuleAty {
	/**
	 * Message id from the "id" extra, saved under "msgId" so a recreated activity reloads the same
	 * message.
	 */
	private String msgId;
	/**
	 * Keys read here: sender, groupName, ItemTitle, ItemDate, m2sStatus and id; ReadRunnable reads
	 * "id" from it on another thread.
	 */
	private HashMap<String,String> msg;
	private MsgMgr msgMgr;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.msg_detail);
		msgMgr = cfg.getMsgMgr();
		// A null bundle means a fresh start, so the id must come from the intent extras.
		if( savedInstanceState == null ){
			extras = getIntent().getExtras(); 
			msgId = extras.getString("id");	
	    }
		else msgId = savedInstanceState.getString("msgId");
		setView();
	}
	
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putString("msgId", msgId);
        super.onSaveInstanceState(outState);
    }
	
	private void setView(){
		msg = msgMgr.getMessageByPrefix(msgId);
		// When the lookup finds nothing, the activity closes without filling any view or touching
		// the read status.
		if( msg == null )
			finish();
		else{
	        Log.i("schoolapp","showDetail map="+msg);
	        TextView sender = (TextView) findViewById(R.id.sender); 
	        // Sender and group are set only when their keys exist; otherwise the layout's own text
	        // stays.
	        if( msg.containsKey("sender") ) sender.setText(msg.get("sender")); 
	        TextView groupName = (TextView) findViewById(R.id.groupName); 
	        if( msg.containsKey("groupName") ) groupName.setText(msg.get("groupName"));
	        TextView subject = (TextView) findViewById(R.id.ItemTitle); 
	        subject.setText(msg.get("ItemTitle"));
	        TextView date = (TextView) findViewById(R.id.publishDate); 
	        date.setText(msg.get("ItemDate"));
	        updateIsRead();
		}
	}
	
	// Marks the message as read (status 4) locally and on the server
	private void updateIsRead(){
		// Only an unread message is updated, so reopening a read one sends no request.
		if( !msg.get("m2sStatus").equals("4") ){
			msgMgr.updateM2sStatus(msg.get("id"), 4);
			// Keeps the in-memory map in step with the stored status, so this check stays false
			// afterwards.
			msg.put("m2sStatus", "4");
			Thread t = new Thread( new ReadRunnable() );
			t.start();
		}
	}
	
	/**
	 * Runs the network post off the main thread, using the "id" of the outer activity's msg.
	 */
	class ReadRunnable implements Runnable {
		public void run(){
			AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
	        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
	        nameValuePairs.add(new BasicNameValuePair("messageId",msg.get("id")));
	        httpClient.doPost("message/updateIsRead", nameValuePairs);
		}
	}

}
