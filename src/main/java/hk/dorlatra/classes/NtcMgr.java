/*
 * Holds the student's notices locally, synchronised from notice/getNew4, and serves them filtered
 * by date or by reply state. getNew posts the stored watermark, addNew inserts or updates each
 * returned notice by id, and the response's updated value becomes the new watermark. fetchBySql is
 * the single reader; besides the raw columns it adds an icon, a title, a short date, a reply label
 * and an attachment marker. Reply progress lives in n2sStatus, where 6 means replied; updateAnswer
 * and updateN2sStatus change it locally, and deleteOld removes old notices together with their
 * downloaded attachment files.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import hk.dorlatra.student.wss.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcMgr extends SchoolAppDBHelper {
	private String tableName = "notice";
	private HashMap<String, String> ntc;
	private ArrayList<HashMap<String, String>> notices;

	private String[] attr = { "id", "groupName", "studentId", "title",
			"content", "code", "fileName", "attachment", "attachmentPath",
			"attachmentUrl", "updated", "publishDate", "signDate",
			"n2sStatus", "n2sUpdated", "expiryDate", "expire", "needReply",
			"noticeFieldAnswer", "sender", "attachments" };

	public NtcMgr(Context c) {
		super(c);
		Log.i("schoolapp", "NtcMgr init");

		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateNtc_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
		}

	}

	/**
	 * Each element is handled in its own try, so a notice missing any attr key is logged and
	 * skipped while the other notices are still stored.
	 */
	public void addNew(JSONArray ja) {
		for (int i = 0; i < ja.length(); i++) {
			try {

				JSONObject b = ja.getJSONObject(i);

				ContentValues cv = new ContentValues();
				for (String col : attr) {
					cv.put(col, b.getString(col));
				}

				boolean exists = isExist(tableName, "id", b.getString("id"));
				if (!exists) {
					db.insert(tableName, null, cv);
				} else {

					db.update(tableName, cv, "id = ?", new String[] { b.getString("id") });

					Log.i("schoolapp", "NtcMgr update id=" + b.getString("id"));

				}
				setUpdated (b.getInt("updated"));

			} catch (Exception e) {
				e.printStackTrace();
				Log.i("schoolapp", "NtcMgr addNew Exception found: " + e.getMessage());
			}
		}
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	public HashMap<String, String> getNotice(String id) {

		String sql = "select * from "+tableName+" where id= "+DatabaseUtils.sqlEscapeString(String.valueOf(id));
		ArrayList<HashMap<String, String>> a = fetchBySql(sql);
				
		if (a.size()>0) {
			return a.get(0);
		} else {
			return null;
		}

	}

	// get Notices Base On SQL
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {

		notices = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (String a : attr) {
				row.put(a, cursor.getString(cursor.getColumnIndex(a)));
			}
			
			// set notice icon
			if (cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")) {
				row.put("icon", String.valueOf(R.drawable.done));
			} else {
				row.put("icon", String.valueOf(R.drawable.pending));
			}
			
			row.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
			row.put("ItemDate",
					cursor.getString(cursor.getColumnIndex("publishDate"))
							.substring(0, 10));

			// show signed status

			if (cursor.getString(cursor.getColumnIndex("needReply")).equals("0")) {
				row.put("signed", cfg.getStr(R.string.NoReply));
			} else if (cursor.getString(cursor.getColumnIndex("n2sStatus")).equals("6")) {
				row.put("signed", cfg.getStr(R.string.Replied));
			} else {
				row.put("signed", cfg.getStr(R.string.Pending));
			}

			// attachmentIcon is set only when the attachment name is non-empty, so rows without an
			// attachment lack the key entirely.
			if (!cursor.getString(cursor.getColumnIndex("attachment")).equals(""))
				row.put("attachmentIcon", String.valueOf(R.drawable.attachment));

			notices.add(row);
		}
		cursor.close();

		return notices;
	}

	/**
	 * The menu ids 0, 1 and 2 are the codes getNoticesByStatus understands: all notices, not yet
	 * signed, and signed.
	 */
	public ArrayList<HashMap<String,String>> getMenus() {
		ArrayList<HashMap<String,String>> menus = new ArrayList<HashMap<String,String>>();
		
		HashMap<String,String> h = new HashMap<String,String>();
		h.put("id","0");
		h.put("code",cfg.getStr(R.string.all));
		menus.add(h);
		
		h = new HashMap<String,String>();
		h.put("id","1");
		h.put("code",cfg.getStr(R.string.notSigned));
		menus.add(h);

		h = new HashMap<String,String>();
		h.put("id","2");
		h.put("code",cfg.getStr(R.string.signed));
		menus.add(h);
		
		
		return menus;
	}
	
	public void deleteOld(long ts) {

		// load old ntc with attach
		String sql = "select * from " + tableName + " where updated <" + ts	+ " order by updated  ";


		// fetchBySql is reused here to get each old notice's id and attachment columns, oldest
		// first.
		ArrayList<HashMap<String, String>> ntcs = fetchBySql(sql);

		for (int i = 0; i < ntcs.size(); i++) {

			HashMap<String, String> notice = ntcs.get(i);
			// The file lies where Config.download keeps it, whether or not attachmentPath ends
			// with a separator.
			File f = new File(Config.appDir + notice.get("attachmentPath")
					+ "/" + notice.get("attachment"));
			if (f.exists()) {
				Log.i("schoolapp",
						"deleting ntc file=" + Config.appDir
								+ notice.get("attachmentPath")
								+ notice.get("attachment"));
				f.delete();
			}

			// delete old record
			db.delete(tableName, "id=" + notice.get("id"), null);
		}
	}

	public ArrayList<HashMap<String, String>> getNotices() {
		String sql = "select * from " + tableName + " where studentId= "	+ cfg.getStudentMgr().getStudentId();
	
		return fetchBySql(sql+ " order by updated desc, id desc ");
	}

	public ArrayList<HashMap<String, String>> getNoticesByDate(String date) {
		String sql = "select * from " + tableName + " where studentId= "	+ cfg.getStudentMgr().getStudentId();
		
		return fetchBySql(sql + " AND publishDate= "+DatabaseUtils.sqlEscapeString(String.valueOf(date))+" order by id desc ");
	}

	public ArrayList<HashMap<String, String>> getNoticesByStatus(String code) {
		String sql = "select * from " + tableName + " where studentId= "
				+ cfg.getStudentMgr().getStudentId();

		// Code "1" keeps notices that need a reply and have not reached status 6, and "2" keeps
		// status 6; any other code, such as the menu's "0", adds no filter.
		if (code.equals("1")) {
			sql += " AND needReply=1 AND n2sStatus!=6 ";
		} else if (code.equals("2")) {
			sql += " AND n2sStatus=6";
		}

		sql += " order by publishDate desc, id desc ";
		
		return fetchBySql(sql);
	}

	// get JsonArray from server and store and update public pref
	public int getNew() {

		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		int cnt = 0;

		List<NameValuePair> postValues = new ArrayList<NameValuePair>();
		postValues.add(new BasicNameValuePair("updated", "" + getUpdated()));
		String url = "notice/getNew4";
		String rst = httpClient.doPost(url, postValues);

		
		try {

			JSONObject o = new JSONObject(rst);
			JSONArray notice = new JSONArray(o.getString("notice"));
			cnt = notice.length();
			if (cnt > 0) {
				addNew(notice);
			}
			// As with messages, the response's own updated value becomes the watermark even when
			// no notices came back.
			setUpdated(o.getInt("updated"));

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		return cnt;
	}

	/**
	 * json must hold n2sStatus, n2sUpdated and noticeFieldAnswer; if any of them is missing, the
	 * exception is printed and the row stays unchanged, because the update runs only after all
	 * three are read.
	 */
	public void updateAnswer(String nid, String json) {

		Log.i(this.toString(), "update notice id=" + nid);

		JSONObject q;
		try {
			q = new JSONObject(json);

			ContentValues cv = new ContentValues();
			cv.put("n2sStatus", q.getString("n2sStatus"));
			cv.put("n2sUpdated", q.getString("n2sUpdated"));
			cv.put("noticeFieldAnswer", q.getString("noticeFieldAnswer"));

			db.update(tableName, cv, "id = ?", new String[] { nid });

		} catch (Exception e) {

			e.printStackTrace();
		}
	}

	/**
	 * Changes only n2sStatus; passing 6 makes the notice count as replied in fetchBySql and
	 * getNoticesByStatus.
	 */
	public void updateN2sStatus(String id, int n2sStatus) {

		ContentValues cv = new ContentValues();
		cv.put("n2sStatus", n2sStatus);
		db.update(tableName, cv, "id = ?", new String[] { id });
	}

}
