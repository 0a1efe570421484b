/*
 * Hosts the leave list fragment and an options-menu action that opens the add-leave screen. When
 * that screen returns RESULT_OK, the fragment's list is refreshed. Opening this screen also clears
 * any pending push-message bundle in the config.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import hk.dorlatra.student.wss.R;

public class LveAty extends ModuleAty {
	/**
	 * This request code identifies the add-leave screen's result.
	 */
	final int reqCodeAddLeave = 21;
	private LveFragment lveFragment;
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        currentAty = "LveAty";
        // The fragment is added only on first creation; after a restore the fragment manager
        // re-adds it, and lveFragment is not set again here.
        if (savedInstanceState == null) {
        	lveFragment = new LveFragment();
        	lveFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.msg_container, lveFragment).commit();  
        }
        
        //hit from push
        if (cfg.getPushMsgBundle() != null) {
        	// Once this screen is open, the push bundle is consumed so it is not handled again.
        	cfg.unsetPushMsgBundle();
        }        
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.lve, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_add_leave) {
            startActivityForResult(new Intent(this, AddLveAty.class), reqCodeAddLeave);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void onActivityResult(final int requestCode, final int resultCode, final Intent intent) {
    	super.onActivityResult(requestCode, resultCode, intent);
    	// requestCode is not checked, so any child activity that returns RESULT_OK refreshes the
    	// list.
    	if (resultCode == RESULT_OK) {
    		this.lveFragment.refreshList();
    	}
    }
    
}
