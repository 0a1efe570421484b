/*
 * Robolectric tests for StudentAty. Picking another student returns result code 2 to MainActivity,
 * after which the screens load only that student's data. Tapping the current student does nothing,
 * and a new sign-in keeps the chosen student and school.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;

import hk.dorlatra.student.wss.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class StudentTest extends AppTest {

	@Test
	public void switchingStudentShowsThatStudentsData() {
		signIn();
		MainActivity main = start(MainActivity.class);
		MsgAty first = start(MsgAty.class);
		waitFor(() -> texts(first).contains("School closes at 12:00 this Friday."));
		shadowOf(main).clickMenuItem(R.id.action_student);
		// The student menu item opens StudentAty for a result. Its intent is reused to start the
		// screen and to match the result later.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		StudentAty aty = start(StudentAty.class, pick);
		ListView list = aty.findViewById(android.R.id.list);
		assertTrue(texts(list), texts(list).contains("Chan Siu Ming") && texts(list).contains("Chan Siu Fong"));
		list.performItemClick(null, 1, 1);
		assertTrue(ShadowToast.getTextOfLatestToast().endsWith(": Chan Siu Fong"));
		// Choosing a different student finishes with result code 2 and a toast naming that
		// student.
		assertEquals(2, shadowOf(aty).getResultCode());
		assertTrue(aty.isFinishing());
		// Hands the result back to MainActivity so the switch takes effect before the messages are
		// reloaded.
		shadowOf(main).receiveResult(pick, 2, shadowOf(aty).getResultIntent());
		MsgAty msgs = start(MsgAty.class);
		waitFor(() -> texts(msgs).contains("The swimming gala is postponed."));
		assertFalse(texts(msgs).contains("School closes"));
	}

	@Test
	public void currentStudentStaysAndSurvivesSignIn() {
		signIn();
		StudentAty aty = start(StudentAty.class);
		ListView list = aty.findViewById(android.R.id.list);
		list.performItemClick(null, 0, 0);
		// Tapping the student already chosen neither closes the screen nor shows a toast.
		assertFalse(aty.isFinishing());
		assertEquals(0, ShadowToast.shownToastCount());
		list.performItemClick(null, 1, 1);
		signIn();
		// The second student's id and school stay in place after signing in again.
		assertEquals("1002", cfg.getStudentMgr().getStudentId());
		assertEquals("2", cfg.getSchoolMgr().getSchoolId());
	}
}
