/*
 * Shows notices in tabs, one action-bar tab and one pager page per menu from the notice manager,
 * with listeners keeping the selected tab and page in step. onCreate builds the tabs and, when a
 * push bundle is pending, opens the notice detail at once and clears the bundle. Each resume runs
 * populate, which counts new notices on a background thread; the handler stops the spinner and
 * rebuilds tabs and pager only when the count is positive. Each page lists the notices whose
 * status matches its tab's tag, and tapping a row opens that notice.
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

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NtcAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener { 
	private NtcMgr ntcMgr;
	private NtcFragment ntcFragment;
	/**
	 * Used by ViewPagerAdapter to inflate each page.
	 */
	private LayoutInflater myInflater;
	private ViewPager myPager;
    private ViewPagerAdapter adapter;
	/**
	 * Tab index equals pager position; instantiateItem reads each page's status filter from the
	 * tab tag at that index.
	 */
	private ArrayList<ActionBar.Tab> mTabs;
	private ArrayList<HashMap<String,String>> menus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ntcMgr = cfg.getNtcMgr();
		currentAty = "NtcAty";
        myInflater = getLayoutInflater();
		// Tab navigation mode must be set before updateActionBar adds tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
        updateActionBar();
        // Opened from a push notification: jump straight to the notice detail
        if( cfg.getPushMsgBundle() != null ){
	    	String refId = cfg.getPushMsgBundle().getString("payload");
	    	if( refId != null ){
				Intent intent = new Intent();
				// The detail id is the payload followed by Config.leftPad applied to the student
				// id with width 5 and '0'.
				intent.putExtra("id", refId + Config.leftPad(cfg.getStudentMgr().getId(), 5, '0') );
				intent.setClass(this, NtcDetailAty.class);
		        startActivity(intent);
	    	}
	    	// Cleared whether or not a payload was present, so a later onCreate does not repeat
	    	// the jump.
	    	cfg.unsetPushMsgBundle();
        }
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// Runs on every resume, so returning from a detail screen checks again for new notices.
    	populate();	
    }

	@Override
	public void onTabSelected(ActionBar.Tab tab,
			FragmentTransaction arg1) {
		// The first addTab in updateActionBar selects that tab and calls back here before myPager
		// is assigned on the first build.
		if( myPager !=null ){
			adapter.notifyDataSetChanged();
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}
	
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageSelected(int position) {
		// A swipe selects the matching tab; selecting an already selected tab goes to
		// onTabReselected, which does nothing.
		actionBar.selectTab(mTabs.get(position));
	}
	
    protected void populate(){
    	Log.i(toString(),"NtcAty populate");
		if( !isNetworkAvailable() ){
			Toast.makeText(this, getString(R.string.noNetwork), Toast.LENGTH_LONG ).show(); 
			return;
		}
		Thread t = new Thread( new MsgRunnable() );
		t.start();
    }
    
	class MsgRunnable implements Runnable {
		public void run(){
			Message m = new Message();
			NtcMgr ntcMgr = cfg.getNtcMgr();
			int newCnt = ntcMgr.getNew();
	        Bundle b = new Bundle();
	        b.putInt("cnt", newCnt);
	        m.setData(b);
			msgHandler.sendMessage(m);
		}
	} 	
		
	Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
        	// The spinner stops even when nothing is new.
        	swipeLayout.setRefreshing(false);
        	int cnt = msg.getData().getInt("cnt");
            // Any positive count rebuilds all tabs and pages from the menus.
            if( cnt > 0 ) updateActionBar();
        }
    };
    
    private void updateActionBar(){
		// Old tabs are removed first so a rebuild does not duplicate them.
		mTabs = new ArrayList<ActionBar.Tab>();
		actionBar.removeAllTabs();
    	menus =ntcMgr.getMenus();
    	for( int i=0; i < menus.size() ; i++){
    		HashMap<String,String> menu = menus.get(i);
    		// The tab shows the menu's "code"; its tag holds the menu's "id", used as the status
    		// filter for that page.
    		ActionBar.Tab tab = actionBar.newTab()
    				.setText(menu.get("code"))
    	            .setTabListener(this)
    	            .setTag(menu.get("id"));
    		mTabs.add(tab);
    		actionBar.addTab(tab);
    	}
		
        // A new adapter on each rebuild, sized to the menu count, so pages are created again for
        // the new data.
        adapter =new ViewPagerAdapter(this,menus.size());
        
        myPager = (ViewPager) findViewById(R.id.vPager);
        myPager.setAdapter(adapter);
        // Every rebuild returns to the first page.
        myPager.setCurrentItem(0);
        myPager.setOnPageChangeListener(this);    	
    }
	
	/**
	 * Builds pages on demand; the page count is fixed when the adapter is constructed.
	 */
	public class ViewPagerAdapter extends PagerAdapter{
        @SuppressWarnings("rawtypes")
		HashMap<String,View> mapView;
		Activity aty;
        int size;
        /**
         * Holds the most recently inflated page.
         */
        View layout;

        public ViewPagerAdapter(Activity aty, int size){
            this.aty = aty;
            this.size = size;
            this.mapView = new HashMap<String,View>();
        }
        
        
        public void removeAllView(){
            Log.i(toString(), "mapView removeAllView ");
            mapView.clear();
            notifyDataSetChanged();
        }
        
        public void removeView(String position){
            Log.i(toString(), "mapView removeView position=" + position);
            mapView.remove(position);
        }        
        
        
        @Override
        public int getCount(){
            return size;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1){
            // instantiateItem returns the page view itself, so identity comparison matches a page
            // to its key.
            return (arg0 == (View) arg1);
        }

        @Override
        public Parcelable saveState(){
            // No state is saved, so pages are rebuilt from the manager after a restore.
            return null;
        }

        @Override
        public Object instantiateItem(View view, int position){
            layout = myInflater.inflate(R.layout.pager_fragment,null);
        	// The tag is turned into a string by concatenation, so a null tag becomes "null".
        	final ArrayList<HashMap<String,String>> notices = ntcMgr.getNoticesByStatus(""+mTabs.get(position).getTag());
        	final ListView list = (ListView) layout.findViewById(R.id.list);
        	SchoolAppAdapter noticeAdapter;
        	// With no notices the dummy rows are shown with no click or scroll listener, so taps
        	// do nothing and the swipe-enabled state is left as it was.
        	if( notices.size() == 0 ){
        		noticeAdapter =
        				new SchoolAppAdapter(aty,getDummyList() , R.layout.list_ntc2,
	        			new String[] { "icon","bgColor","ItemTitle", "ItemDate","signed","attachmentIcon","groupName"}, 
	        			new int[] { R.id.ItemImage,R.id.bgColor ,R.id.ItemTitle, R.id.ItemDate,R.id.status, R.id.attachmentIcon, R.id.handinDate}); 
        	}
        	else { 
        		// Allow pull-to-refresh only when the list is scrolled to the top
        		list.setOnScrollListener(new AbsListView.OnScrollListener() {
        			public void onScrollStateChanged(AbsListView view, int scrollState) {
        			}
        			public void onScroll(AbsListView view, int firstVisibleItem,
        					int visibleItemCount, int totalItemCount) {
        				swipeLayout.setEnabled(firstVisibleItem == 0);
        			}
        		});
         	      	
        		list.setTextFilterEnabled(true);
                list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    				public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
    					Log.i(toString()," showDetail position="+position+" id="+id);           
    					Intent intent=new Intent();
    					// The id is whatever SchoolAppAdapter reports for the row, passed as a
    					// string under "id".
    					intent.putExtra("id",""+id);
    					intent.setClass(aty, NtcDetailAty.class);
    			        startActivity(intent);   
    				}
    			});           	      	
          		
	        	// Both branches bind the same keys to the same views; "signed" fills the status
	        	// view and "groupName" fills the handinDate view.
	        	noticeAdapter =
	        			new SchoolAppAdapter(aty,notices , R.layout.list_ntc2,
		        			new String[] { "icon","bgColor","ItemTitle", "ItemDate","signed","attachmentIcon","groupName"}, 
		        			new int[] { R.id.ItemImage,R.id.bgColor ,R.id.ItemTitle, R.id.ItemDate,R.id.status, R.id.attachmentIcon, R.id.handinDate}); 
        	}
            list.setAdapter(noticeAdapter);
            ((ViewPager)view).addView(layout,0);
            // Re-creating a page at the same position replaces its entry.
            mapView.put(""+position, layout);
            return layout;
        }

        @Override
        public void destroyItem(View view, int position, Object arg2){
           ((ViewPager) view).removeView((View) arg2);
        }
	}
    
    
}
