package hk.dorlatra.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import hk.dorlatra.AppTest;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * SchoolAppDBHelper's rules: the forward-only watermark and the upgrade of an old database; and how
 * the managers store what they fetch.
 */
public class DBHelperTest extends AppTest {
	/**
	 * The application context gives the files directory and the database path, and builds fresh
	 * managers that must read stored state rather than memory.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void theWatermarkIsPostedStoredAndOnlyMovesForward() {
		signIn();
		MsgMgr msg = cfg.getMsgMgr();
		// The first fetch after sign-in reports the seed's five messages; the second fetch reports
		// none, because the watermark it posts now covers them.
		assertEquals(5, msg.getNew());
		int mark = msg.getUpdated();
		assertTrue(mark > 0);
		assertEquals(0, msg.getNew());
		// A lower value is ignored, and the new MsgMgr shows the kept mark was persisted.
		msg.setUpdated(mark - 100);
		assertEquals(mark, msg.getUpdated());
		assertEquals(mark, new MsgMgr(ctx).getUpdated());
	}

	@Test
	public void aFetchedRowLackingAKeyIsSkippedAndTheRestOfItsBatchStored() throws Exception {
		signIn();
		MsgMgr msg = cfg.getMsgMgr();
		NtcMgr ntc = cfg.getNtcMgr();
		msg.getNew();
		ntc.getNew();
		List<? extends Map<String, String>> msgs = msg.getMessages(), ntcs = ntc.getNotices();
		// Emptying both tables leaves addNew's output as the only rows, so index 0 must be the
		// second JSON row once the first is rejected.
		SchoolAppDBHelper.db.delete("message", null, null);
		SchoolAppDBHelper.db.delete("notice", null, null);
		JSONObject noContent = new JSONObject(msgs.get(0));
		noContent.remove("content");
		msg.addNew(new JSONArray().put(noContent).put(new JSONObject(msgs.get(1))));
		assertEquals(msgs.get(1).get("id"), msg.getMessages().get(0).get("id"));
		noContent = new JSONObject(ntcs.get(0));
		noContent.remove("content");
		ntc.addNew(new JSONArray().put(noContent).put(new JSONObject(ntcs.get(1))));
		assertEquals(ntcs.get(1).get("id"), ntc.getNotices().get(0).get("id"));
	}

	@Test
	public void aSchoolSentAgainIsComparedWithItsOwnStoredRow() throws Exception {
		signIn();
		// The stored school gets updated=100; the incoming row carries 500, so the comparison with
		// that row lets the newer name be written.
		SchoolAppDBHelper.db.execSQL("update school set updated=100 where id=2");
		cfg.getSchoolMgr().addNew(new JSONObject("{id:2,name:'Seaside College',enName:'',areaCode:'',tel:'',link:'',address:'',"
				+ "attachmentPath:'school/2',schoolPic:'',calendar:'',schoolCalendar:'',updated:500,homeworkSignature:0,modules:''}"));
		assertEquals("Seaside College", DatabaseUtils.stringForQuery(SchoolAppDBHelper.db, "select name from school where id=2", null));
	}

	@Test
	public void aFailedDownloadLeavesNoFileBehind() {
		File f = new File(ctx.getFilesDir(), "calendar-1.txt");
		// No seeded file matches this path, so the server answers 404 and the runnable must remove
		// what it created.
		new Config.DownloadRunnable(server.baseUrl() + "files/none/calendar-1.txt", f).run();
		assertFalse(f.exists());
	}

	@Test
	public void aVersion9DatabaseGetsTheLaterTablesAndColumns() {
		File file = ctx.getDatabasePath("schoolapp-student.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		// These statements build the version 9 schema by hand, with one current student, to
		// exercise every later upgrade step.
		old.execSQL("CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER )");
		old.execSQL("CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR, modules CHAR )");
		old.execSQL("CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR, groupName CHAR, sender CHAR )");
		old.execSQL("CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, missing INTEGER, remark CHAR, marks CHAR )");
		old.execSQL("INSERT INTO student (id, studentName, schoolId, userId, isCurrent) VALUES (1001, 'Chan Siu Ming', 1, 1, 1)");
		old.setVersion(9);
		old.close();

		// Opening the first manager opens the helper, which runs the upgrade.
		StudentMgr students = new StudentMgr(ctx);
		assertEquals("1001", students.getStudentId());
		SQLiteDatabase db = SchoolAppDBHelper.db;
		assertEquals(15, db.getVersion());
		Cursor c = db.rawQuery("select photo, balance from student", null);
		c.moveToFirst();
		// Upgrading adds columns, and the existing row takes their defaults.
		assertEquals("avatar-240x320.png", c.getString(0));
		assertEquals("", c.getString(1));
		c.close();
		// These queries fail if a column or table the upgrade should add is missing, so closing
		// the cursor is enough.
		db.rawQuery("select outPic from attendance_report", null).close();
		db.rawQuery("select groupName from homework", null).close();
		db.rawQuery("select attachments from notice", null).close();
	}
}
