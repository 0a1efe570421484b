package hk.dorlatra.classes;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The signed-in user, kept as the only row of table "user"; no row means nobody is signed in.
 */
public class UserMgr extends SchoolAppDBHelper {
	private String tableName = "user";
	private String[] attr = { "id", "name", "areaCode", "tel", "updated", "status" };
	private HashMap<String, String> mapUser;

	public UserMgr(Context c) {
		super(c);
		load();
	}

	private void load() {
		mapUser = new HashMap<String, String>();
		Cursor cursor = db.rawQuery("select * from " + tableName + " limit 1", null);
		while (cursor.moveToNext()) {
			for (String col : attr) {
				mapUser.put(col, cursor.getString(cursor.getColumnIndex(col)));
			}
		}
		cursor.close();
		Log.i("schoolapp", "UserMgr user=" + mapUser);
	}

	// store the user object of the login answer in place of any earlier user
	public void setProfile(String s) {
		try {
			JSONObject o = new JSONObject(s);
			db.delete(tableName, null, null);
			insert(tableName, attr, o);
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("schoolapp", e.getMessage() + " UserMgr setProfile Exception found");
		}
		load();
	}

	public void logout() {
		db.delete(tableName, null, null);
		load();
	}

	public String getId() {
		return mapUser.get("id");
	}

	public String getUserId() {
		return mapUser.get("id");
	}

	public String getTel() {
		return mapUser.get("tel");
	}

	public int getStatus() {
		return (mapUser.get("status") == null) ? 0 : Integer.valueOf(mapUser.get("status"));
	}
}
