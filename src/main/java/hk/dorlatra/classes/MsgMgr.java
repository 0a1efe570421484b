/*
 * Mirrors the server's message feed for the current student into a local table and shapes its rows
 * for message lists. getNew posts the stored updated watermark to message/getNew5, passes the
 * returned message array to addNew, which inserts or updates each message by id, and then stores
 * the response's own updated value. A flag makes any call that arrives while a run is in progress
 * return 0 at once. fetchBySql is the common reader behind getMessage, getMessageByPrefix and
 * getMessages, and it adds an icon, a title and a short date to each row.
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

public class MsgMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>> messages;
	private HashMap<String, String> msg;
	private String tableName = "message";

	private String[] attr = { "id", "studentId", "content", "pushType",
			"refId", "updated", "publishDate", "groupName", "m2sStatus",
			"sender" };

	private boolean getNewRunning = false; 
	
	public MsgMgr(Context c) {
		super(c);
		Log.i(this.toString(), "MsgMgr new");

		if (cfg.getStudentMgr().getStudentId() != null) {
			this.lastUpdateKey = "lastUpdateMsg_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
		}

	}
   
	/**
	 * Insert-or-update by id; the try sits inside the loop, so a bad element is logged and skipped
	 * while the remaining elements are still stored.
	 */
	public void addNew(JSONArray ja) {
		for (int i = 0; i < ja.length(); i++) {
			try {

				JSONObject b = ja.getJSONObject(i);
				String id = b.getString("id");
				ContentValues cv = new ContentValues();

				// All columns are read before the existence check, so one missing key aborts this
				// row alone.
				for (String col : attr) {
					cv.put(col, b.getString(col));
				}

				boolean exists = isExist(tableName, "id", id);

				if (!exists) {

					db.insert(tableName, null, cv);

				} else {

					db.update(tableName, cv, "id = ?", new String[] { b.getString("id") });

					Log.i("schoolapp", "MsgMgr update id=" + b.getString("id"));

				}

				setUpdated(b.getInt("updated"));

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(this.toString(), e.getMessage() + "MsgMgr addNew Exception found");
			}
		}

	}

	/**
	 * Removes rows whose updated value is below ts; unlike notices, messages have no attachment
	 * files to clean up.
	 */
	public void deleteOld(long ts) {
		String sql = "delete from " + tableName + " where updated < '" + ts	+ "'";

		db.execSQL(sql);
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	// return messages Base On SQL
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {
		messages = new ArrayList<HashMap<String, String>>();

		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();

			for (String a : attr) {
				row.put(a, cursor.getString(cursor.getColumnIndex(a)));
			}

			// set message icon

			int t = Integer.valueOf(cursor.getString(cursor.getColumnIndex("pushType")));

			switch (t) {

			case 2:
				row.put("icon", String.valueOf(R.drawable.knotes));
				break;
			case 3:
				row.put("icon", String.valueOf(R.drawable.kbruch));
				break;
			case 4:
				row.put("icon", String.valueOf(R.drawable.leave));
				break;

			case 6:
				row.put("icon", String.valueOf(R.drawable.attendance));
				break;

			default:
				row.put("icon", String.valueOf(R.drawable.ksirc));

			}

			row.put("ItemTitle", cursor.getString(cursor.getColumnIndex("content")));
			// ItemDate keeps the first ten characters of publishDate, so publishDate must be at
			// least ten characters long.
			row.put("ItemDate", cursor.getString(cursor.getColumnIndex("publishDate")).substring(0, 10));

			messages.add(row);
		}
		cursor.close();
		return messages;
	}

	// get last message row
	public HashMap<String, String> getLastMessage() {

		HashMap<String, String> msg = new HashMap<String, String>();

		// Picks the newest row by updated across the whole table, not only the current student's
		// rows; the method returns null when the table is empty and skips any column the cursor
		// lacks.
		String sql = "select * from " + tableName + " order by updated desc limit 1 ";

		Cursor cursor = db.rawQuery(sql, null);

		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}

		while (cursor.moveToNext()) {
			for (String a : attr) {
				int cc = cursor.getColumnIndex(a);
				if (cc >= 0)
					msg.put(a, cursor.getString(cc));
				
			}
		}
		cursor.close();
		return msg;
	}

	public HashMap<String, String> getMessage(String id) {

		ArrayList<HashMap<String, String>> a = fetchBySql("select * from "
				+ tableName + " where id= " + DatabaseUtils.sqlEscapeString(String.valueOf(id)));
		if (a.size() > 0) {
			Log.i(this.toString(), "a= " + a.toString());
			return a.get(0);
		} else {
			Log.i(this.toString(), "return null ");
			return null;
		}
	}

	public HashMap<String, String> getMessageByPrefix(String id) {

		// Matches ids that start with the given text; there is no order clause, so when several
		// rows match, SQLite decides which comes first, and any % or _ in the prefix also acts as
		// a wildcard.
		ArrayList<HashMap<String, String>> a = fetchBySql("select * from "
				+ tableName + " where id like " + DatabaseUtils.sqlEscapeString(id + "%"));

		Log.i(this.toString(), "a.size()= " + a.size());

		if (a.size() > 0) {
			Log.i(this.toString(), "a= " + a.toString());
			return a.get(0);
		} else {
			Log.i(this.toString(), "return null ");
			return null;
		}
	}

	public ArrayList<HashMap<String, String>> getMessages() {
		String sql = "select * from " + tableName + " where studentId="
				+ cfg.getStudentMgr().getStudentId() + " order by updated desc ";
		return fetchBySql(sql);
	}

	// get JsonArray from server and store and update public pref
	public int getNew() {

		// Prevents overlapping runs: a second call while the flag is set returns 0 without
		// contacting the server.
		if (this.getNewRunning) {
			Log.i("schoolapp", "  getNewRunning ");
			return 0;
		}
		
		this.getNewRunning = true;
		
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		int cnt = 0;

		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		postValues.add(new BasicNameValuePair("updated", "" + getUpdated()));
		String url = "message/getNew5";
		String rst = httpClient.doPost(url, postValues);

		try {

			JSONObject o = new JSONObject(rst);

			JSONArray msg = new JSONArray(o.getString("message"));
			cnt = msg.length();
			if (cnt > 0) {
				Log.i("schoolapp", "message/getNew cnt= " + cnt);
				addNew(msg);
			}
			// The watermark is set from the response's top-level updated field, so it advances
			// even when the message array is empty.
			setUpdated(o.getInt("updated"));

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		
		// The flag is cleared after the catch, so a parse failure still lets the next call run.
		this.getNewRunning = false;
		
		return cnt;
	}

	/**
	 * Changes only the m2sStatus column of the row with this id; if no row has that id, nothing
	 * changes.
	 */
	public void updateM2sStatus(String id, int m2sStatus) {

		ContentValues cv = new ContentValues();
		cv.put("m2sStatus", m2sStatus);
		db.update(tableName, cv, "id = ?", new String[] { id });
	}

}
