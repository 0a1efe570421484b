/*
 * Syncs a school's calendar from a server into two local tables, schedule and schedule_day, and
 * reads one month of it back for display. getNew posts the last update time and the school id.
 * When the reply is a non-empty JSON array, clearRecord first deletes every schedule of the
 * current school with its day rows. addNew then writes each entry and rebuilds its day rows.
 * getCalendars joins the two tables and returns one row per day that matches a date prefix.
 */
package hk.dorlatra.classes;

import android.annotation.SuppressLint;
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

public class CalMgr extends SchoolAppDBHelper {
	private String tableName = "schedule";
	/**
	 * Column names handed to the helper's insert, update and dump, so they must match the schedule
	 * table.
	 */
	private String[] attr = { "id", "type", "title", "schoolId", "sDate", "eDate", "created", "updated" }; 
	private String[] attrDays = { "scheduleId", "sDate" }; 
	/**
	 * Each getCalendars call replaces this with a new list, so a list returned earlier is never
	 * filled further.
	 */
	private ArrayList<HashMap<String, String>> calendars;
	
	public CalMgr(Context c) {
		super(c);		
		Log.i(this.toString(), "CalMgr dump start");
		Log.i(this.toString(), "CalMgr init");
		// Initialize last update time for the current student
		if (cfg.getStudentMgr().getStudentId() != null) {
			lastUpdateKey = "lastUpdateCal_" + cfg.getStudentMgr().getStudentId();
			lastUpdate = getUpdated();
		}
	}

	public int getNew() {
		AppHttpClient appHttpClient = AppHttpClient.getThreadSafeClient();

		List<NameValuePair> nvp = new ArrayList<NameValuePair>();
		// The stored update time is sent as text, built by concatenation with an empty string.
		nvp.add(new BasicNameValuePair("updated", getUpdated() + ""));
		nvp.add(new BasicNameValuePair("schoolId", cfg.getSchoolMgr().getSchoolId()));

		String response = appHttpClient.doPost("calendar/getNew4", nvp);

		int cnt = 0;
		// If the reply does not parse as a JSON array, the constructor throws, cnt stays 0 and the
		// local tables are left untouched.
		try {
			JSONArray result = new JSONArray(response);
			cnt = result.length();
			// Only a non-empty reply clears data, so an empty array keeps the current calendar;
			// otherwise the school's whole calendar is replaced and entries absent from the reply
			// are gone.
			if (cnt > 0) {
				Log.i("schoolapp", "calendar/getNew4 cnt= " + cnt);
				clearRecord();
				addNew(result);
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + "  Exception found");
		}
		return cnt;
	}
	
	
	@SuppressLint("NewApi")
	public void addNew(JSONArray result) {
		for (int i = 0; i < result.length(); i++) {
			try {
				JSONObject jo = result.getJSONObject(i);
				// When insert reports failure, the same fields are written with update instead.
				if (!insert(tableName, attr, jo)) {
					update(tableName, attr, jo);
				}
				
				// Old day rows for this id are removed first, so a re-sent entry does not pile up
				// duplicate days.
				db.execSQL("delete from schedule_day where scheduleId=? ",
						new String[] { (String) jo.get("id") });

				// The casts need "id", "sDate" and "days" to be JSON strings and an array; any
				// exception ends this record alone.
				JSONArray dayArray = (JSONArray) jo.get("days");
				for (int j=0; j < dayArray.length(); j++) {
					JSONObject dayObj = dayArray.getJSONObject(j);
					db.execSQL(
						"insert into schedule_day (scheduleId, sDate) values (?, ?) ", 
						new String[] {
							(String) jo.get("id"),
							(String) dayObj.get("sDate")
						}
					);	
				}
			} catch (Exception e) {
				// A failing record is logged and the loop moves on to the next one.
				e.printStackTrace();
				Log.i(this.toString(), "CalMgr addNew Exception found");
				Log.i(this.toString(), e.getMessage());
				e.printStackTrace();
			}
		}
	}
	
	public void clearRecord() {
		// Only the id of each row is used: for every schedule of the current school its day rows
		// are deleted, then the schedule row itself.
		String sql = "select s.id, s.title from "+tableName+" s where schoolId=? ";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(cfg.getSchoolMgr().getSchoolId()) });
		while (cursor.moveToNext()) {
			String sql1 = "delete from  schedule_day where scheduleId=? ";
			db.execSQL(sql1, new Object[] { cursor.getString(cursor.getColumnIndex("id")) });

			String sql2 = "delete from  schedule where id=? ";
			db.execSQL(sql2, new Object[] { cursor.getString(cursor.getColumnIndex("id")) });
		}
		cursor.close();
	}
	
	public void dump() {
		super.dump(tableName, attr);
	}
	
	public ArrayList<HashMap<String, String>> getCalendars(String yearAndMonthStr) {
		calendars = new ArrayList<HashMap<String, String>>();
		
		// LIKE with a trailing % matches every day row whose sDate starts with the given prefix,
		// sorted by that date.
		Cursor cursor = db.rawQuery(
			"select s.type, s.title, sd.sDate from " +
			tableName + " s JOIN schedule_day sd ON sd.scheduleId = s.id " +
			"where schoolId=? and sd.sDate like ? order by  sd.sDate ",	new String[] { 
				cfg.getSchoolMgr().getSchoolId(), yearAndMonthStr + "%" 
			}
		);
		HashMap<String, String> map;
		while (cursor.moveToNext()) {
			map = new HashMap<String, String>();
			// The drawable's resource id is stored as text, so every row carries the same icon.
			map.put("icon", String.valueOf(R.drawable.calendar_entry));
			// A non-empty type is put before the title, so type "Holiday" and title "Sports Day"
			// give "Holiday: Sports Day"; an empty type leaves the title alone.
			if (!cursor.getString(cursor.getColumnIndex("type")).equals("")) {				
				map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("type")) + ": " + 
						cursor.getString(cursor.getColumnIndex("title")));
			} else {
				map.put("ItemTitle", cursor.getString(cursor.getColumnIndex("title")));
			}
			map.put("ItemDate", cursor.getString(cursor.getColumnIndex("sDate")));
			calendars.add(map);
		}
		cursor.close();
		return calendars;

	}

}
