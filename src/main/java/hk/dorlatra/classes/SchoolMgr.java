/*
 * Loads school rows from the local database and answers questions about the current school, on top
 * of the generic helper. The constructor reads every school row into a list and leaves mapSchool
 * pointing at the last row read; init replaces mapSchool with the row for one id. addNew inserts a
 * server record, or overwrites the stored row when the record's updated value is newer and then
 * reloads mapSchool. It then starts downloads for the picture and calendar files. Most getters
 * read mapSchool, so a school row must be loaded first.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONObject;

public class SchoolMgr extends SchoolAppDBHelper {
	private ArrayList<HashMap<String, String>> schools = new ArrayList<HashMap<String, String>>();
	private HashMap<String, String> mapSchool;
	private String tableName = "school";
	/**
	 * Columns copied between JSON, rows and maps; the table's sjt column is not listed, so this
	 * class never reads or writes it.
	 */
	private String attr[] = { "id", "name", "enName", "areaCode", "tel", "link",
			"address", "attachmentPath", "schoolPic", "calendar",
			"schoolCalendar", "updated", "homeworkSignature", "modules" };
	private String schoolId;

	public SchoolMgr(Context context) {
		super(context);

		// If the table is empty the constructor returns early, and mapSchool stays null until init
		// runs.
		Cursor cursor = db.rawQuery("select * from school", null);

		if (cursor.getCount() == 0) {
			Log.i("schoolapp", "school not found, return ...");
			cursor.close();
			return;
		}

		HashMap<String, String> itemMap;

		while (cursor.moveToNext()) {
			itemMap = new HashMap<String, String>();
			for (String col : attr) {
				itemMap.put(col, cursor.getString(cursor.getColumnIndex(col)));
			}

			// Overwritten on each row, so with several schools mapSchool ends as the last row the
			// cursor returns.
			mapSchool = itemMap;
			schools.add(itemMap);
		}

		cursor.close();

		Log.i("schoolapp", "schools=" + schools);
	}

	/**
	 * When no row has this id, mapSchool becomes an empty map and getters reading its keys get
	 * null.
	 */
	protected void init(String id) {
		Log.i("schoolapp", "SchoolMgr init");
		schoolId = id;
		mapSchool = new HashMap<String, String>();

		Cursor cursor = db.rawQuery("select * from school where id=?",
				new String[] { id });

		while (cursor.moveToNext()) {
			for (String col : attr) {
				mapSchool.put(col, cursor.getString(cursor.getColumnIndex(col)));
			}
		}

		cursor.close();
		Log.i("schoolapp", "mapSchool: " + mapSchool.toString());
	}

	public void addNew(JSONObject jsonObj) {
		Log.i(this.toString(), "addSchool jsonObj=" + jsonObj);
		try {

			// New ids are inserted directly, without setUpdated. Known ids are overwritten only
			// when the incoming updated beats the stored row: stored 1200 and incoming 1300 update
			// and reload, while 1200 again changes nothing.
			if (!isExist(tableName, "id", jsonObj.getString("id"))) {
				ContentValues cv = new ContentValues();
				for (String col : attr) {
					cv.put(col, jsonObj.getString(col));
				}
				db.insert(tableName, null, cv);
			} else {
				Log.i(this.toString(),
						"schoolMgr addNew isExist id=" + jsonObj.getString("id"));
				// check the latest information, against this school's stored row
				if (jsonObj.getInt("updated") > DatabaseUtils.longForQuery(db, "select updated from school where id=?",
						new String[] { jsonObj.getString("id") })) {
					Log.i("schoolapp",
							"mapSchool existing updated=" + mapSchool.get("updated")
									+ " new=" + jsonObj.getInt("updated") + " going to update");
					update(jsonObj);
					// reload mapSchool
					init(jsonObj.getString("id"));
				}
			}

			// The downloads run on both paths, even when the row was unchanged; an empty link is
			// skipped.
			if (!jsonObj.getString("schoolPic").equals("")) {
				Config.download(jsonObj.getString("schoolPic"),
						jsonObj.getString("attachmentPath"));
			}
			if (!jsonObj.getString("schoolCalendar").equals("")) {
				Config.download(jsonObj.getString("schoolCalendar"),
						jsonObj.getString("attachmentPath"));
			}

		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage()
					+ "  Exception on addSchool");
		}
	}

	/**
	 * Today is formatted and parsed back to drop the time of day, so the result is false from the
	 * endDate day onward. blRet starts true, so any exception, such as a missing or unparsable
	 * value, leaves the answer true.
	 */
	public boolean checkSubscription() {
		SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
		String curDate = simpleDateFormat.format(Calendar.getInstance()
				.getTime());

		// check whether the subscription has been expired
		boolean blRet = true;
		try {

			JSONObject jsonObj = new JSONObject(mapSchool.get("subscription"));
			Date expireDate = simpleDateFormat.parse(jsonObj
					.getString("endDate"));
			Date currDate = simpleDateFormat.parse(curDate);
			if (!currDate.before(expireDate)) {

				blRet = false;
				Log.i("schoolapp", "subscription expired id="
						+ jsonObj.getString("id") + " endDate="
						+ expireDate);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return blRet;
	}

	public HashMap<String, String> getSchool() {
		return mapSchool;
	}

	/**
	 * Searches only the list loaded by the constructor, so rows added later by addNew are not in
	 * it. Returns null if no id matches.
	 */
	public HashMap<String, String> getSchoolById(String id) {
		for (int i = 0; i < schools.size(); i++) {
			HashMap<String, String> schoolItem = schools.get(i);
			if (schoolItem.get("id").equals(id)) {
				return schoolItem;
			}
		}
		return null;
	}

	public String getSchoolId() {
		return schoolId;
	}

	/**
	 * Builds appDir + attachmentPath + "/" + calendar, and gives an empty string when calendar is
	 * empty.
	 */
	public String getCalendarPath() {
		return (!mapSchool.get("calendar").equals("")) ? (Config.appDir + mapSchool
				.get("attachmentPath") + "/" + mapSchool.get("calendar"))
				: "";
	}

	/**
	 * Returns the same five names for every school, as a new modifiable list on each call.
	 */
	public ArrayList getModules() {
		String[] modules = "message,notice,homework,attendance,leave".split(",");
		return new ArrayList(Arrays.asList(modules));

	}

	/**
	 * indexOf is a substring search on the comma-separated text, so "home", for example, also
	 * matches within "leave,homework,notice,message".
	 */
	public boolean enabledModule(String str){
		return mapSchool.get("modules").indexOf(str) >= 0;
	}

	public String getPicPath() {
		// schoolPic is the picture's link: Config.download keeps it under its last path segment.
		return (!mapSchool.get("schoolPic").equals("")) ? (Config.appDir + mapSchool
				.get("attachmentPath") + "/" + new File(mapSchool.get("schoolPic")).getName()) : "";
	}

	/**
	 * Goes through the generic update, which also advances the stored server timestamp when the
	 * JSON has "updated".
	 */
	public void update(JSONObject jsonObj) {
		super.update(tableName, attr, jsonObj);
	}

}
