/*
 * Keeps the current student's homework in a local table and answers list queries for it. getNew
 * posts the stored watermark to the server, stores the homework and the signature records it
 * returns, then saves the new watermark. fetchBySql backs every query: it joins each row to its
 * subject for display, and the public getters differ only in the extra condition they pass. The
 * constructor keys the watermark by the current student, so each student syncs from their own
 * point.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Local store for homework in table "homework", synced by a per-student "updated" watermark; the
 * day's signature records that come with it go to HwkReply.
 */
public class HwkMgr extends SchoolAppDBHelper {
	private String tableName = "homework";
	private String[] attr = { "id", "studentId", "title", "subjectId", "groupId", "fileName",
			"attachment", "attachmentPath", "attachmentUrl", "publishDate", "handinDate",
			"updated", "missing", "remark", "marks", "groupName" };

	public HwkMgr(Context c) {
		super(c);
		Log.i("schoolapp", "HwkMgr init");

		// With no current student the watermark key stays unset; the queries below then bind
		// "null" as the studentId and match no rows.
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateHwk_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
		}
	}

	/**
	 * Each element goes in independently: a failing element ends the loop, but the elements stored
	 * before it stay stored.
	 */
	public void addNew(JSONArray ja) {
		try {
			for (int i = 0; i < ja.length(); i++) {
				JSONObject b = ja.getJSONObject(i);
				// Insert-or-update by id, so a resent homework replaces the stored copy.
				if (!insert(tableName, attr, b)) {
					update(tableName, attr, b);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + " HwkMgr addNew Exception found");
		}
	}

	public void deleteOld(long ts) {
		// Drops rows whose updated is below ts, so with ts 1000 a row at 999 goes and a row at
		// 1000 stays.
		db.delete(tableName, "updated < ?", new String[] { "" + ts });
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	// the current student's homework matching the condition, with its subject's code and name
	private ArrayList<HashMap<String, String>> fetchBySql(String where, String arg) {
		// The where text is appended right after "h.studentId=?", so it must start with " and" and
		// hold at most one placeholder, bound to arg.
		ArrayList<HashMap<String, String>> homeworks = new ArrayList<HashMap<String, String>>();
		// The studentId always binds first; with arg null there is only that one parameter.
		String[] args = (arg == null) ? new String[] { String.valueOf(cfg.getStudentMgr().getStudentId()) }
				: new String[] { String.valueOf(cfg.getStudentMgr().getStudentId()), arg };
		// The left join keeps homework with no matching subject; code and subjectName then come
		// back null and fall back to groupName below.
		Cursor cursor = db.rawQuery("select h.*, s.code as code, s.name as subjectName from " + tableName
				+ " h left join subject s on s.id=h.subjectId and s.studentId=h.studentId"
				+ " where h.studentId=?" + where + " order by h.publishDate desc, h.updated desc", args);
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (String a : attr) {
				row.put(a, cursor.getString(cursor.getColumnIndex(a)));
			}
			// homework of a group has no subject: the group's name stands in
			String code = cursor.getString(cursor.getColumnIndex("code"));
			row.put("code", (code != null) ? code : row.get("groupName"));
			String subjectName = cursor.getString(cursor.getColumnIndex("subjectName"));
			row.put("subjectName", (subjectName != null) ? subjectName : row.get("groupName"));
			// The Item keys and icon are the names the list rows are bound by, copied from the
			// stored columns.
			row.put("icon", String.valueOf(R.drawable.kbruch));
			row.put("ItemTitle", row.get("title"));
			row.put("ItemDate", row.get("publishDate"));
			row.put("ItemHandinDate", row.get("handinDate"));
			if (!row.get("attachment").equals("")) {
				row.put("attachmentIcon", String.valueOf(R.drawable.attachment));
			}
			homeworks.add(row);
		}
		cursor.close();
		return homeworks;
	}

	public HashMap<String, String> getHomework(String id) {
		ArrayList<HashMap<String, String>> a = fetchBySql(" and h.id=?", id);
		// Null when no row matches the id for the current student.
		return (a.size() > 0) ? a.get(0) : null;
	}

	public ArrayList<HashMap<String, String>> getHomeworks() {
		return fetchBySql("", null);
	}

	public ArrayList<HashMap<String, String>> getHomeworksBySubject(String id) {
		return fetchBySql(" and h.subjectId=?", id);
	}

	public ArrayList<HashMap<String, String>> getHomeworksByGroup(String id) {
		return fetchBySql(" and h.groupId=?", id);
	}

	// published that day
	public ArrayList<HashMap<String, String>> getHomeworksByDate(String date) {
		// The trailing % matches any time after the day, so "2024-01-05" finds a publishDate of
		// "2024-01-05 08:30:00".
		return fetchBySql(" and h.publishDate like ?", date + "%");
	}

	// due that day
	public ArrayList<HashMap<String, String>> getHomeworksByHandin(String date) {
		return fetchBySql(" and h.handinDate like ?", date + "%");
	}

	// the current student's homework groups, one tab each
	public ArrayList<HashMap<String, String>> getHwkGroup() {
		ArrayList<HashMap<String, String>> groups = new ArrayList<HashMap<String, String>>();
		// Column indexes 0 and 1 follow the order of the select list.
		Cursor cursor = db.rawQuery("select groupName, groupId from group2student where studentId=? order by id",
				new String[] { String.valueOf(cfg.getStudentMgr().getStudentId()) });
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("groupName", cursor.getString(0));
			row.put("groupId", cursor.getString(1));
			groups.add(row);
		}
		cursor.close();
		return groups;
	}

	// get JsonArray from server and store and update public pref
	public int getNew() {
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		int cnt = 0;

		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		// Posts the stored watermark so the server sends only what changed after it.
		postValues.add(new BasicNameValuePair("updated", "" + getUpdated()));
		String rst = httpClient.doPost("homework/getNew", postValues);

		try {
			JSONObject o = new JSONObject(rst);
			JSONArray homework = new JSONArray(o.getString("homework"));
			cnt = homework.length();
			if (cnt > 0) {
				Log.i("schoolapp", "homework/getNew cnt= " + cnt);
				addNew(homework);
			}
			// Signature records are stored even when no homework came back.
			cfg.getHwkReply().addNew(new JSONArray(o.getString("reply")));
			// The watermark is saved last: if parsing or storing fails earlier, it is not advanced
			// and the next call asks again from the same point.
			setUpdated(o.getInt("updated"));
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		// The count of homework received, or 0 when the response could not be read at all.
		return cnt;
	}
}
