/*
 * Holds the signed-in user's students and their subjects and groups. setProfile replaces them from
 * the login answer and then chooses the current student; setDefaultStudent marks one row current
 * and load reads it into mapStudent, which the getters answer from, and passes its school to
 * SchoolMgr. fetchBySql gives each row a local photo path and a status text that names the current
 * student.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The signed-in user's students in table "student", with their subjects and groups; the row with
 * isCurrent=1 is the student every screen shows, and its school is the one SchoolMgr selects.
 */
public class StudentMgr extends SchoolAppDBHelper {
	private String tableName = "student";
	private String[] attr = { "id", "studentName", "schoolId", "userId", "groupName", "classNo",
			"updated", "photo", "balance" };
	private String photoFolder = "student";
	private HashMap<String, String> mapStudent;

	public StudentMgr(Context c) {
		super(c);
		// The current student is read at construction, so the getters are valid from the start.
		load();
	}

	// read the current student and select its school
	private void load() {
		ArrayList<HashMap<String, String>> a = fetchBySql(" where st.isCurrent=1", null);
		// With no current row mapStudent is empty, the getters return null and no school is
		// selected.
		mapStudent = (a.size() > 0) ? a.get(0) : new HashMap<String, String>();
		if (mapStudent.get("schoolId") != null) {
			cfg.getSchoolMgr().init(mapStudent.get("schoolId"));
		}
		Log.i("schoolapp", "StudentMgr current=" + mapStudent);
	}

	// photo becomes the path of the local copy that Config.download keeps
	private ArrayList<HashMap<String, String>> fetchBySql(String where, String[] args) {
		ArrayList<HashMap<String, String>> rows = new ArrayList<HashMap<String, String>>();
		// The where text is appended as given, so it must start with " where"; args may be null
		// when it has no placeholders.
		Cursor cursor = db.rawQuery("select st.*, sc.name as schoolName from " + tableName
				+ " st left join school sc on sc.id=st.schoolId" + where + " order by st.id", args);
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			for (String col : attr) {
				row.put(col, cursor.getString(cursor.getColumnIndex(col)));
			}
			// Only the last path segment is kept: "a/b/abc.jpg" becomes appDir +
			// "student/abc.jpg". A null photo becomes "null", giving a path ending in "null".
			String[] tmp = String.valueOf(row.get("photo")).split("/");
			row.put("photo", Config.appDir + photoFolder + "/" + tmp[tmp.length - 1]);
			row.put("schoolName", cursor.getString(cursor.getColumnIndex("schoolName")));
			if ("1".equals(cursor.getString(cursor.getColumnIndex("isCurrent")))) {
				row.put("status", cfg.getStr(R.string.defaultStudent));
			} else {
				row.put("status", "");
			}
			rows.add(row);
		}
		cursor.close();
		return rows;
	}

	// store the login's students in place of earlier ones; the current one stays current if still
	// listed, else the first becomes current
	public void setProfile(String s) {
		// Read before the tables are cleared, since after that the old current row is gone.
		String currentId = getStudentId();
		try {
			JSONArray ja = new JSONArray(s);
			// All students, subjects and groups are removed before inserting, so none of the
			// earlier data survives a new login.
			db.delete(tableName, null, null);
			db.delete("subject", null, null);
			db.delete("group2student", null, null);
			for (int i = 0; i < ja.length(); i++) {
				JSONObject b = ja.getJSONObject(i);
				insert(tableName, attr, b);
				JSONArray subjects = b.getJSONArray("subject");
				for (int j = 0; j < subjects.length(); j++) {
					JSONObject sj = subjects.getJSONObject(j);
					ContentValues cv = new ContentValues();
					cv.put("id", sj.getString("id"));
					cv.put("studentId", b.getString("id"));
					cv.put("name", sj.getString("name"));
					cv.put("code", sj.getString("code"));
					db.insert("subject", null, cv);
				}
				JSONArray groups = b.getJSONArray("group2student");
				for (int j = 0; j < groups.length(); j++) {
					JSONObject g = groups.getJSONObject(j);
					ContentValues cv = new ContentValues();
					cv.put("id", g.getString("id"));
					cv.put("studentId", b.getString("id"));
					cv.put("groupName", g.getString("groupName"));
					cv.put("groupId", g.getString("groupId"));
					db.insert("group2student", null, cv);
				}
				cfg.getSchoolMgr().addNew(b.getJSONObject("school"));
				if (!b.getString("photo").equals("")) {
					// Photos are only fetched when the url is non-empty; the stored photo field
					// keeps the url and fetchBySql turns it into the local path.
					Config.download(b.getString("photo"), photoFolder);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + " StudentMgr setProfile Exception found");
		}
		// The selection runs even after a failure, over whatever rows were stored before it.
		ArrayList<HashMap<String, String>> a = getStudents();
		if (a.size() > 0) {
			HashMap<String, String> current = a.get(0);
			for (HashMap<String, String> st : a) {
				// With currentId null no row matches, so the first student becomes current.
				if (st.get("id").equals(currentId)) {
					current = st;
				}
			}
			setDefaultStudent(current);
		} else {
			// No students: load leaves mapStudent empty.
			load();
		}
	}

	public void setDefaultStudent(HashMap<String, String> map) {
		ContentValues cv = new ContentValues();
		cv.put("isCurrent", 0);
		// Clearing every row first leaves exactly one row with isCurrent=1 when the id exists, or
		// none when it does not.
		db.update(tableName, cv, null, null);
		// The same ContentValues is reused; this put replaces the 0 with 1.
		cv.put("isCurrent", 1);
		db.update(tableName, cv, "id = ?", new String[] { map.get("id") });
		// Reloads mapStudent and selects the new student's school, so the getters answer for the
		// new student at once.
		load();
	}

	public ArrayList<HashMap<String, String>> getStudents() {
		return fetchBySql("", null);
	}

	public ArrayList<HashMap<String, String>> getSubjects() {
		ArrayList<HashMap<String, String>> subjects = new ArrayList<HashMap<String, String>>();
		// With no current student the query binds "null" and returns an empty list.
		Cursor cursor = db.rawQuery("select id, name, code from subject where studentId=? order by id",
				new String[] { String.valueOf(getStudentId()) });
		while (cursor.moveToNext()) {
			HashMap<String, String> row = new HashMap<String, String>();
			row.put("id", cursor.getString(0));
			row.put("name", cursor.getString(1));
			row.put("code", cursor.getString(2));
			subjects.add(row);
		}
		cursor.close();
		return subjects;
	}

	public String getId() {
		return mapStudent.get("id");
	}

	public String getStudentId() {
		return mapStudent.get("id");
	}

	public String getStudentName() {
		return mapStudent.get("studentName");
	}

	public String getStudentPhoto() {
		return mapStudent.get("photo");
	}
}
