/*
 * Shows the message list: MsgFragment gets the launching intent's extras as its arguments, and any
 * push bundle that MainActivity kept in cfg is cleared once this screen opens.
 */
package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.student.wss.R;

public class MsgAty extends ModuleAty {
	private MsgFragment msgFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        currentAty = "MsgAty";
        // Added only on first creation, because after recreation the fragment manager restores the
        // fragment and adding it again would stack a second one.
        if (savedInstanceState == null) {
        	msgFragment = new MsgFragment();
        	msgFragment.setArguments(getIntent().getExtras());
            getSupportFragmentManager().beginTransaction().add(R.id.msg_container, msgFragment).commit();
        }

        //hit from push
        if (cfg.getPushMsgBundle() != null) {
        	cfg.unsetPushMsgBundle();
        }
    }

}
