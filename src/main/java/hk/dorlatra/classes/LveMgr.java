/*
 * Keeps a local SQLite table of one student's leave records in step with the server and turns its
 * rows into maps for list screens. getNew posts the last-seen updated value to leave/getUpdate and
 * hands the returned JSON array to updateStatus. updateStatus inserts ids not yet stored and
 * refreshes the status fields of ids already present, while addNew stores a single record given as
 * a JSON string. Each stored record passes its updated value to setUpdated, and the constructor
 * loads that watermark under a key built from the student id. fetchBySql is the shared reader
 * behind getLeave and getLeaves.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class LveMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>> leaves;
	private String tableName = "leave";

	/**
	 * Column names shared by writing and reading: addNew and updateStatus copy each one from the
	 * JSON object and fetchBySql reads each one back, so a JSON record lacking any of these keys
	 * fails.
	 */
	private String[] attr = { "id", "studentId", "content", "startDate",
			"ampmStartDate", "endDate", "ampmEndDate", "remark", "leaveType",
			"created", "updated", "status" };

	public LveMgr(Context c) {
		super(c);
		Log.i(this.toString(), "LveMgr init");

		// The watermark key is per student, so student id 42 gives lastUpdateLve_42; with no
		// student id neither the key nor the watermark is assigned here.
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateLve_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
		}
	}

	public void addNew(String s) {
		try {
			JSONObject b = new JSONObject(s);
			String id = b.getString("id");
			// An id already present is only logged, never overwritten; updateStatus is the path
			// that refreshes existing rows.
			boolean exists = isExist(tableName, "id", id);

			if (!exists) {

				ContentValues cv = new ContentValues();
				for (String col : attr) {
					cv.put(col, b.getString(col));
				}
				db.insert(tableName, null, cv);
				setUpdated(b.getInt("updated"));

				Log.i(this.toString(), "LveMgr addNew id=" + b.getString("id")
						+ " content=" + b.getString("content"));
			} else {

				Log.i(this.toString(), "LveMgr addNew isExist id="
						+ b.getString("id"));

			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(), e.getMessage()
					+ "LveMgr addNew Exception found");
		}

	}

	// return leave rows based on SQL
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {
		leaves = new ArrayList<HashMap<String, String>>();

		String[] aryLeaveType = Config.getStringArray(R.array.aryLeaveType);

		Cursor cursor = db.rawQuery(sql, null);

		while (cursor.moveToNext()) {

			HashMap<String, String> row = new HashMap<String, String>();

			for (String a : attr) {
				row.put(a, cursor.getString(cursor.getColumnIndex(a)));
			}

			// A status of "1" gets the done icon and any other value gets pending; the icon is
			// kept as a resource id string so SimpleAdapter can bind it.
			if (cursor.getString(cursor.getColumnIndex("status")).equals("1")) {
				row.put("icon", String.valueOf(R.drawable.done));
			} else {
				row.put("icon", String.valueOf(R.drawable.pending));
			}

			// leaveType is an index into the aryLeaveType string array, so leaveType "2" shows the
			// third entry; a non-numeric or out-of-range value throws and ends the whole fetch.
			row.put("leaveTypeStr",
					aryLeaveType[Integer.valueOf(row.get("leaveType"))]);
			// Start and end labels are the date followed by its half-day marker, so startDate "X"
			// with ampmStartDate "AM" becomes "X AM".
			row.put(
					"startDateStr",
					row.get("startDate") + " "
							+ row.get("ampmStartDate"));
			row.put("endDateStr",
					row.get("endDate") + " "
							+ row.get("ampmEndDate"));
			leaves.add(row);
		}
		cursor.close();

		return leaves;
	}

	public HashMap<String, String> getLeave(String id) {
		String sql = "select * from " + tableName + " where id= "
				+ DatabaseUtils.sqlEscapeString(String.valueOf(id));
		Log.i("schoolapp", " getLeave sql=" + sql);

		ArrayList<HashMap<String, String>> a = fetchBySql(sql);
		return a.get(0);
	}

	public ArrayList<HashMap<String, String>> getLeaves() {

		String sql = "select * from " + tableName + " where studentId="
				+ cfg.getStudentMgr().getId() + " order by updated desc ";

		return fetchBySql(sql);

	}

	// get JsonArray from server and store and update public pref
	public int getNew() {

		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		int cnt = 0;

		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		postValues.add(new BasicNameValuePair("updated", "" + getUpdated()));

		String rst = httpClient.doPost("leave/getUpdate", postValues);

		try {

			JSONArray ja = new JSONArray(rst);
			cnt = ja.length();
			if (cnt > 0) {
				Log.i("schoolapp", "leave/getUpdate cnt= " + cnt);
				updateStatus(ja);
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		return cnt;
	}

	public void updateStatus(JSONArray ja) {
		try {
			// One try wraps the whole loop, so an error on one record skips that record and every
			// record after it.
			for (int i = 0; i < ja.length(); i++) {

				JSONObject b = ja.getJSONObject(i);
				String id = b.getString("id");

				ContentValues cv = new ContentValues();

				boolean exists = isExist(tableName, "id", id);

				if (!exists) {

					for (String col : attr) {
						cv.put(col, b.getString(col));
					}

					db.insert(tableName, null, cv);

					Log.i(this.toString(), "LveMgr addNew id=" + b.getString("id")
							+ " content=" + b.getString("content"));

				} else {
					cv.put("sta", b.getString("sta"));
					cv.put("status", b.getString("status"));
					cv.put("remark", b.getString("remark"));
					db.update(tableName, cv, "id = ?", new String[] { b.getString("id") } );

					Log.i("schoolapp", "LveMgr updateStatus id=" + b.getString("id"));
				}

				setUpdated(b.getInt("updated"));

			}

		} catch (Exception e) {

			e.printStackTrace();
			Log.i("schoolapp", "LveMgr updateStatus Exception found: "
					+ e.getMessage());
		}

	}

}
