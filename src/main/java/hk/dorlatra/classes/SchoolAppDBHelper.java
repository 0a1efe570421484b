/*
 * Opens and versions the app's SQLite database and offers generic row helpers over it. The first
 * helper constructed opens a writable database into a static field, and every later instance and
 * subclass reuses that handle. insert and update copy the listed columns from a JSON object into a
 * row keyed by id. Both pass any "updated" value to setUpdated, which keeps a forward-only
 * timestamp in shared preferences under lastUpdateKey. onCreate builds the newest schema directly,
 * while onUpgrade walks an older database through each versioned step in order.
 */
package hk.dorlatra.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.HashMap;

import org.json.JSONObject;

public class SchoolAppDBHelper extends SQLiteOpenHelper {
	/**
	 * Raising this number makes SQLiteOpenHelper call onUpgrade with the stored version as
	 * oldVersion. The last step there covers oldVersion 14, so a new version needs a new step and
	 * the same change in onCreate.
	 */
	private static final int DATABASE_VERSION = 15;
	private static final String DATABASE_NAME = "schoolapp-student.db";
	/**
	 * Static, so the connection opened by the first helper is shared by all instances, including
	 * subclasses; the db parameters of onCreate and onUpgrade shadow it.
	 */
	protected static SQLiteDatabase db;

	//  last update on server
	protected String lastUpdateKey = "";
	/**
	 * Cached copy of the preference stored under lastUpdateKey; 0 also means not yet loaded, so
	 * getUpdated reads the preference again while it stays 0.
	 */
	protected int lastUpdate = 0;

	protected int page = 0;
	protected int rpp = 10;

	protected Config cfg;
	protected SharedPreferences settings;
	/**
	 * Shared editor; each write in this class is followed by commit, which saves synchronously.
	 */
	protected SharedPreferences.Editor editor;

	// initialize database helper
	public SchoolAppDBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		cfg = Config.getConfig();
		cfg.init(context);
		settings = cfg.getSettings();
		// editor must be set before the database is opened, because getWritableDatabase may run
		// onUpgrade and upgradeV1 clears the preferences through editor.
		editor = settings.edit();

		if (db == null) {
			db = this.getWritableDatabase();
		}

	}

	/**
	 * Logs every row of table as a map holding only the requested columns. A name missing from the
	 * result gives index -1 and is left out, so a wrong column name shortens the map instead of
	 * failing.
	 */
	public void dump(String table, String[] columns) {
		Log.i("schoolapp", table + " dump start");
		Cursor cursor = db.rawQuery("select * from " + table + " ", null);
		HashMap<String, String> itemMap;
		while (cursor.moveToNext()) {
			itemMap = new HashMap<String, String>();
			for (String col : columns) {
				int idx = cursor.getColumnIndex(col);
				if (idx >= 0) {
					itemMap.put(col, cursor.getString(idx));
				}
			}
			Log.i("schoolapp", itemMap.toString());
		}
		cursor.close();
	}

	// insert new record, without checking updated
	public boolean insert(String table, String[] columns, JSONObject object) {
		try {
			// object must carry "id" and every name in columns. A missing key makes getString
			// throw, which the catch below turns into false with no row written. Values go in as
			// strings, and SQLite's INTEGER affinity converts numeric text for those columns.
			if (!isExist(table, "id", object.getString("id"))) {
				ContentValues cv = new ContentValues();
				for (String col : columns) {
					cv.put(col, object.getString(col));
				}
				db.insert(table, null, cv);
				// The timestamp moves only on the new-row path; an existing id returns false
				// without touching it.
				if (object.has("updated")) {
					setUpdated(object.getInt("updated"));
				}
				Log.i(this.toString(), table + " addNew id=" + object.getString("id"));
			} else {
				Log.i(this.toString(), table + " addNew isExist id=" + object.getString("id"));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(), table + " addNew Exception found");
			Log.i(this.toString(), e.getMessage());
			return false;
		}
		return true;
	}

	// check the record is existing according to the given column value
	public boolean isExist(String table, String col, String str) {
		// table and col are joined into the SQL text, so they must be real table and column names;
		// only the value is bound. String.valueOf turns a null str into the text "null".
		String sql = "Select * from " + table + " where " + col + "= ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(str) });
		// Only zero versus non-zero matters. For example, two rows with the same id in subject,
		// which has no primary key, still give true.
		boolean blRet = (cursor.getCount() > 0);
		cursor.close();
		return blRet;
	}

	// check the record is existing according to the given column value
	public boolean isExistCompound(String table, String col, String str) {
		// Runs the same single-column query as isExist, so it matches on one column only.
		String sql = "Select * from " + table + " where " + col + "= ?";
		Cursor cursor = db.rawQuery(sql, new String[] { String.valueOf(str) });
		boolean blRet = (cursor.getCount() > 0);
		cursor.close();
		return blRet;
	}

	// database table builder
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Creates the newest schema in one go, with every column the upgrade steps add, so a fresh
		// install never runs onUpgrade. A column added in a new upgrade step must also be added
		// here.
		String sql[] = {
				"CREATE TABLE user ( id INTEGER PRIMARY KEY, name CHAR, areaCode CHAR, tel CHAR, password CHAR, updated INTEGER, status INTEGER  );",
                "CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER, photo CHAR, balance CHAR );",
				"CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR, modules CHAR );",
				"CREATE TABLE subject ( id INTEGER, studentId INTEGER, name CHAR, code CHAR  );",
				"CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR , groupName CHAR, m2sStatus INTEGER, sender CHAR );",
				"CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR, groupName CHAR, sender CHAR, attachments CHAR );",
				"CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, missing INTEGER, remark CHAR, marks CHAR, groupName CHAR );",
				"CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER );",
				"CREATE TABLE schedule ( id INTEGER PRIMARY KEY, schoolId INTEGER, type CHAR, title CHAR, sDate CHAR, eDate CHAR, created CHAR, updated INTEGER );",
				"CREATE TABLE schedule_day (  scheduleId INTEGER, sDate CHAR );",
				"CREATE TABLE homework_reply ( id INTEGER PRIMARY KEY, studentId INTEGER, publishDate CHAR, userId INTEGER, status INTEGER, updated INTEGER );",
				"CREATE TABLE group2student ( id INTEGER PRIMARY KEY, studentId INTEGER, groupName CHAR, groupId INTEGER );",
				"CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, outPic CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );"
		};

		// Statements run in array order; a failing one throws out of onCreate.
		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * Each step is gated on oldVersion alone, so every step after the stored version runs in
	 * ascending order. For example, oldVersion 9 fails the first eight tests and runs upgradeV9
	 * through upgradeV14, while oldVersion 14 runs only upgradeV14.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		Log.i("schoolapp", " DBHelper onUpgrade: oldVersion=" + oldVersion
				+ " newVersion=" + newVersion);

		if (oldVersion < 2)
			upgradeV1(db);
		if (oldVersion < 3)
			upgradeV2(db);
		if (oldVersion < 4)
			upgradeV3(db);
		if (oldVersion < 5)
			upgradeV4(db);
		if (oldVersion < 6)
			upgradeV5(db);
		if (oldVersion < 7)
			upgradeV6(db);
		if (oldVersion < 8)
			upgradeV7(db);
		if (oldVersion < 9)
			upgradeV8(db);
		if (oldVersion < 10)
			upgradeV9(db);
		if (oldVersion < 11)
			upgradeV10(db);
		if (oldVersion < 12)
			upgradeV11(db);
		if (oldVersion < 13)
			upgradeV12(db);
		if (oldVersion < 14)
			upgradeV13(db);
		if (oldVersion < 15)
			upgradeV14(db);
	}

	// recreate message, notice, homework and leave tables and clear stored settings
	private void upgradeV1(SQLiteDatabase db) {
		// Dropping and recreating loses these tables' rows. Columns missing here, such as
		// homework's missing or notice's attachmentUrl, come back through the later steps that run
		// afterwards in the same onUpgrade.
		String sql[] = {
				"DROP TABLE message ",
				"DROP TABLE notice  ",
				"DROP TABLE homework  ",
				"DROP TABLE leave ",

				"CREATE TABLE message ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, pushType INTEGER, refId INTEGER, updated INTEGER, publishDate CHAR )",
				"CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR )",
				"CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER )",
				"CREATE TABLE leave ( id CHAR PRIMARY KEY, studentId INTEGER, content CHAR, startDate CHAR, ampmStartDate CHAR, endDate CHAR, ampmEndDate CHAR, remark CHAR, created CHAR, leaveType INTEGER, status CHAR, sta INTEGER, updated INTEGER )" };

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}
		// Clearing all preferences also removes the value stored under lastUpdateKey, so
		// getUpdated starts again from 0 for the emptied tables.
		editor.clear();
		editor.commit();
	}

	/**
	 * ALTER TABLE ADD fails if the column already exists; onUpgrade runs this step only when
	 * oldVersion is below 3.
	 */
	private void upgradeV2(SQLiteDatabase db) {
		String sql = "ALTER TABLE homework ADD missing INTEGER;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

		sql = "ALTER TABLE homework ADD remark CHAR;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

		sql = "ALTER TABLE homework ADD marks CHAR;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);
	}

	private void upgradeV3(SQLiteDatabase db) {
		String sql = "ALTER TABLE school ADD modules CHAR;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

		sql = "ALTER TABLE user ADD status INTEGER;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

		sql = "ALTER TABLE notice ADD attachmentUrl CHAR;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

		sql = "ALTER TABLE homework ADD attachmentUrl CHAR;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

	}

	/**
	 * Fills modules, which upgradeV3 added as NULL, for existing school rows, because
	 * SchoolMgr.enabledModule searches this text. On an empty school table it changes nothing.
	 */
	private void upgradeV4(SQLiteDatabase db) {
		String sql = "UPDATE school set modules='leave,homework,notice,message';";
		db.execSQL(sql);
		Log.i(this.toString(), sql);
	}

	/**
	 * upgradeV3 added status without a default, so every existing user row is set to 1 here.
	 */
	private void upgradeV5(SQLiteDatabase db) {
		String sql = "UPDATE user set status=1;";
		db.execSQL(sql);
		Log.i(this.toString(), sql);

	}

	/**
	 * DEFAULT '' gives rows that already exist an empty group name instead of NULL.
	 */
	private void upgradeV6(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE message ADD groupName CHAR DEFAULT '' ",
				"ALTER TABLE notice ADD groupName CHAR DEFAULT '' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}
	}

	/**
	 * Existing messages take m2sStatus 0, and existing messages and notices take the sender
	 * 'Admin'.
	 */
	private void upgradeV7(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE message ADD m2sStatus INTEGER DEFAULT 0 ",
				"ALTER TABLE message ADD sender CHAR DEFAULT 'Admin' ",
				"ALTER TABLE notice ADD sender CHAR DEFAULT 'Admin' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * Existing schedule rows take the column's default value.
	 */
	private void upgradeV8(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE schedule ADD type CHAR DEFAULT '\u5047\u671f' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * The table is created without outPic; upgradeV10 adds it next, giving the same columns as
	 * onCreate.
	 */
	private void upgradeV9(SQLiteDatabase db) {
		String sql[] = {
				"CREATE TABLE attendance_report ( id INTEGER PRIMARY KEY, studentId INTEGER, payDate CHAR, leaveType INTEGER, inDate CHAR, inTime CHAR, inPic CHAR, outDate CHAR, outTime CHAR, exempt CHAR, remark CHAR, late INTEGER, early INTEGER, status INTEGER, updated INTEGER );" };

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * Existing students get the default photo file name, and existing reports get an empty outPic.
	 */
	private void upgradeV10(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE student ADD photo CHAR DEFAULT 'avatar-240x320.png' ",
				"ALTER TABLE attendance_report ADD outPic CHAR DEFAULT '' " };

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}
	}

	// no schema change in this version
	private void upgradeV11(SQLiteDatabase db) {

	}

	/**
	 * Existing homework rows get an empty group name, matching onCreate.
	 */
	private void upgradeV12(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE homework ADD groupName CHAR DEFAULT '' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * Existing notices get an empty attachments value instead of NULL.
	 */
	private void upgradeV13(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE notice ADD attachments CHAR DEFAULT '' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}

	/**
	 * Last step, which leaves the student table with the same balance column that onCreate
	 * creates.
	 */
	private void upgradeV14(SQLiteDatabase db) {
		String sql[] = {
				"ALTER TABLE student ADD balance CHAR DEFAULT '' "
		};

		for (int i = 0; i < sql.length; i++) {
			Log.i(this.toString(), sql[i]);
			db.execSQL(sql[i]);
		}

	}


	/**
	 * Returns 0 while lastUpdateKey is empty; otherwise it loads the stored string once and caches
	 * it. Because 0 doubles as not loaded, a stored "0" is reread on every call. A stored value
	 * that is not a whole number makes Integer.valueOf throw NumberFormatException.
	 */
	public int getUpdated() {
		if (lastUpdateKey.equals("")) {
			return 0;
		} else if (lastUpdate == 0) {
			lastUpdate = Integer.valueOf(settings.getString(lastUpdateKey, "0"));
		}
		return lastUpdate;
	}

	/**
	 * Only moves forward: with lastUpdate 1200, an n of 1100 is ignored. The comparison loads the
	 * stored value first through getUpdated.
	 */
	public void setUpdated(int n) {
		// With no key there is nowhere to store the value, so it is only logged and lastUpdate is
		// left as it was.
		if (lastUpdateKey.equals("")) {
			Log.d("schoolapp", "setUpdated lastUpdateKey is empty");
		} else if (n > getUpdated()) {
			lastUpdate = n;
			// Stored as a string, the form that getUpdated parses back.
			editor.putString(lastUpdateKey, "" + n);
			editor.commit();
			Log.i("schoolapp", "setUpdated lastUpdateKey=" +
					lastUpdateKey + "  update=" + n);

		}
	}

	/**
	 * Writes any string preference straight through the shared editor, independent of
	 * lastUpdateKey.
	 */
	public void setUserProfile(String k, String v){
		editor.putString(k, v);
		editor.commit();
		Log.i("schoolapp", "SchoolAppDBHelper setUserProfile k=" + k + " str=" + v);
	}

	/**
	 * Update for a schoolApp table
	 * 
	 * @param table
	 *            Table name
	 * @param columns
	 *            All the columns in this table
	 * @param object
	 *            new data
	 */
	public boolean update(String table, String[] columns, JSONObject object) {
		try {
			// Only existing ids are changed; an unknown id returns false instead of inserting, the
			// mirror of insert. A missing key throws and also yields false.
			if (isExist(table, "id", object.getString("id"))) {
				ContentValues cv = new ContentValues();
				for (String col : columns) {
					cv.put(col, object.getString(col));
				}
				// Every listed column is overwritten from the JSON, and columns not in the list
				// keep their stored values.
				db.update(table, cv, "id = ?",
						new String[] { object.getString("id") });
				if (object.has("updated")) {
					setUpdated(object.getInt("updated"));
				}
				Log.i(this.toString(), table + " update success id=" + object.getString("id"));

			} else {
				Log.i(this.toString(), table + " update id=" + object.getString("id"));
				return false;
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.i(this.toString(), table + " update Exception found");
			Log.i(this.toString(), e.getMessage());
			return false;
		}
		return true;
	}

}
