/*
 * Lists the students held by the student manager and lets the user pick the default one. If there
 * are none, the host activity's dummy list is shown with a dummy row layout instead. Tapping a
 * different student stores it as default, shows a toast naming it, and closes the activity with
 * result code 2. Tapping the current student does nothing. A refresh only stops the spinner.
 */
package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.student.wss.R;

import java.util.HashMap;

public class StudentFragment extends SchoolAppListFragment {

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		int resourceId;

		items = cfg.getStudentMgr().getStudents();
		// An empty list would leave a blank screen, so placeholder rows with their own layout take
		// its place.
		if (items.size() == 0) {
			items = ((SchoolAppAty) getActivity()).getDummyList();
			resourceId = R.layout.list_dummy;
		}
		else {
			resourceId = R.layout.list_student;
		}
		
		listAdapter = new SchoolAppAdapter(getActivity(), items, resourceId, new String[] {
				"photo",
				"schoolName",
				"studentName",
				"groupName",
				"classNo",
				"status" }, new int[] {
				R.id.ItemImage,
				R.id.schoolName,
				R.id.studentName,
				R.id.groupName,
				R.id.classNo,
				R.id.status });

		setListAdapter(listAdapter);
	}

	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		HashMap<String, String> map = (HashMap<String, String>) items.get(position);

		// Ids are compared as strings, so getStudentId must not return null here.
		if (cfg.getStudentMgr().getStudentId().equals(map.get("id"))) {
			// already the current student
		}
		else {			

			cfg.getStudentMgr().setDefaultStudent(map);
			
			Toast.makeText(
					getActivity(),
					cfg.getStr(R.string.defaultStudent) + ": " +map.get("studentName"),
					Toast.LENGTH_LONG).show();
			
			Intent intent = new Intent();
			getActivity().setResult(2, intent);
			getActivity().finish();		
		}
	}

	protected void populate() {	
		swipeLayout.setRefreshing(false);
	}
}
