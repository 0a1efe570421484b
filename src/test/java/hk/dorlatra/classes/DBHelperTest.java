package hk.dorlatra.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import hk.dorlatra.AppTest;

import java.io.File;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/** SchoolAppDBHelper's rules: the forward-only watermark and the upgrade of an old database. */
public class DBHelperTest extends AppTest {
	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void theWatermarkIsPostedStoredAndOnlyMovesForward() {
		signIn();
		MsgMgr msg = cfg.getMsgMgr();
		assertEquals(5, msg.getNew());
		int mark = msg.getUpdated();
		assertTrue(mark > 0);
		assertEquals(0, msg.getNew());
		msg.setUpdated(mark - 100);
		assertEquals(mark, msg.getUpdated());
		assertEquals(mark, new MsgMgr(ctx).getUpdated());
	}

	@Test
	public void aVersion9DatabaseGetsTheLaterTablesAndColumns() {
		File file = ctx.getDatabasePath("schoolapp-student.db");
		file.getParentFile().mkdirs();
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
		old.execSQL("CREATE TABLE student ( id INTEGER PRIMARY KEY, studentName CHAR, schoolId INTEGER, userId INTEGER, groupName CHAR, classNo CHAR, updated INTEGER, isCurrent INTEGER )");
		old.execSQL("CREATE TABLE school ( id INTEGER PRIMARY KEY, name CHAR, enName CHAR, areaCode CHAR, tel CHAR, link CHAR, address CHAR, attachmentPath CHAR, schoolPic CHAR, calendar CHAR, schoolCalendar CHAR, updated INTEGER, homeworkSignature INTEGER, sjt CHAR, modules CHAR )");
		old.execSQL("CREATE TABLE notice ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, code CHAR, content CHAR, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, signDate CHAR, n2sStatus INTEGER, n2sUpdated INTEGER, expiryDate CHAR, expire INTEGER, needReply INTEGER, noticeFieldAnswer CHAR, updated INTEGER, publishDate CHAR, groupName CHAR, sender CHAR )");
		old.execSQL("CREATE TABLE homework ( id CHAR PRIMARY KEY, studentId INTEGER, title CHAR, subjectId INTEGER, groupId INTEGER, fileName CHAR, attachment CHAR, attachmentPath CHAR, attachmentUrl CHAR, publishDate CHAR, handinDate CHAR, updated INTEGER, missing INTEGER, remark CHAR, marks CHAR )");
		old.execSQL("INSERT INTO student (id, studentName, schoolId, userId, isCurrent) VALUES (1001, 'Chan Siu Ming', 1, 1, 1)");
		old.setVersion(9);
		old.close();

		StudentMgr students = new StudentMgr(ctx);
		assertEquals("1001", students.getStudentId());
		SQLiteDatabase db = SchoolAppDBHelper.db;
		assertEquals(15, db.getVersion());
		Cursor c = db.rawQuery("select photo, balance from student", null);
		c.moveToFirst();
		assertEquals("avatar-240x320.png", c.getString(0));
		assertEquals("", c.getString(1));
		c.close();
		db.rawQuery("select outPic from attendance_report", null).close();
		db.rawQuery("select groupName from homework", null).close();
		db.rawQuery("select attachments from notice", null).close();
	}
}
