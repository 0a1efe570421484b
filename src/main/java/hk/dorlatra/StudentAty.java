package hk.dorlatra;

import android.os.Bundle;

import hk.dorlatra.student.wss.R;

/**
 * Hosts StudentFragment, which sets result 2 and finishes when another student is chosen.
 */
public class StudentAty extends SchoolAppAty {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.msg_activity);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().add(R.id.msg_container, new StudentFragment()).commit();
        }
    }

}
