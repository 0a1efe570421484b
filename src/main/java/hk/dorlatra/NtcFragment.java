/*
 * Lists the stored notices and opens NtcDetailAty for the tapped one. onCreate fills items from
 * the notice manager, falls back to the host activity's getDummyList when there are none, and
 * binds them with a SimpleAdapter. refreshList reloads the same list object so the adapter sees
 * the change.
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

import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class NtcFragment extends SchoolAppListFragment {
    private NtcMgr ntcMgr;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ntcMgr = cfg.getNtcMgr();

        items = ntcMgr.getNotices();
        if (items.size() == 0) {
            items = ((SchoolAppAty)getActivity()).getDummyList();
        }

        // Map keys icon, ItemTitle, ItemDate and signed fill the matching views of each row.
        listAdapter = new SimpleAdapter(getActivity(), items, R.layout.list_hwk,
                 new String[] {"icon", "ItemTitle", "ItemDate", "signed" },
                 new int[] {R.id.ItemImage, R.id.ItemTitle, R.id.ItemDate, R.id.signed });
        setListAdapter(listAdapter);
    }    // onCreate

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i("schoolapp", "NtcFragment  onCreateView");
        layoutId = R.layout.msg_fragment;
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        HashMap<String, String> map = (HashMap<String, String>)items.get(position);
        Log.i("schoolapp", "NtcFragment showDetail=" + map);
        Intent i = new Intent();
        // Only the row's id is passed; the detail screen loads the notice itself.
        i.putExtra("id", map.get("id"));
        i.setClass(getActivity(), NtcDetailAty.class);
        startActivity(i);
    }

    public void refreshList() {
        items.clear();
        // Cleared and refilled in place rather than replaced, since the adapter holds this list.
        items.addAll(ntcMgr.getNotices());
        listAdapter.notifyDataSetChanged();
    }
}    // NtcFragment
