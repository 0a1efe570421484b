/*
 * Stores the per-day signature records HwkMgr.getNew receives and reads or marks them for one
 * student and day. Rows are insert-or-update by id, the lookup takes the first row for the pair,
 * and signing only changes the local status.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A student's homework signature per publish date, in table "homework_reply"; status 2 means
 * signed.
 */
public class HwkReply extends SchoolAppDBHelper {
	private String tableName = "homework_reply";
	private String[] attr = { "id", "studentId", "publishDate", "userId", "status", "updated" };

	public HwkReply(Context c) {
		super(c);
	}

	/**
	 * An element that fails ends the loop; earlier ones stay stored.
	 */
	public void addNew(JSONArray ja) {
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject b = ja.getJSONObject(i);
				if (!insert(tableName, attr, b)) {
					update(tableName, attr, b);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + " HwkReply addNew Exception found");
		}
	}

	// empty when the school asks for no signature that day
	public HashMap<String, String> getHomeworkReply(String studentId, String date) {
		HashMap<String, String> hm = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select * from " + tableName + " where studentId=? and publishDate=?",
				new String[] { String.valueOf(studentId), date });
		// Only the first matching row is read into the map.
		if (cursor.moveToNext()) {
			for (String col : attr) {
				hm.put(col, cursor.getString(cursor.getColumnIndex(col)));
			}
		}
		cursor.close();
		return hm;
	}

	public void setHomeworkReply(String studentId, String date) {
		ContentValues cv = new ContentValues();
		// Marks signed in the local table only; no request is sent here, and when no row exists
		// for the pair nothing changes.
		cv.put("status", 2);
		db.update(tableName, cv, "studentId=? and publishDate=?", new String[] { String.valueOf(studentId), date });
		Log.i("schoolapp", "HwkReply signed studentId=" + studentId + " date=" + date);
	}
}
