package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;

import hk.dorlatra.student.wss.R;

/**
 * Base of the module screens. Its default content view holds swipe_container and vPager, for the
 * screens that set none; whichever content view is set, its swipe_container (if any) becomes
 * swipeLayout, and a pull calls populate().
 */
public class ModuleAty extends SchoolAppAty
{
	protected String currentAty;
	protected SwipeRefreshLayout swipeLayout;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdu_activity);
	}

	@Override
	public void setContentView(int layoutResID)
	{
		super.setContentView(layoutResID);
		findSwipeLayout();
	}

	@Override
	public void setContentView(View view)
	{
		super.setContentView(view);
		findSwipeLayout();
	}

	/**
	 * Layouts without swipe_container (web views, detail screens) leave swipeLayout null.
	 */
	private void findSwipeLayout()
	{
		swipeLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);
		if( swipeLayout != null )
		{
			swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
			{
				@Override
				public void onRefresh()
				{
					populate();
				}
			});
		}
	}

	/**
	 * Fetches the screen's data; the subclasses that refresh override it.
	 */
	protected void populate()
	{
	}
}
