/*
 * Settings screen built from preference headers in XML, with a version header added at the end.
 * Clicking the logout header logs the user out, resets every manager and returns to MainActivity,
 * while the contact header opens the contact web view. Two nested fragments load the notification
 * and language preference screens.
 */
package hk.dorlatra;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.List;

@SuppressWarnings("deprecation")
public class SettingAty extends PreferenceActivity {

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * Handles the logout and contact headers.
	 */
	@Override
	public void onHeaderClick(Header header, int position) {
		// The default header handling runs first, then these two headers get their extra actions.
		super.onHeaderClick(header, position);
		Config cfg = Config.getConfig();

		if (header.id == R.id.logout) {
			// Logs out before the managers are reset, then starts from MainActivity.
			cfg.getUserMgr().logout();
			cfg.resetAllManager(true);
			Intent it = new Intent(SettingAty.this, MainActivity.class);
			// CLEAR_TOP brings an existing MainActivity forward and removes the activities above
			// it in the task.
			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(it);
			// Finishing keeps Back from returning to settings after logout.
			finish();
		} else if (header.id == R.id.item_contact) {
			Intent it = new Intent();
			it.setClass(SettingAty.this, WebviewContact.class);
			startActivity(it);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		// XML headers load first, so the version header is always last.
		loadHeadersFromResource(R.xml.pref_headers, target);

		try {
			Header versionHeader = new Header();
			versionHeader.title = getString(R.string.version);
			PackageInfo pInfo = getPackageManager().getPackageInfo(
					getPackageName(), 0);
			// Shows the installed package's versionName as the summary.
			versionHeader.summary = pInfo.versionName;
			target.add(versionHeader);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		// Returns true for every name, so any header may open any fragment class.
		return true;
	}

	/**
	 * This fragment shows notification preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class NotificationPreferenceFragment extends
			PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Loads the notification preference screen from XML.
			addPreferencesFromResource(R.xml.pref_notification);
		}
	}

	/**
	 * This fragment shows language preferences only.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class LangPreferenceFragment extends PreferenceFragment {
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Loads the language preference screen from XML.
			addPreferencesFromResource(R.xml.pref_lang);
		}
	}

}
