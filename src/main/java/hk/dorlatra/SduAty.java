/*
 * Shows a month of homework and notices as one swipeable page per day, with numbered action bar
 * tabs kept in step with a ViewPager. onCreate seeds calToday and the current year, month and day
 * fields from the device clock, and the date picker overwrites them. changeDate then rebuilds the
 * tabs and the pager from those values, and ViewPagerAdapter builds each day's page from the
 * homework and notice managers, caching pages by position. onResume starts a background fetch
 * whose count returns through msgHandler, while signing a day posts the password on a thread and
 * signHandler evicts that day's cached page so it is rebuilt.
 */
package hk.dorlatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.classes.SchoolAppAdapter;
import hk.dorlatra.classes.Util;
import hk.dorlatra.student.wss.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

@SuppressLint("SimpleDateFormat")

public class SduAty extends ModuleAty implements ActionBar.TabListener, ViewPager.OnPageChangeListener {
	final int actionbarItemDatePicker = 30;
	final int reqCodeDatePicker = 31;
	/**
	 * Length of calToday's month, set by changeDate; it fixes both the tab count and the page
	 * count.
	 */
	private int daysInMonth = 0;
	/**
	 * Static, so it is shared by every instance of this activity; msgHandler sets it to 1 once a
	 * fetch result arrives.
	 */
	private static int isPopulated;
	/**
	 * Month is zero-based as in Calendar.MONTH and day is 1-based; together they give the picker's
	 * defaults, the page dates and currentDate.
	 */
	private int currentDay, currentMonth, currentYear;
	/**
	 * Passed to showDialog(int) and matched in onCreateDialog to build the date picker.
	 */
	static final int STARTDATE_DIALOG_ID = 0;
	private LayoutInflater myInflater;
	private NtcMgr ntcMgr;
	private HwkMgr hwkMgr;
	/**
	 * Its year and month decide which month changeDate lays out and titles.
	 */
	private Calendar calToday;
	private SimpleAdapter listAdapter;
	/**
	 * Date string of the selected tab, built in onTabSelected; SignRunnable sends it as
	 * publishDate and records the reply under it.
	 */
	private String currentDate;
	private ViewPagerAdapter adapter;
	private ViewPager myPager;
	private ArrayList<ActionBar.Tab> mTabs;
	/**
	 * Last page index reported by onPageSelected; it is only logged.
	 */
	private int tabIndex = 0;
	private SimpleDateFormat sdf;
	/**
	 * Written by the password dialog's Ok button on the UI thread and read later by SignRunnable
	 * on its worker thread.
	 */
	private String passwd;
	private AlertDialog dlg;
	private AlertDialog.Builder alert;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sdu_activity);
		currentAty = "SduAty";
		// init
		myInflater = getLayoutInflater();
		// Tab navigation has to be on before changeDate adds the day tabs.
		actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		hwkMgr = cfg.getHwkMgr();
		ntcMgr = cfg.getNtcMgr();
		calToday = Calendar.getInstance();
		currentYear = calToday.get(Calendar.YEAR);
		currentMonth = calToday.get(Calendar.MONTH);
		currentDay = calToday.get(Calendar.DAY_OF_MONTH);
		// First build uses today's month, with today's tab and page selected.
		changeDate();
	}

	private void changeDate() {
		// Gives the real month length, for example 28 or 29 for February depending on the year.
		daysInMonth = calToday.getActualMaximum(Calendar.DAY_OF_MONTH);
		Log.i(this.toString(), " daysInMonth=" + daysInMonth + " y="
				+ calToday.get(Calendar.YEAR) + " m="
				+ calToday.get(Calendar.MONTH) + " d="
				+ calToday.get(Calendar.DATE));
		this.setTitle(getYearAndMonth(calToday));
		// Clearing first stops a repeated call from appending a second set of tabs.
		actionBar.removeAllTabs();
		mTabs = new ArrayList<ActionBar.Tab>();
		// Each tag holds the day number as a string; onTabSelected and signHandler parse it back.
		for (int i = 1; i <= daysInMonth; i++) {
			ActionBar.Tab tab = actionBar.newTab().setText(i + "").setTabListener(this)
					.setTag(i + "");
			mTabs.add(tab);
			actionBar.addTab(tab);
		}
		// Converts the 1-based day to a 0-based index, so day 15 selects tab 14. On the first call
		// myPager is still null, so the resulting onTabSelected sets currentDate but leaves the
		// pager alone.
		actionBar.selectTab(mTabs.get(currentDay - 1));
		// A fresh adapter drops all cached pages, so a rebuild reloads every day from the
		// managers.
		adapter = new ViewPagerAdapter(this, daysInMonth);
		myPager = (ViewPager) findViewById(R.id.vPager);
		myPager.setAdapter(adapter);
		// Positions the pager itself, since the tab selection above may run before myPager exists.
		myPager.setCurrentItem(currentDay - 1);
		myPager.setOnPageChangeListener(this);
	}

	protected void populate() {
		Log.i("schoolapp", "SduAty populate");
		// The fetch runs off the UI thread, and its result comes back through msgHandler.
		new Thread(new MsgRunnable()).start();
	}

	@SuppressLint("NewApi")
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.date_pick, menu);
		return super.onCreateOptionsMenu(menu);
	}

	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.datePick:
			// The activity's managed dialog call builds the dialog through onCreateDialog the
			// first time and reuses it afterwards.
			showDialog(STARTDATE_DIALOG_ID);
			handled = true;
			break;
		}
		if (!handled) {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case STARTDATE_DIALOG_ID:
			Log.i(this.toString(), "onCreateDialog year=" + currentYear
					+ " monthOfYear=" + currentMonth + " dayOfMonth="
					+ currentDay);
			return new DatePickerDialog(this, startDateSetListener,
					currentYear, currentMonth, currentDay);
		}
		// Any other ID gets no dialog.
		return null;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Refetches on every resume, including the first one after onCreate.
		populate();
	}

	private void hideDialog() {
		dlg.dismiss();
	}

	private void showDialog() {
		buildAlertDialog();
		dlg = alert.show();
	}

	private void buildAlertDialog() {
		// A new builder and EditText on each call, so every dialog shown has its own empty input.
		alert = new AlertDialog.Builder(this);
		alert.setTitle(R.string.signHwk);

		final EditText input = new EditText(this);
		input.setHint(R.string.passwordConfirm);
		input.setInputType(InputType.TYPE_CLASS_TEXT
				| InputType.TYPE_TEXT_VARIATION_PASSWORD);
		alert.setView(input);

		alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Appending "" turns the Editable into a String.
				passwd = input.getText() + "";
				// An empty entry sends no request: the dialog closes and the hint text is shown as
				// a toast.
				if (passwd.equals("")) {
					dialog.cancel();
					Toast.makeText(SduAty.this, R.string.passwordConfirm,
							Toast.LENGTH_LONG).show();
				} else {
					// The progress dialog stays up until signHandler closes it.
					showProgressDialog();
					new Thread(new SignRunnable()).start();
				}
			}
		});

		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// Canceled.
				dialog.cancel();
			}
		});
	}

	private String getYearAndMonth(Calendar calendar) {
		// Year plus abbreviated month name in the default locale, used as the activity title.
		sdf = new SimpleDateFormat("yyyy-MMM");
		return sdf.format(calendar.getTime());
	}

	private String getYMD(Calendar calendar) {
		// Numeric year-month-day form used to look up homework, notices and replies for one page.
		sdf = new SimpleDateFormat("yyyy-MM-dd");
		return sdf.format(calendar.getTime());
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int tabId) {
		// Swiping moves the tab selection; selecting the tab then runs onTabSelected, which
		// updates currentDate.
		tabIndex = tabId;
		actionBar.selectTab(mTabs.get(tabId));
	}

	@Override
	public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	@Override
	public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		// The tag is the day of the month; it is combined with the current year and month fields,
		// not with calToday.
		String tag = tab.getTag().toString();
		currentDate = Util.formatDatestring(currentYear, currentMonth,
				Integer.valueOf(tag));
		Log.i(this.toString(), "onTabSelected tabIndex=" + tabIndex + " tag="
				+ tag + " currentDate=" + currentDate);
		// Null while changeDate selects its first tab before the pager is looked up.
		if (myPager != null) {
			myPager.setCurrentItem(tab.getPosition());
		}
	}

	@Override
	public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
	}

	/**
	 * One page per day of the month. Inflated layouts are cached in mapView under the position as
	 * a string, so a page is built once until removeView evicts it or the adapter is replaced.
	 */
	public class ViewPagerAdapter extends PagerAdapter {
		Activity aty;
		/**
		 * layout, tvToday and click hold only the most recently built page.
		 */
		View layout;
		int size;
		TextView tvToday;
		Button click;
		HashMap<String, View> mapView;

		public ViewPagerAdapter(SduAty a, int pageCount) {
			aty = a;
			size = pageCount;
			mapView = new HashMap<String, View>();
		}

		/**
		 * Evicting a key makes the next instantiateItem for that position rebuild the page from
		 * current data.
		 */
		public void removeView(String key) {
			Log.i(this.toString(), "mapView removeView position=" + key);
			mapView.remove(key);
		}

		@Override
		public int getCount() {
			return size;
		}

		@Override
		public Object instantiateItem(View collection, int position) {
			HashMap<String, String> hm;
			// Builds the page's date from its position: position 0 is day 1 of the current month.
			Calendar cal = Calendar.getInstance();
			cal.set(Calendar.YEAR, currentYear);
			cal.set(Calendar.MONTH, currentMonth);
			cal.set(Calendar.DAY_OF_MONTH, position + 1);
			String date = getYMD(cal);
			// A cached page is reattached as it is, so data changes do not appear until its entry
			// is removed.
			if (mapView.containsKey(position + "")) {
				Log.i(this.toString(), "return from mapView cache: " + position);
				((ViewPager) collection).addView(mapView.get(position + ""), 0);
				return mapView.get(position + "");
			}
			layout = myInflater.inflate(R.layout.sdu_fragment, null);
			tvToday = (TextView) layout.findViewById(R.id.today);
			tvToday.setText(date + "   " + cfg.getStr(R.string.homework));

			TextView submit = (TextView) layout.findViewById(R.id.submit);
			// When the school's homeworkSignature setting is "0", the sign button is hidden on
			// every page.
			if (cfg.getSchoolMgr().getSchool().get("homeworkSignature")
					.equals("0")) {
				submit.setVisibility(View.INVISIBLE);
			} else {
				// Looks up this student's reply record for the date. With an id and a status other
				// than "2", the view becomes a sign button that opens the password dialog; with no
				// record it is hidden.
				hm = cfg.getHwkReply().getHomeworkReply(
						cfg.getStudentMgr().getStudentId(), date);
				if (hm.containsKey("id")) {
					if (!hm.get("status").equals("2")) {
						submit.setText(cfg.getStr(R.string.signHwk));
						submit.setBackgroundResource(R.drawable.button_blue);
						submit.setOnClickListener(ocl);
					}
				} else {
					submit.setVisibility(View.INVISIBLE);
				}
			}

			// homework
			ListView listHomework = (ListView) layout
					.findViewById(R.id.listHomework);
			ArrayList listItem = hwkMgr
					.getHomeworksByDate(date);
			// An empty day shows dummy rows and gets no click listener, so placeholder rows open
			// nothing.
			if (listItem.size() == 0) {
				listItem = getDummyList();
			} else {
				listHomework.setTextFilterEnabled(true);
				listHomework
						.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							public void onItemClick(
									AdapterView<?> parent,
									View v,
									int position, long id) {
								Log.i(this.toString(),
										" showDetail position=" + position
												+ " id=" + id);
								Intent it = new Intent();
								// Passes the row id reported by the adapter, as a string, to the
								// detail screen.
								it.putExtra("id", id + "");
								it.setClass(aty, HwkDetailAty.class);
								startActivity(it);
							}
						});
			}
			listHomework.setAdapter(new SchoolAppAdapter(aty, listItem,
					R.layout.list_hwk, new String[] { "icon", "bgColor",
							"code", "ItemTitle", "ItemDate", "ItemHandinDate",
							"attachmentIcon" }, new int[] { R.id.ItemImage,
							R.id.bgColor, R.id.code, R.id.ItemTitle,
							R.id.ItemDate, R.id.handinDate,
							R.id.attachmentIcon }));
			// Fixing each list's height to its rows lets the three lists stack on one page.
			Util.setListViewHeightBasedOnChildren(listHomework);

			// homework handin
			ListView listHandin = (ListView) layout
					.findViewById(R.id.listHomeworkHandin);
			ArrayList handinItems = hwkMgr
					.getHomeworksByHandin(date);
			if (handinItems.size() == 0) {
				handinItems = getDummyList();
			} else {
				listHandin.setTextFilterEnabled(true);
				listHandin.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Log.i(this.toString(), " showDetail position="
								+ position + " id=" + id);
						Intent it = new Intent();
						it.putExtra("id", id + "");
						it.setClass(aty, HwkDetailAty.class);
						startActivity(it);
					}
				});
			}
			listHandin.setAdapter(new SchoolAppAdapter(aty, handinItems,
					R.layout.list_hwk, new String[] { "icon", "bgColor",
							"code", "ItemTitle", "ItemDate", "ItemHandinDate",
							"attachmentIcon" }, new int[] { R.id.ItemImage,
							R.id.bgColor, R.id.code, R.id.ItemTitle,
							R.id.ItemDate, R.id.handinDate,
							R.id.attachmentIcon }));
			Util.setListViewHeightBasedOnChildren(listHandin);

			// notice
			ListView listNotice = (ListView) layout
					.findViewById(R.id.listNotice);
			ArrayList noticeItems = ntcMgr
					.getNoticesByDate(date);
			if (noticeItems.size() == 0) {
				noticeItems = getDummyList();
			} else {
				listNotice.setTextFilterEnabled(true);
				listNotice.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						Log.i(this.toString(), "ntc showDetail position="
								+ position + " id=" + id);
						Intent it = new Intent();
						it.putExtra("id", id + "");
						it.setClass(aty, NtcDetailAty.class);
						startActivity(it);
					}
				});
			}
			// Notices bind a shorter key list, putting "signed" into the handinDate view.
			listNotice.setAdapter(new SchoolAppAdapter(aty, noticeItems,
					R.layout.list_hwk,
					new String[] { "icon", "ItemTitle", "ItemDate", "signed",
							"attachmentIcon" }, new int[] { R.id.ItemImage,
							R.id.ItemTitle, R.id.ItemDate, R.id.handinDate,
							R.id.attachmentIcon }));
			Util.setListViewHeightBasedOnChildren(listNotice);

			((ViewPager) collection).addView(layout, 0);
			// Cached by position string, the same key form that removeView and signHandler use.
			mapView.put(position + "", layout);
			return layout;
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView((View) object);
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes notifyDataSetChanged destroy and recreate every shown page, so an evicted
			// position is rebuilt from fresh data.
			return POSITION_NONE;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page object is its own root view.
			return view == ((View) object);
		}

		@Override
		public Parcelable saveState() {
			return null;
		}
	}

	/**
	 * Created with the activity, so it handles messages on the UI thread.
	 */
	Handler msgHandler = new Handler() {
		public void handleMessage(Message msg) {
			int cnt = msg.getData().getInt("cnt");
			// Only new homework triggers a rebuild, which returns the tabs and pager to
			// currentDay.
			if (cnt > 0) {
				Toast.makeText(SduAty.this, cnt + getString(R.string.newHomeworks),
						Toast.LENGTH_LONG).show();
				changeDate();
			}
			isPopulated = 1;
		}
	};

	private DatePickerDialog.OnDateSetListener startDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			// monthOfYear arrives zero-based, matching currentMonth.
			currentYear = year;
			currentMonth = monthOfYear;
			currentDay = dayOfMonth;
			Log.i(this.toString(), "startDateSetListener year=" + currentYear
					+ " monthOfYear=" + currentMonth + " currentDay="
					+ currentDay);
			// calToday has to change before changeDate, which reads the month length and title
			// from it.
			calToday.set(Calendar.YEAR, currentYear);
			calToday.set(Calendar.MONTH, currentMonth);
			calToday.set(Calendar.DATE, currentDay);
			// today is only used for logging.
			String today = getYMD(calToday);
			Log.i(this.toString(), "startDateSetListener today=" + today);
			changeDate();
		}
	};

	class MsgRunnable implements Runnable {
		@Override
		public void run() {
			Message m = new Message();
			// Only the homework count is reported; the notice fetch's return value is not used.
			int cnt = cfg.getHwkMgr().getNew();
			cfg.getNtcMgr().getNew();
			Bundle b = new Bundle();
			b.putInt("cnt", cnt);
			m.setData(b);
			msgHandler.sendMessage(m);
		}
	}

	Handler signHandler = new Handler() {
		public void handleMessage(Message msg) {
			// Day tag minus one gives the page position and cache key, so tag "15" evicts key
			// "14".
			int tabIndex = Integer.valueOf(actionBar.getSelectedTab().getTag()
					.toString()) - 1;
			adapter.removeView(tabIndex + "");
			// With POSITION_NONE, this rebuilds the evicted page from the updated reply data.
			adapter.notifyDataSetChanged();
			closeProgressDialog();
			Toast.makeText(SduAty.this, msg.getData().getString("msg"),
					Toast.LENGTH_LONG).show();
		}
	};

	/**
	 * Posts the password and the selected date. Code 1 records the reply locally. The server's msg
	 * is shown whatever the code, and a network message when the reply can't be read.
	 */
	class SignRunnable implements Runnable {
		@Override
		public void run() {
			Bundle b = new Bundle();
			Log.i("schoolapp", "Sign homework start");
			AppHttpClient client = AppHttpClient.getThreadSafeClient();
			List<NameValuePair> params = new ArrayList<NameValuePair>();
			params.add(new BasicNameValuePair("password", passwd));
			params.add(new BasicNameValuePair("publishDate", currentDate));
			// Blocking post, which is why this runs on its own thread.
			String response = client.doPost("homework/sign", params);

			// A response that fails to parse, or lacks code or msg, lands in the catch and is
			// reported as a network error.
			try {
				JSONObject obj = new JSONObject(response);
				// Storing the reply locally lets the rebuilt page read the new record.
				if (obj.getInt("code") == 1) {
					cfg.getHwkReply().setHomeworkReply(
							cfg.getStudentMgr().getStudentId(), currentDate);
				}

				Message m = new Message();
				b.putString("msg", obj.getString("msg"));
				m.setData(b);
				signHandler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				Log.i(this.toString(), e.getMessage() + "  Exception found");
				Message m = new Message();
				b.putString("msg", getString(R.string.netError));
				m.setData(b);
				signHandler.sendMessage(m);
			}
		}
	}

	/**
	 * One listener shared by the sign button on every page; it always opens a new password dialog.
	 */
	public View.OnClickListener ocl = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			showDialog();
		}
	};
}
