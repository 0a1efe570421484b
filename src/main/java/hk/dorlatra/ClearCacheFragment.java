/*
 * Lets the user keep only the last 1, 3 or 6 months of records. onCreateView inflates clear_cache,
 * finds the radio group and submit button, and attaches the submit listener. The checked button
 * chooses the month count passed to clearCache, which prunes three managers and then closes the
 * host activity.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.Calendar;

public class ClearCacheFragment extends Fragment {

    Config cfg;

    private RadioGroup rgroup;
    private Button view_submit;
    private View rootView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        this.cfg = Config.getConfig();

        rootView = inflater.inflate(R.layout.clear_cache, container, false);

        findViewsById();

        setListener();

        return rootView;
    }

    private View.OnClickListener submitListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // With no button checked the id is -1, no case matches and nothing is cleared.
            switch (rgroup.getCheckedRadioButtonId()) {
                case R.id.keep1m:
                    clearCache(1);
                    break;
                case R.id.keep3m:
                    clearCache(3);
                    break;
                case R.id.keep6m:
                    clearCache(6);
                    break;
            }
        }
    };

    /**
     * Treats a month as 30 days, so 3 months gives a cutoff of now minus 7,776,000 seconds.
     * getMsgMgr, getNtcMgr and getHwkMgr each receive dump and then deleteOld with that same
     * cutoff.
     */
    public void clearCache(int month) {
        Calendar cal = Calendar.getInstance();
        // The largest product, 6 * 30 * 86400 = 15,552,000, still fits easily in an int.
        long cutoff_time = (cal.getTime().getTime() / 1000) - month * 30 * 86400;
        this.cfg.getMsgMgr().dump();
        this.cfg.getMsgMgr().deleteOld(cutoff_time);
        this.cfg.getNtcMgr().dump();
        this.cfg.getNtcMgr().deleteOld(cutoff_time);
        this.cfg.getHwkMgr().dump();
        this.cfg.getHwkMgr().deleteOld(cutoff_time);
        Toast.makeText(this.getActivity(), this.getString(R.string.recordUpdated), Toast.LENGTH_SHORT).show();
        // The toast stays on screen after finish closes this fragment's activity.
        this.getActivity().finish();
    }

    private void findViewsById() {
        rgroup = (RadioGroup) rootView.findViewById(R.id.rgroup);
        view_submit = (Button) rootView.findViewById(R.id.submit);
    }

    private void setListener() {
        view_submit.setOnClickListener(submitListener);
    }
}
