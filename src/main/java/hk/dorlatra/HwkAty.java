/*
 * Shows homework lists in a ViewPager with one page per action-bar tab: first one tab per subject
 * from the student manager, then one per homework group from HwkMgr. onTabSelected and
 * onPageSelected keep tab and page in step. Each page's list is fetched by reading its tab's tag
 * and content description. On every resume, if the network is available, populate fetches new
 * homework on a background thread, and msgHandler on the main thread stops the refresh indicator
 * and rebuilds all tabs and pages when the count is above zero.
 */
package hk.dorlatra;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * actionBar, cfg, swipeLayout, currentAty, isNetworkAvailable and getDummyList come from
 * ModuleAty.
 */
public class HwkAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener {

	/**
	 * Index i in this list is the tab for ViewPager page i.
	 */
	private ArrayList<ActionBar.Tab> mTabs;
	private ViewPagerAdapter adapter;
	private ViewPager myPager;
	private HwkFragment hwkFragment;
	private HwkMgr hwkMgr;
	private ArrayList<HashMap<String, String>> subjects;
	private int tabIndex = 0;
	private LayoutInflater myInflater;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Clears the push bundle GcmIntentService stored in Config, once this screen has been
		// opened.
		currentAty = "HwkAty";
		hwkMgr = cfg.getHwkMgr();
		myInflater = getLayoutInflater();
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		updateActionBar();
		if (cfg.getPushMsgBundle() != null) {
			cfg.unsetPushMsgBundle();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		Log.i("schoolapp", "HwkAty onResume");
		// Runs on every resume, so returning from a detail screen also checks for new homework.
		populate();
	}

	/**
	 * Rebuilds all tabs and a fresh adapter, so every cached page view is dropped. Example: 3
	 * subjects and 2 groups give 5 tabs; pages 0 to 2 are subjects and pages 3 and 4 are groups.
	 */
	private void updateActionBar() {
		mTabs = new ArrayList<ActionBar.Tab>();
		// Removing the old tabs first keeps a rebuild after new homework from adding each tab
		// twice.
		actionBar.removeAllTabs();
		subjects = cfg.getStudentMgr().getSubjects();
		Log.i("schoolapp", "HwkAty updateActionBar() subjects=" + subjects);
		ActionBar.Tab tab;
		HashMap<String, String> subj;
		for (int i = 0; i < subjects.size(); i++) {
			subj = subjects.get(i);
			// The tab shows the subject code; its tag holds the subject id, which instantiateItem
			// passes to getHomeworksBySubject.
			tab = actionBar.newTab().setText(subj.get("code")).setTabListener(this).setTag(subj.get("id"));
			// The content description is used as a marker ("bySubject" or "byGroup") that
			// instantiateItem checks to choose the query.
			tab.setContentDescription("bySubject");
			tab.setIcon(R.drawable.ic_menu_archive);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		ArrayList<HashMap<String, String>> hwkGroup = hwkMgr.getHwkGroup();
		for (int i = 0; i < hwkGroup.size(); i++) {
			subj = hwkGroup.get(i);
			tab = actionBar.newTab().setText(subj.get("groupName")).setTabListener(this).setTag(subj.get("groupId"));
			tab.setContentDescription("byGroup");
			tab.setIcon(R.drawable.ic_menu_cc_am);
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		// The page count must equal the number of tabs added, because instantiateItem calls
		// getTabAt(position) for every page.
		adapter = new ViewPagerAdapter(this, subjects.size() + hwkGroup.size());
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		myPager.setCurrentItem(0);
		// The tab listener can fire while tabs are added above, before myPager is set, which is
		// why onTabSelected checks for null.
		myPager.setOnPageChangeListener(this);
	}
	
	/**
	 * Inflates one list page per tab and caches it by position, so a page the ViewPager destroys
	 * and recreates is not fetched again.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		
		Activity aty;
		View layout;
		int size;
		/**
		 * Keys are the position as a string, e.g. "3" for the fourth page.
		 */
		HashMap<String,View> mapView;
		
		public ViewPagerAdapter(Activity a, int pageCount) {
			aty = a;
			size = pageCount;
			mapView = new HashMap<>();
		}
		
		@Override
		public int getCount() {
			return size;
		}
		
		/**
		 * Dropping a cached entry makes the next instantiateItem for that position inflate and
		 * fetch again.
		 */
		public void removeView(String position) {
			Log.i(this.toString(), "mapView removeView position=" + position);
			mapView.remove(position);
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			// destroyItem removes the view from the ViewPager but not from this cache, so a cached
			// view is attached again as it is.
			if (mapView.containsKey("" + position)) { // check cache
				Log.i(this.toString(), "return from mapView cache: " + position);
				((ViewPager) collection).addView(mapView.get("" + position), 0);
				return mapView.get("" + position);
			}

			layout = myInflater.inflate(R.layout.pager_fragment, null);
			ListView lstView = (ListView) layout.findViewById(R.id.list);
			// The tab at the same position decides whether the page lists a subject's or a group's
			// homework.
			ActionBar.Tab t = actionBar.getTabAt(position);
			ArrayList<HashMap<String,String>> hwk;
			if (t.getContentDescription().equals("byGroup")) {
				hwk = hwkMgr.getHomeworksByGroup(t.getTag().toString());
			} else {
				hwk = hwkMgr.getHomeworksBySubject(t.getTag().toString());
			}
			// With no homework the page shows getDummyList and gets neither the click nor the
			// scroll listener.
			if (hwk.size() == 0) {
				hwk = getDummyList();
			} else {
	 			lstView.setOnScrollListener(new AbsListView.OnScrollListener() {
					@Override
					public void onScrollStateChanged(AbsListView view, int scrollState) {
					}

					@Override
					public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
						// Pull-to-refresh is enabled only when the first row is visible, so
						// scrolling back up inside the list does not start a refresh.
						swipeLayout.setEnabled(firstVisibleItem == 0);
					}
		        });
				lstView.setTextFilterEnabled(true);
				lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
						Log.i(this.toString(), " showDetail position=" + position + " id=" + id);
						Intent intent = new Intent();
						// The id is whatever SchoolAppAdapter reports as the row's item ID;
						// HwkDetailAty reads it as the "id" extra.
						intent.putExtra("id", "" + id);
						intent.setClass(aty, HwkDetailAty.class);
						startActivity(intent);
					}
				});
			}
			// The key and view ID arrays are paired by index, e.g. "ItemHandinDate" fills
			// R.id.handinDate.
			lstView.setAdapter(new SchoolAppAdapter(aty, hwk
					, R.layout.list_hwk
					, new String[] {"icon", "bgColor", "code", "ItemTitle", "ItemDate", "ItemHandinDate", "attachmentIcon" }
					, new int[] {R.id.ItemImage, R.id.bgColor, R.id.code, R.id.ItemTitle, R.id.ItemDate, R.id.handinDate, R.id.attachmentIcon } ));
			((ViewPager) collection).addView(layout, 0);
			mapView.put("" + position, layout);
			return layout;
		}
		
		@Override
		public void destroyItem(View arg0, int arg1, Object arg2) {
			((ViewPager) arg0).removeView((View) arg2);
		    }
		
		@Override
		    public boolean isViewFromObject(View arg0, Object arg1) {
		        // instantiateItem returns the page view itself, so the key object and the view are
		        // the same.
		        return arg0 == ((View) arg1);
		    }
		
		@Override
		    public Parcelable saveState() {
		        // No pager state is saved; on recreation pages are built again from the managers.
		        return null;
		    }
		}

    protected void populate() {
		Log.i("schoolapp", "HwkAty populate");
		// Without a network no fetch starts and a toast is shown instead.
		if (!isNetworkAvailable()) {
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG).show();
			return;
		}
		Thread t = new Thread(new MsgRunnable());
		t.start();
    }

    /**
     * Fetches new homework off the main thread and passes the count to msgHandler in the message's
     * data bundle.
     */
    class MsgRunnable implements Runnable {
        public void run() {
			Message m = new Message();
        	int cnt = cfg.getHwkMgr().getNew();
			Bundle b = new Bundle();
			b.putInt("cnt", cnt);
			m.setData(b);
			msgHandler.sendMessage(m);
        }
    }
    
    /**
     * A Handler made without a Looper binds to the thread creating it, here the main thread during
     * activity construction, so handleMessage may touch views.
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// The refresh indicator is stopped for every result, zero included.
        	swipeLayout.setRefreshing(false);
        	int cnt = msg.getData().getInt("cnt");
        	if (cnt > 0) {
        		Toast.makeText(HwkAty.this, cnt + " " + getString(R.string.newHomeworks), Toast.LENGTH_LONG).show();
        		// New homework rebuilds every tab and a new adapter, so the pages fetch their
        		// lists again.
        		updateActionBar();
        	}
        }
    };

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// When the tab is selected, switch to the
		// corresponding page in the ViewPager.
		if (myPager != null) {
			// tab.getPosition matches the page index because tabs and pages are added in the same
			// order.
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int arg0) {
		// Selecting the tab for the page keeps the action bar in step when the user swipes; the
		// selection then calls onTabSelected, and setCurrentItem to the page already shown does
		// not select it again.
		tabIndex = arg0;
		actionBar.selectTab(mTabs.get(arg0));
	}
}
