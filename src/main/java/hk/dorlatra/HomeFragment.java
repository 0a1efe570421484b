/*
 * Shows the home screen as a grid of nine module tiles and starts the matching screen when one is
 * tapped. addItems builds one map per tile with a module key, an icon resource and a title;
 * SimpleAdapter binds only the icon and title, while goNext reads the module key of the tapped
 * position to choose the activity. The order in which addItems adds the maps is the grid order and
 * the index goNext looks up. mCurrentPosition is written to and read back from the saved instance
 * state.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class HomeFragment extends Fragment {

	private GridView gv;
	/**
	 * Holds HashMap<String, Object> entries; an entry's index equals its grid position.
	 */
	private ArrayList items;
	private SimpleAdapter itemAdapter;
	private View rootView;

	static final String ARG_POSITION = "position";

	/**
	 * -1 until a saved state restores a value.
	 */
	int mCurrentPosition = -1;

	/**
	 * Fragments must keep a public no-argument constructor so the system can recreate them.
	 */
	public HomeFragment() {
		
	}

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			// Restore the position saved in onSaveInstanceState
			mCurrentPosition = savedInstanceState.getInt(ARG_POSITION);
		}
		// attachToRoot is false because the fragment manager attaches the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.fragment_main, container, false);
		// Must run before the adapter is built, since the adapter takes this items list.
		addItems();
		gv = (GridView) rootView.findViewById(R.id.grid_home);
		// from and to are paired by index: homeIcon (a drawable resource ID) goes to R.id.homeIcon
		// and homeIconTitle to R.id.homeIconTitle; the module key is not shown and is only read in
		// goNext.
		itemAdapter = new SimpleAdapter(getActivity(), items, R.layout.grid_home, new String[] { "homeIcon" , "homeIconTitle" }, new int[] { R.id.homeIcon, R.id.homeIconTitle });
		gv.setAdapter(itemAdapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position indexes items directly, e.g. tapping the fourth tile gives
				// position 3, the "attendance" map.
				goNext(position);
			}
		});
		Log.i(this.toString(), "HomeFragment onCreateView");
		return rootView;
	}

	/**
	 * Each call starts a new list, so recreating the view does not add the tiles twice.
	 */
	private void addItems() {
		items = new ArrayList();

		HashMap<String, Object> map = new HashMap<String, Object>();

		// The module strings must match the names compared in goNext, or a tap falls through to
		// the "coming soon" toast.
		map.put("module", "message");
		map.put("homeIcon", R.drawable.ksirc);
		map.put("homeIconTitle", getString(R.string.message));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "notice");
		map.put("homeIcon", R.drawable.knotes);
		map.put("homeIconTitle", getString(R.string.notice));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "homework");
		map.put("homeIcon", R.drawable.kbruch);
		map.put("homeIconTitle", getString(R.string.homework));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "attendance");
		map.put("homeIcon", R.drawable.attendance);
		map.put("homeIconTitle", getString(R.string.attendance));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "activity");
		map.put("homeIcon", R.drawable.act);
		map.put("homeIconTitle", getString(R.string.activity));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "focus");
		map.put("homeIcon", R.drawable.focus);
		map.put("homeIconTitle", getString(R.string.focus));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "website");
		map.put("homeIcon", R.drawable.web);
		map.put("homeIconTitle", getString(R.string.website));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "leave");
		map.put("homeIcon", R.drawable.leave);
		map.put("homeIconTitle", getString(R.string.leave));
		items.add(map);

		map = new HashMap<String, Object>();

		map.put("module", "calendar");
		map.put("homeIcon", R.drawable.accessories_date);
		map.put("homeIconTitle", getString(R.string.calendar));
		items.add(map);
	}

	public void goNext(int position) {
		Intent intent = new Intent();
		
		// Unchecked cast; every entry added by addItems is a HashMap<String, Object>.
		HashMap<String, Object> item = (HashMap<String, Object>) items.get(position);
		Log.i(this.toString(), "goNext m=" + item.get("module"));
		String module = (String) item.get("module");
		// Every map from addItems has a module entry, so module is not null for a grid tap.
		if (module.equals("message")) {
			intent.setClass(getActivity(), MsgAty.class);
		} else if (module.equals("notice")) {
			intent.setClass(getActivity(), NtcAty.class);
		} else if (module.equals("homework")) {
			// From the grid, "homework" opens WebviewActivity, while a homework push notification
			// opens HwkAty.
			intent.setClass(getActivity(), WebviewActivity.class);
		} else if (module.equals("leave")) {
			intent.setClass(getActivity(), WebviewOthers.class);
		} else if (module.equals("activity")) {
			intent.setClass(getActivity(), WebviewAct.class);
		} else if (module.equals("focus")) {
			intent.setClass(getActivity(), WebviewFocus.class);
		} else if (module.equals("attendance")) {
			intent.setClass(getActivity(), WebviewAtt.class);
		} else if (module.equals("schedule")) {
			intent.setClass(getActivity(), SduAty.class);
		} else if (module.equals("calendar")) {
			intent.setClass(getActivity(), WebviewCalendar.class);
		} else if (module.equals("website")) {
			intent.setClass(getActivity(), WebviewWebsite.class);
		} else {
			// Fallback for any module name without a branch: shows a short toast and returns
			// without starting an activity.
			Toast.makeText(getActivity(), "coming soon ...", Toast.LENGTH_SHORT).show();
			return;
		}
		startActivity(intent);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // super runs first, then the position is added to the same bundle that onCreateView reads
        // back on recreation.
        super.onSaveInstanceState(outState);
        // Save the current position in case the fragment is recreated
        outState.putInt(ARG_POSITION, mCurrentPosition);
    }
}
