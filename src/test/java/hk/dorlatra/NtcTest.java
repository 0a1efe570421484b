/*
 * Robolectric tests for the notice list screen (NtcAty) and the notice detail screen
 * (NtcDetailAty). They cover the list's tabs and how a tap or a stored push opens a notice, and
 * how the reply section is built for open, signed, no-reply and expired notices. They also cover
 * attachment download and opening, and a full reply with a password check. The static helpers read
 * list pages and detail views. `detail` and the reply test share the `signedIn` flag, so each test
 * signs in at most once before its detail screens open.
 */
package hk.dorlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.junit.Test;

public class NtcTest extends AppTest {
	/**
	 * Set by `detail` after its first sign-in and by the reply test after its own. JUnit 4 builds
	 * a new instance for each test method, so the flag starts false in every test.
	 */
	private boolean signedIn;

	/** The list of the pager's page at this position. */
	private static ListView page(NtcAty aty, int position) {
		// The adapter's `mapView` is keyed by the position as a string, so position 1 is looked up
		// as "1". The list is the page view's `R.id.list` child.
		View v = ((NtcAty.ViewPagerAdapter) ((ViewPager) aty.findViewById(R.id.vPager)).getAdapter()).mapView.get("" + position);
		return (ListView) v.findViewById(R.id.list);
	}

	private static String titles(ListView l) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Each item is a Map, and its "ItemTitle" value is followed by a newline. Two items
			// give "A\nB\n", and an empty page gives "".
			sb.append(((Map<?, ?>) l.getAdapter().getItem(i)).get("ItemTitle")).append('\n');
		}
		return sb.toString();
	}

	/** Signs in once and opens a notice's detail; an id not stored yet is fetched first. */
	private NtcDetailAty detail(String id) {
		if (!signedIn) {
			signIn();
			signedIn = true;
		}
		// The notice id travels as the "id" extra.
		NtcDetailAty aty = start(NtcDetailAty.class, new Intent().putExtra("id", id));
		// The reply form gets children only once the notice has been loaded and its reply section
		// built, so this waits out any fetch.
		waitFor(() -> form(aty).getChildCount() > 0);
		return aty;
	}

	private static ViewGroup form(NtcDetailAty aty) {
		return aty.findViewById(R.id.LayoutNoticeReply);
	}

	private static String visible(NtcDetailAty aty) {
		// Joins the two visibility codes. VISIBLE is 0, so both shown gives "00". GONE is 8, so
		// both hidden gives "88".
		return "" + aty.findViewById(R.id.passwd).getVisibility() + aty.findViewById(R.id.submit).getVisibility();
	}

	@Test
	public void listHasThreeTabsFetchedOnResumeAndTapOpensDetail() {
		signIn();
		NtcAty aty = start(NtcAty.class);
		ActionBar bar = aty.getSupportActionBar();
		assertEquals(3, bar.getTabCount());
		assertEquals("All Not signed Signed", bar.getTabAt(0).getText() + " " + bar.getTabAt(1).getText() + " " + bar.getTabAt(2).getText());
		// "All" holds six notices, while the other two tabs hold three between them below. So
		// "All" is more than the two tabs added together.
		waitFor(() -> page(aty, 0).getAdapter().getCount() == 6);
		assertEquals("Parent-teacher meeting\nBook fair order form\n", titles(page(aty, 1)));
		bar.selectTab(bar.getTabAt(2));
		// Lets the queued tab-change work run, so the pager moves to the chosen page before it is
		// checked.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, ((ViewPager) aty.findViewById(R.id.vPager)).getCurrentItem());
		assertEquals("School trip consent\n", titles(page(aty, 2)));

		ListView l = page(aty, 1);
		// A null view is enough to fire the list's item listener. The tap must start the detail
		// screen with the first unsigned notice's id.
		l.performItemClick(null, 0, l.getAdapter().getItemId(0));
		Intent next = shadowOf(aty).getNextStartedActivity();
		assertEquals(NtcDetailAty.class.getName(), next.getComponent().getClassName());
		assertEquals("1101001", next.getStringExtra("id"));
	}

	@Test
	public void storedPushPayloadOpensThatNotice() {
		signIn();
		Bundle push = new Bundle();
		// Payload "13" must open notice "1301001". Here, as in the push tests, the expected id is
		// the payload followed by "01001".
		push.putString("payload", "13");
		cfg.setPushMsgBundle(push);
		NtcAty aty = start(NtcAty.class);
		Intent next = shadowOf(aty).getNextStartedActivity();
		assertEquals(NtcDetailAty.class.getName(), next.getComponent().getClassName());
		assertEquals("1301001", next.getStringExtra("id"));
		// Once the screen has used the stored push bundle, the bundle is cleared, so a later start
		// does not reopen the notice.
		assertNull(cfg.getPushMsgBundle());
	}

	@Test
	public void unknownNoticeIsFetchedThenShownWithItsOpenForm() {
		NtcDetailAty aty = detail("1101001");
		// The rendered fields include dates relative to today, written in ISO form: issued
		// yesterday and due in a week.
		assertTrue(texts(aty), texts(aty).contains("Parent-teacher meeting\nN-011\nGeneral Office\n3A\n"
				+ LocalDate.now().minusDays(1) + "\nReply needed\nYes\n" + LocalDate.now().plusDays(7) + "\n"));
		assertEquals("<p>Please tell us whether you will come to the <b>parent-teacher meeting</b>.</p>",
				shadowOf((WebView) aty.findViewById(R.id.noticeContent)).getLastLoadDataWithBaseURL().data);
		assertEquals("Please reply to this notice.\nParent's name\n\nNumber of people attending\n\nSuitable time slots\n"
				+ " Morning\n Afternoon\n Evening\nWill you attend?\n Yes  \n No  \n", texts(form(aty)));
		assertTrue(form(aty).getChildAt(3) instanceof EditText);
		// The view ids used for options in these expectations are the question id times 100 plus
		// the option index. Question 113 gives 11300 for Morning and 11302 for Evening.
		assertTrue(form(aty).findViewById(11302) instanceof CheckBox);
		// The last form child is the yes/no RadioGroup with its two buttons.
		assertEquals(2, ((RadioGroup) form(aty).getChildAt(form(aty).getChildCount() - 1)).getChildCount());
		// An open notice shows both the password field and the submit button.
		assertEquals("" + View.VISIBLE + View.VISIBLE, visible(aty));
	}

	@Test
	public void replySectionFollowsSignedNoReplyAndExpired() {
		// "88": both views hidden.
		String gone = "" + View.GONE + View.GONE;
		NtcDetailAty signed = detail("1201001");
		// A signed notice lists each question with the answer already given, in place of an input
		// form.
		assertEquals("This notice has been signed.\nQuestion: Consent\nAgree\nQuestion: Emergency contact number\n91234567\n",
				texts(form(signed)));
		assertEquals(gone, visible(signed));
		NtcDetailAty noReply = detail("1301001");
		assertEquals("This notice needs no reply.\n", texts(form(noReply)));
		assertEquals(gone, visible(noReply));
		NtcDetailAty expired = detail("1401001");
		assertEquals("This notice has expired.\n", texts(form(expired)));
		assertEquals(gone, visible(expired));
	}

	@Test
	public void attachmentsAreDownloadedAndOpened() {
		NtcDetailAty one = detail("1501001");
		TextView att = one.findViewById(R.id.attachment);
		assertEquals("Lunch menu.txt", att.getText().toString());
		// The file lives under the notice folder named "15", which here matches the first two
		// digits of id 1501001.
		File menu = new File(Config.appDir + "notice/15/lunch-menu.txt");
		// The download runs in the background, so the test waits for the file before tapping.
		waitFor(menu::exists);
		att.performClick();
		Intent view = shadowOf(one).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A single attachment is opened by its file path with the "text/plain" type.
		assertEquals(menu.getPath(), view.getData().getPath());
		assertEquals("text/plain", view.getType());

		NtcDetailAty list = detail("1601001");
		// With more than one file, the label shows a count and each file gets its own row under
		// `R.id.attachments`.
		assertEquals("2 attachment(s)", ((TextView) list.findViewById(R.id.attachment)).getText().toString());
		ViewGroup files = list.findViewById(R.id.attachments);
		assertEquals("Programme.txt\nStadium map.txt\n", texts(files));
		waitFor(new File(Config.appDir + "notice/16/map.txt")::exists);
		files.getChildAt(1).performClick();
		view = shadowOf(list).getNextStartedActivity();
		// Rows in the multi-file list open through the app's content provider, not through a file
		// path.
		assertEquals("content", view.getData().getScheme());
		assertEquals("hk.dorlatra.student.wss.provider", view.getData().getAuthority());
		assertTrue(view.getData().getPath().endsWith("/notice/16/map.txt"));
		// The read grant is the only flag set on the view intent.
		assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, view.getFlags());
		// Opening the attachments changes the stored status to "4". An open notice starts at "1"
		// and becomes "6" once replied.
		assertEquals("4", cfg.getNtcMgr().getNotice("1601001").get("n2sStatus"));
	}

	@Test
	public void replyNeedsRightPasswordThenStoresPackedAnswersAndListShowsItSigned() throws Exception {
		signIn();
		// Marks sign-in as done so that `detail` below does not sign in a second time.
		signedIn = true;
		NtcAty ntcList = start(NtcAty.class);
		waitFor(() -> page(ntcList, 0).getAdapter().getCount() == 6);
		// The notice's "updated" value before the reply. A change in it later shows that the pull
		// stored a newer copy.
		String updated = cfg.getNtcMgr().getNotice("1101001").get("updated");

		NtcDetailAty aty = detail("1101001");
		ViewGroup form = form(aty);
		List<EditText> inputs = new ArrayList<>();
		// EditTexts are gathered in form order: the parent's name first, then the number
		// attending.
		for (int i = 0; i < form.getChildCount(); i++) {
			if (form.getChildAt(i) instanceof EditText) {
				inputs.add((EditText) form.getChildAt(i));
			}
		}
		inputs.get(0).setText("Chan Tai Man");
		inputs.get(1).setText("2");
		form.findViewById(11300).performClick();
		form.findViewById(11302).performClick();
		((RadioGroup) form.getChildAt(form.getChildCount() - 1)).getChildAt(1).performClick();
		EditText password = aty.findViewById(R.id.passwd);
		View submit = aty.findViewById(R.id.submit);

		// An empty password is refused with a toast before anything is sent.
		submit.performClick();
		waitForToast("Enter your password to confirm");
		password.setText("wrong");
		submit.performClick();
		// A wrong password leaves the screen open and the stored status unchanged at "1".
		waitForToast("Wrong password");
		assertFalse(aty.isFinishing());
		assertEquals("1", cfg.getNtcMgr().getNotice("1101001").get("n2sStatus"));
		// With no network the submit shows the network error and must not leave the progress
		// dialog up. The previous network is restored afterwards.
		NetworkInfo network = setNetwork(null);
		submit.performClick();
		waitForToast(aty.getString(R.string.netError));
		assertFalse(aty.proDialog.isShowing());
		setNetwork(network);

		// Only the right password sends the reply, closes the screen and stores status "6".
		password.setText(PASSWORD);
		submit.performClick();
		waitFor(aty::isFinishing);
		waitForToast("Reply received");
		Map<String, String> stored = cfg.getNtcMgr().getNotice("1101001");
		assertEquals("6", stored.get("n2sStatus"));
		JSONArray answers = new JSONArray(stored.get("noticeFieldAnswer"));
		String packed = "";
		// Packs each stored answer as "id=answer;". Checked boxes are joined with '+', so Morning
		// and Evening become "113=Morning+Evening;".
		for (int i = 0; i < answers.length(); i++) {
			packed += answers.getJSONObject(i).getString("id") + "=" + answers.getJSONObject(i).getString("answer") + ";";
		}
		assertEquals("111=Chan Tai Man;112=2;113=Morning+Evening;114=No;", packed);

		// A pull fetches the server's changed copy, which replaces the stored one; the tabs follow.
		MsgTest.pull(ntcList.swipeLayout);
		// The pull must replace the stored copy, which shows as a new "updated" value.
		waitFor(() -> !updated.equals(cfg.getNtcMgr().getNotice("1101001").get("updated")));
		// The replied notice leaves the "not signed" tab, while "All" still holds six.
		waitFor(() -> page(ntcList, 1).getAdapter().getCount() == 1);
		assertEquals(6, page(ntcList, 0).getAdapter().getCount());
		assertEquals("Book fair order form\n", titles(page(ntcList, 1)));
	}
}
