/*
 * Base list fragment with pull-to-refresh. onCreate picks the default layout and Config,
 * onCreateView inflates that layout, and onActivityCreated wires its SwipeRefreshLayout to this
 * class. A swipe calls populate after a short delay, unless the user manager reports status 0.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SimpleAdapter;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;

public class SchoolAppListFragment extends ListFragment implements SwipeRefreshLayout.OnRefreshListener
{    		
	protected Config cfg;		
	/**
	 * Set to msg_fragment in onCreate; a subclass that wants another layout must change it after
	 * super.onCreate and before onCreateView inflates it.
	 */
	protected int layoutId;
	protected View rootView;	
	protected SimpleAdapter listAdapter;			
	protected ArrayList items;	
	protected SwipeRefreshLayout swipeLayout;	
	
    @Override
    public void onActivityCreated (Bundle savedInstanceState) 
    {
        super.onActivityCreated(savedInstanceState);        
        // rootView comes from onCreateView, which runs before this, and the layout must contain
        // swipe_container.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        swipeLayout.setOnRefreshListener(this);
        swipeLayout.setSize(SwipeRefreshLayout.LARGE);
        swipeLayout.setProgressBackgroundColor(android.R.color.holo_red_dark);
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright, 
                android.R.color.holo_green_light, 
                android.R.color.holo_orange_light, 
                android.R.color.holo_red_light);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		layoutId = R.layout.msg_fragment;
		cfg  = Config.getConfig();
	}	
	
	@Override
	public void onRefresh()
	{						
		// With status 0 the spinner is stopped at once and populate is not called.
		if( cfg.getUserMgr().getStatus() == 0 ) {
			swipeLayout.setRefreshing(false);
			return;
		}
		
		Log.i(toString(), "SchoolAppListFragment onRefresh...");
		Handler handler = new Handler();
        // populate runs on this thread's looper 500 ms later; the base populate only logs and
        // never calls setRefreshing(false), so an override has to stop the spinner.
        handler.postDelayed(new Runnable() 
        {
             @Override
             public void run() 
             {
            	 populate();
             }
        }, 500);
	}		   
	
	protected void populate()
	{ 
		Log.i(toString(), "SchoolAppListFragment populate");
	}
	
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)		
	{			        
		rootView = inflater.inflate(layoutId, container, false);		
		return rootView;
	}      
}
