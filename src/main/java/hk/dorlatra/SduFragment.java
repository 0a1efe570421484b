/*
 * Lists all homework from the shared manager and opens HwkDetailAty with a row's "id" value when
 * tapped. With no homework, it shows the activity's dummy rows in a dummy layout. refreshList
 * reloads rows from the manager into the same list.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class SduFragment extends SchoolAppListFragment {
	private HwkMgr hwkMgr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		hwkMgr = cfg.getHwkMgr();
		items = hwkMgr.getHomeworks();
		int resourceId = R.layout.list_ntc;
		if (items.size() == 0) {
			// Placeholder rows use a separate row layout as well as separate data.
			items = ((SchoolAppAty) getActivity()).getDummyList();
			resourceId = R.layout.list_dummy;
		}
		// Binds the four map keys to the row views in order; the same keys serve both layouts.
		listAdapter = new SimpleAdapter(getActivity(), items, resourceId,
				new String[] { "icon", "ItemTitle", "ItemDate", "signed" },
				new int[] { R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate,
						R.id.signed });
		setListAdapter(listAdapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("schoolapp", "HwkFragment  onCreateView");
		// Assigned before delegating so the value is already set when the parent builds the view.
		layoutId = R.layout.sdu_fragment;
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		HashMap<String, String> hm = (HashMap<String, String>) items
				.get(position);
		Log.i("schoolapp", "HwkFragment showDetail=" + hm);
		Intent it = new Intent();
		it.putExtra("id", hm.get("id"));
		it.setClass(getActivity(), HwkDetailAty.class);
		startActivity(it);
	}

	public void refreshList() {
		// Refilling the same list object keeps the adapter pointing at it; an empty result leaves
		// the list empty rather than swapping in dummy rows.
		items.clear();
		items.addAll(hwkMgr.getHomeworks());
		listAdapter.notifyDataSetChanged();
	}
}
