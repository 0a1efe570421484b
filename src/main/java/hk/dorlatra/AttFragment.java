/*
 * Lists the student's attendance records from AttMgr's cache and refreshes them from the server.
 * onCreate binds the cached records, or placeholder rows when there are none, to the adapter.
 * onActivityCreated then starts a background fetch, and when new records arrived msgHandler shows
 * their count and reloads the list.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import hk.dorlatra.classes.AttMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class AttFragment extends SchoolAppListFragment {
	private AttMgr attMgr;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		attMgr = cfg.getAttMgr();
		items = attMgr.getMessages();
		if (items.size() == 0)
			items = ((SchoolAppAty)getActivity()).getDummyList();

		listAdapter = new SchoolAppAdapter(getActivity(),
				items, R.layout.list_att, new String[] {
					"inPicPath", "outPicPath", "inTitle", "outTitle", "ItemDate","inLate"
				}, new int[] {
						R.id.inPicPath, R.id.outPicPath, R.id.inTitle, R.id.outTitle, R.id.ItemDate,R.id.inLate
				});
		setListAdapter(listAdapter);
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		populate();
	}

	/**
	 * Refills items in place because the adapter was built on that same list; an empty result
	 * returns early, so placeholder rows stay until real data arrives.
	 */
	public void refreshList() {
		ArrayList<HashMap<String, String>> msgs = attMgr.getMessages();
		if (msgs.size() == 0) {
			return;
		}
		items.clear();
		items.addAll(msgs);
		listAdapter.notifyDataSetChanged();
	}
    
	@Override
	protected void populate() {
		if (!cfg.isNetworkAvailable()) {
			Toast.makeText(getActivity(), getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			return;
		}
		
		Thread t = new Thread(new MsgRunnable());
		t.start();
	}
	
	class MsgRunnable implements Runnable {

		@Override
		public void run() {
			Message msg = new Message();
			
			// Runs the fetch off the main thread and passes only the count of new records to the
			// handler.
			int cnt = cfg.getAttMgr().getNew();
			Bundle data = new Bundle();
			data.putInt("cnt", cnt);
			msg.setData(data);
			msgHandler.sendMessage(msg);
		}
		
	}

    Handler msgHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			swipeLayout.setRefreshing(false);
			int cnt = msg.getData().getInt("cnt");
			// Once the user has left the screen, the fragment has no activity to show them in.
			if (cnt > 0 && getActivity() != null) {
				Toast.makeText(getActivity(), cnt + " " + getString(R.string.newMessages), Toast.LENGTH_LONG).show();
				refreshList();
			}
		}
		
	};
    
}
