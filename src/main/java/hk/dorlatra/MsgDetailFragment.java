/*
 * Fragment that inflates the message-detail layout without filling any of its views; onCreate
 * reads the hosting activity's intent extras and logs the "id" extra.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

public class MsgDetailFragment extends Fragment {
	private View rootView;
	private Config cfg;
	private Bundle extras;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		cfg = Config.getConfig();
		cfg.getMsgMgr();
		extras = getActivity().getIntent().getExtras(); 
		Log.i("schoolapp","showDetail id="+extras.getString("id"));
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i("schoolapp","MsgDetailFragment  onCreateView");
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		rootView = inflater.inflate(R.layout.msg_detail, container, false);
		return rootView;		
	}	
}
