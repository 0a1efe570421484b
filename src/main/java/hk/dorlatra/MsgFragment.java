/*
 * Lists messages from the message manager and, when a row is tapped, opens a screen chosen by the
 * row's push type. onCreate loads the stored messages, falling back to the hosting activity's
 * dummy list when none exist, and binds icon, title and date to each row. After the activity is
 * created, populate checks the network and asks the manager for new messages on a background
 * thread. The count travels in a Message to msgHandler on the main thread, which stops the refresh
 * spinner and reloads the list only when the count is positive.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.MsgMgr;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class MsgFragment extends SchoolAppListFragment {
	private MsgMgr msgMgr;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		msgMgr = cfg.getMsgMgr();
		// This same list object is handed to the adapter below; refreshList changes it in place so
		// the adapter sees the new rows.
		items = msgMgr.getMessages();
		if (items.size() == 0) {
			// The hosting activity must be a SchoolAppAty, or this cast throws.
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}
		listAdapter = new SimpleAdapter
				(getActivity(), items, R.layout.list_msg,
				new String[] { "icon", "ItemTitle", "ItemDate" }, 
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate }); 
		setListAdapter(listAdapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
	    super.onActivityCreated(savedInstanceState);
    	populate();
	}
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String,String> map = (HashMap<String,String>) items.get(position);
		Intent intent=new Intent();
		// pushType must be a numeric string; a missing or non-numeric value throws
		// NumberFormatException here.
		int pushType = Integer.valueOf(map.get("pushType"));
		// Open the screen matching the message's push type
		switch(pushType){
		case 6:
			intent.setClass(getActivity(), AttAty.class);
			break;
		case 2:
			// Notices open their detail by the referenced id, not by the message's own id.
			intent.putExtra("id", map.get("refId"));
			intent.setClass(getActivity(), NtcDetailAty.class);
			break;
		case 3:
			intent.setClass(getActivity(), HwkAty.class);
			break;
		case 4:
			intent.setClass(getActivity(), LveAty.class);
			break;
		// Any other type, for example 1 or 5, opens MsgDetailAty with the message's own id.
		default:
			intent.putExtra("id", map.get("id"));
			intent.setClass(getActivity(), MsgDetailAty.class);
		}		
        startActivity(intent);		
	}
	
	public void refreshList() {
		ArrayList<HashMap<String, String>> itemList = msgMgr.getMessages();
		// An empty reload leaves the current rows, dummy ones included, on screen.
		if( itemList.size() == 0 ) return;
		// Clear and addAll instead of reassigning items, because the adapter holds a reference to
		// this list.
		items.clear();
		items.addAll(itemList);
		listAdapter.notifyDataSetChanged();
	}
	
    protected void populate(){
		if( !cfg.isNetworkAvailable() ){
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG ).show(); 
			return;
		}
		Thread t = new Thread( new MsgRunnable() );
		t.start();
    }
    
	/**
	 * Counts new messages off the main thread and hands the count to msgHandler under the key
	 * "cnt".
	 */
	class MsgRunnable implements Runnable {
		public void run(){
			Message m = new Message();
			MsgMgr msgMgr = cfg.getMsgMgr();
			int newCnt = msgMgr.getNew();
	        Bundle b = new Bundle();
	        b.putInt("cnt", newCnt);
	        m.setData(b);
			msgHandler.sendMessage(m);
		}
	} 
	
	/**
	 * Created without a Looper argument, so it is bound to the thread that builds the fragment and
	 * may touch views in handleMessage.
	 */
	Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// The refresh spinner stops whether or not anything is new. The list reloads only when
        	// cnt > 0 and the user is still on the screen.
        	swipeLayout.setRefreshing(false);
        	int cnt = msg.getData().getInt("cnt");
            if( cnt > 0 && getActivity() != null ){
           		// For example, cnt 3 shows "3 " followed by the newMessages string.
           		Toast.makeText(getActivity(), cnt +" "+ getString(R.string.newMessages), Toast.LENGTH_LONG ).show(); 
            	refreshList();
            }
        }
    };
}
