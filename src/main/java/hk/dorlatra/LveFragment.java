/*
 * Lists the student's leave records, then fetches new ones on a background thread once the
 * activity exists. MsgRunnable asks the leave manager for new records and posts the count to
 * msgHandler. msgHandler stops the swipe-refresh spinner and reloads from the manager only when
 * the count is positive. A row whose id is "0" opens nothing; any other row opens LveDetailAty
 * with its id.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.classes.LveMgr;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class LveFragment extends SchoolAppListFragment {
	private LveMgr lveMgr;
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        lveMgr = cfg.getLveMgr();
		items = lveMgr.getLeaves();

		// With no stored leaves, the activity's dummy list is shown until new ones arrive.
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}
		// Keys match view ids by position, so "leaveTypeStr" fills R.id.handinDate in the shared
		// homework row layout.
		listAdapter = new SimpleAdapter(getActivity(), 
				items,
				R.layout.list_hwk, new String[] {"icon", "content", "startDateStr", "leaveTypeStr"}, 
				new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate });
		setListAdapter(listAdapter);
	}
	
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);    
        // populate runs here rather than in onCreate because it needs getActivity() for the toast.
        populate();
    }    
	
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> map = (HashMap<String, String>)items.get(position);
		Log.i("schoolapp","LveFragment showDetail="+map);
		
		// Rows with id "0" are ignored, and no detail screen opens for them.
		if (map.get("id").equals("0")) {
			return;
		}
		Intent lveView =  new Intent();
		lveView.putExtra("id", map.get("id"));
		lveView.setClass(getActivity(), LveDetailAty.class);
		startActivity(lveView);
	}
	
	protected void populate(){
		Log.i(this.toString(), "LveAty populate");
		// With no network, only a toast is shown, and no fetch thread or handler message follows.
		if (!cfg.isNetworkAvailable()) {
	    	Toast.makeText(this.getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();	
	    } else {
	       	new Thread(new MsgRunnable()).start();
	    } 
	}
    
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			// The spinner is stopped on every reply. For example, a count of 0 stops it without
			// reloading the list.
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			if (cnt > 0) {
				refreshList();
			}
			
		}
	};
	
	public void refreshList() {
		// The list is refilled in place because the SimpleAdapter keeps a reference to this list
		// object.
		items.clear();
		items.addAll(lveMgr.getLeaves());
		listAdapter.notifyDataSetChanged();
	}
	
	class MsgRunnable implements Runnable {
	    public void run() {
	    	int cnt = 0;    
	    	Message message = new Message();
	    	// getNew() runs on this worker thread, and the count reaches the UI only through
	    	// msgHandler.
	    	cnt = cfg.getLveMgr().getNew(); 
	    	Bundle b = new Bundle();
	    	b.putInt("cnt", cnt);
	    	message.setData(b);
	        msgHandler.sendMessage(message);
	    }
	}
}
