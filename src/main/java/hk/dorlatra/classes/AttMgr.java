/*
 * Keeps a local SQLite copy of one student's attendance records and syncs it from the web service.
 * getNew posts the last sync stamp and hands the returned records to addNew. addNew upserts each
 * row by id, downloads check-in and check-out photos, and advances the stamp. The read methods
 * return the current student's rows, optionally for one month, with extra display fields added.
 * getMessage counts a month's rows by status.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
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

public class AttMgr extends SchoolAppDBHelper {

	private ArrayList<HashMap<String, String>> messages;
	private HashMap<String, String> msg;

	// init
	private String tableName = "attendance_report";
	/**
	 * Columns shared by insert, update and read. addNew copies exactly these keys from each JSON
	 * record, and fetchBySql reads them all back.
	 */
	private String[] attr = { "id", "studentId",
							   "payDate", "leaveType", "inDate", "inTime", "inPic",
							   "outDate", "outTime", "outPic", "exempt", "remark",
							   "late", "early", "status", "updated" };

	/**
	 * Set while getNew runs, so a second call during that time returns 0 at once instead of
	 * posting again.
	 */
	private boolean getNewRunning = false; 

	public AttMgr(Context context) {
		super(context);

		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateAtt_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
			Log.i(toString(), "AttMgr new lastUpdateKey=" + lastUpdateKey + " lastUpdate=" + lastUpdate);
		}
	}

	public void addNew(JSONArray data) {

		JSONObject obj;

		// Each record has its own try block, so a malformed one is logged and skipped while the
		// rest still load.
		for (int i = 0; i < data.length(); i++) {
			try {
				
				obj = data.getJSONObject(i);
				
				Log.i(toString(), "AttMgr addNew jsonObj=" + obj);

				ContentValues values = new ContentValues();												

				for(String attrName : attr){			
					// getString throws on a missing key, so a record lacking any listed attribute
					// is never stored.
					values.put(attrName, obj.getString(attrName));
				}

				// Upserts by server id, so repeated syncs overwrite rows instead of duplicating
				// them.
				if (!isExist(tableName, "id", obj.getString("id"))) {
					// new
					db.insert(tableName, null, values);

				} else {
					//existing 
					db.update(tableName,
							  values,
							  "id = ?",
							  new String[] { obj.getString("id") });
					
					Log.i("schoolapp", "AttMgr update id="+obj.getString("id"));
				}
				
				// A photo is fetched only when both its name and URL are non-empty and the student
				// id and name are single path segments. The folder and name passed match the path
				// fetchBySql builds under cfg.appDir.
				if(!obj.getString("inPic").equals("") && !obj.getString("inPicUrl").equals("")
						&& isPathSegment(obj.getString("studentId")) && isPathSegment(obj.getString("inPic"))){
					String folder = "attendance/"+obj.getString("studentId");				
					Config.downloadAtt(obj.getString("inPicUrl"), folder, obj.getString("inPic"));				
				}
				
				if(!obj.getString("outPic").equals("") && !obj.getString("outPicUrl").equals("")
						&& isPathSegment(obj.getString("studentId")) && isPathSegment(obj.getString("outPic"))){
					String folder = "attendance/"+obj.getString("studentId");					
					Config.downloadAtt(obj.getString("outPicUrl"), folder, obj.getString("outPic"));				
				}
				
				Log.i(toString(), "AttMgr addNew id="+obj.getString("id")+" studentId="+obj.getString("studentId")
						+" inPicUrl="+obj.getString("inPicUrl")+" outPicUrl="+obj.getString("outPicUrl"));
				
				setUpdated(obj.getInt("updated"));

			} catch (Exception e) {
				e.printStackTrace();
				Log.i(toString(), e.getMessage() + " , AttMgr addNew Exception found");
			}
		}

	}

	/**
	 * For example, x.jpg passes, while a/x.jpg fails because File.getName returns x.jpg, which
	 * differs from the input.
	 */
	private static boolean isPathSegment(String name) {
		return name != null && !name.equals(".") && !name.equals("..")
				&& new File(name).getName().equals(name);
	}

	/**
	 * Deletes rows of every student whose updated value is below the given stamp.
	 */
	public void deleteOld(long updated) {
		String sql = "delete from " + tableName + " where updated < '" + updated + "'";
		db.execSQL(sql);
	}

	public void dump() {
		super.dump(tableName, attr);
	}

	/**
	 * The query must select every attr column, because getColumnIndex gives -1 for a missing one
	 * and the read then fails.
	 */
	public ArrayList<HashMap<String, String>> fetchBySql(String sql) {

		messages = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		HashMap<String, String> map;
		
		while (cursor.moveToNext()) {			
			map = new HashMap<String, String>();
			for(String attrName : attr){			
				map.put(attrName, cursor.getString(cursor.getColumnIndex(attrName)));
			}		
			
			// A date of 0000-00-00 means no check-in, so the title is empty and no photo path is
			// set.
			if (cursor.getString(cursor.getColumnIndex("inDate")).equals("0000-00-00")) {
				map.put("inTitle", ""); //(none)				
			} else {
				String inTime = cursor.getString(cursor.getColumnIndex("inTime"));	
				// Keeps hours and minutes, so 08:15:30 becomes 08:15. Shorter values give an empty
				// title.
				if(inTime.length() >= 5){
					map.put("inTitle", inTime.substring(0,5));
				}else{
					map.put("inTitle", "");
				}
				if (cursor.getString(cursor.getColumnIndex("inPic")).equals("") || cursor.getString(cursor.getColumnIndex("inPic")).equals("null") ) {
					map.put("inPicPath", cfg.getStudentMgr().getStudentPhoto());   
				}else{
					map.put("inPicPath", cfg.appDir + "attendance/"+cursor.getString(cursor.getColumnIndex("studentId"))+"/" + cursor.getString(cursor.getColumnIndex("inPic")));
					
				}
				
			}
			
			if (cursor.getString(cursor.getColumnIndex("outDate")).equals("0000-00-00") ) {
				map.put("outTitle", ""); //(none)
			} else {
				// An empty or null check-out time sets no outTitle key at all, while check-in
				// stores an empty string.
				if (cursor.getString(cursor.getColumnIndex("outTime")).equals("") || cursor.getString(cursor.getColumnIndex("outTime")).equals("null") ) {
					
				}else if (cursor.getString(cursor.getColumnIndex("outTime")).length() >= 5) {
					map.put("outTitle", cursor.getString(cursor.getColumnIndex("outTime")).substring(0,5));
				}
					
				if (cursor.getString(cursor.getColumnIndex("outPic")).equals("") || cursor.getString(cursor.getColumnIndex("outPic")).equals("null")) {				
					map.put("outPicPath", cfg.getStudentMgr().getStudentPhoto());			
				} else {
					map.put("outPicPath", cfg.appDir + "attendance/"+cursor.getString(cursor.getColumnIndex("studentId"))+"/" + cursor.getString(cursor.getColumnIndex("outPic")));					
				}				
			}
			
			// Only late equal to 1 gets the bracketed Late label. The early flag gets no display
			// field.
			if (cursor.getString(cursor.getColumnIndex("late")).equals("1") ) {				
				map.put("inLate", "("+cfg.getStr(R.string.Late)+")");
			}else{
				map.put("inLate", ""); 
			}
			
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("payDate")));
			
			messages.add(map);
		}

		cursor.close();
		Log.i(toString(), "fetchBySql messages=" + messages.toString());

		return messages;

	}

	/**
	 * Counts the month's rows as follows: status 1 is present, 0 or 2 is absent, 3 is pleave, 4 is
	 * sleave, plus the late and early flags. Month 3 is padded to 03, so the LIKE prefix matches
	 * every payDate in that month. With no matching rows, total is 0 and the sums are null.
	 */
	public HashMap<String, String> getMessage(int year, int month) {

		HashMap<String, String> message = new HashMap<String, String>();	
		String[] attrs = {"total", "present", "absent", "pleave", "sleave", "late","early"};
		String date = String.format("%d-%02d-",year,month);	
		boolean isNone = true;
		
		String sql = "SELECT count(*) as total,"
				+ " sum(CASE WHEN ar.status=1 THEN 1 ELSE 0 END) as present,"
				+ " sum(CASE WHEN ar.status=0 OR ar.status=2 THEN 1 ELSE 0 END) as absent,"
				+ " sum(CASE WHEN ar.status=3 THEN 1 ELSE 0 END) as pleave,"
				+ " sum(CASE WHEN ar.status=4 THEN 1 ELSE 0 END) as sleave,"
				+ " sum(CASE WHEN ar.late=1 THEN 1 ELSE 0 END) as late,"
				+ " sum(CASE WHEN ar.early=1 THEN 1 ELSE 0 END) as early"
				+ " FROM attendance_report ar WHERE studentId="+cfg.getStudentMgr().getStudentId()			  
			    + " and payDate like '"+ date + "%'  ";
		
		messages = new ArrayList<HashMap<String, String>>();
		Cursor cursor = db.rawQuery(sql, null);
		
		if (cursor.moveToNext()) {	
			isNone = false;
			for(String attrName : attrs){			
				message.put(attrName, cursor.getString(cursor.getColumnIndex(attrName)));
			}
		}	
		cursor.close();
		
		if(isNone){
			return null;
		}else{
			return message;
		}
	}

	public ArrayList<HashMap<String, String>> getMessages() {		
		return this.fetchBySql("select * from " + tableName + " where studentId=" + cfg.getStudentMgr().getStudentId() + " order by payDate desc ");
	}
	
	public ArrayList<HashMap<String, String>> getMessages(int year, int month) {
		String date = String.format("%d-%02d-",year,month);
		return this.fetchBySql("select * from " + tableName + " where studentId=" + cfg.getStudentMgr().getStudentId()
			   	  + " and payDate like '"+ date + "%' order by payDate desc ");
	}
	

	/**
	 * Returns how many records the server sent. It returns 0 if a fetch is already running or the
	 * response is not valid JSON.
	 */
	public int getNew() {
		
		if (getNewRunning) {
			Log.i("schoolapp", " att getNew Running ");
			return 0;
		}
		getNewRunning = true;
		
		AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
		String url = "attendance/getNew";		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("updated", getUpdated() + ""));
		
		int cnt = 0;
		String rs = httpClient.doPost(url, params);

		try {

			JSONObject object = new JSONObject(rs);
			// The field is read as a string and parsed again, so it may arrive either as an array
			// or as text holding one.
			JSONArray attendance = new JSONArray(object.getString("attendance"));
			cnt = attendance.length();

			if (cnt > 0) {
				Log.i("schoolapp", url + " cnt= " + cnt);
				addNew(attendance);
			}

			// The server's stamp is stored even when no records came back, so the next call asks
			// only for newer changes.
			this.setUpdated(object.getInt("updated"));

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		
		// Parse errors are caught above, so this line also runs after a failed response and clears
		// the guard.
		getNewRunning =false;
		return cnt;
	}
}
