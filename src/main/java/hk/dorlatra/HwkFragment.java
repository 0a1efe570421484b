/*
 * Shows the student's homework as a list and opens a homework's detail screen when a row is
 * tapped. On creation it reads the homework list from the shared homework manager and binds it to
 * the row layout by key. If the manager has no homework, the activity's dummy list is shown
 * instead. refreshList reloads from the same manager.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class HwkFragment extends SchoolAppListFragment {
	private HwkMgr hwkMgr;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // cfg is inherited, so the superclass's onCreate must run first.
        hwkMgr = cfg.getHwkMgr();
		items = hwkMgr.getHomeworks();
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
		}
		// Each key in the String array fills the view id at the same index, so "code" goes to
		// R.id.code and "ItemHandinDate" goes to R.id.handinDate.
		listAdapter = new SchoolAppAdapter(getActivity(), 
				items,
				R.layout.list_hwk, new String[] {"bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate"}, new int[] {
						R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate });
		setListAdapter(listAdapter);		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    Log.i("schoolapp","HwkFragment  onCreateView");
		// The layout is chosen through the inherited layoutId before the superclass builds the
		// view.
		layoutId = R.layout.msg_fragment;		
		return super.onCreateView(inflater, container, savedInstanceState);
	}
		
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> map = (HashMap<String, String>)items.get(position);
        Log.i("schoolapp","HwkFragment showDetail="+map);
		Intent hwkView =  new Intent();
		// Only the row's "id" value is passed on, and HwkDetailAty must look the homework up by
		// it.
		hwkView.putExtra("id", map.get("id"));
		hwkView.setClass(getActivity(), HwkDetailAty.class);
		startActivity(hwkView);
	}
	
	public void refreshList() {
		// The list is emptied and refilled in place because the adapter was built on this same
		// list object. Assigning a new list to items would leave the adapter showing the old rows.
		items.clear();
		items.addAll(hwkMgr.getHomeworks());
		listAdapter.notifyDataSetChanged();
	}

}
