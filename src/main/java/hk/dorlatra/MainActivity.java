package hk.dorlatra;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import org.json.JSONObject;

/**
 * The launcher. It shows the home tiles once someone is signed in, otherwise it asks for a sign-in
 * first. Started from a push notification, it opens the screen of the push type.
 */
public class MainActivity extends SchoolAppAty
{
	private static final int reqCodeLogin = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		loadPrefLanguage();
		setContentView(R.layout.msg_activity);
		// The home screen is the root, so it has no Up arrow.
		actionBar.setDisplayHomeAsUpEnabled(false);

		// Opened by a tap on a push notification: keep its extras for the module screen.
		if( getIntent().getBooleanExtra("pushNotification", false) )
		{
			Log.i("schoolapp", "MainActivity started from push");
			cfg.setPushMsgBundle(getIntent().getExtras());
		}

		// After recreation the fragment manager restores the home screen.
		if( savedInstanceState != null )
			return;
		if( cfg.getUserMgr().getUserId() != null )
			showHome();
		else
			showLogin();
	}

	private void showLogin()
	{
		startActivityForResult(new Intent(this, LoginActivity.class), reqCodeLogin);
	}

	private void showHome()
	{
		getSupportFragmentManager().beginTransaction().replace(R.id.msg_container, new HomeFragment()).commit();
		// A push tap opens its screen once, over the home screen.
		if( getIntent().getBooleanExtra("pushNotification", false) && cfg.getPushMsgBundle() != null )
		{
			getIntent().removeExtra("pushNotification");
			openPushScreen(cfg.getPushMsgBundle());
		}
	}

	/**
	 * The same screens GcmIntentService opens when the app is running.
	 */
	private void openPushScreen(Bundle bundle)
	{
		String pushType = bundle.getString("pushType", "");
		Intent intent = new Intent();
		if( pushType.equals("2") )
			intent.setClass(this, NtcAty.class);
		else if( pushType.equals("3") )
			intent.setClass(this, HwkAty.class);
		else if( pushType.equals("4") )
			intent.setClass(this, LveAty.class);
		else if( pushType.equals("6") )
			intent.setClass(this, AttAty.class);
		else
			intent.setClass(this, MsgAty.class);
		intent.putExtras(bundle);
		startActivity(intent);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		Log.i("schoolapp", "MainActivity onActivityResult requestCode=" + requestCode + " resultCode=" + resultCode);
		if( requestCode == reqCodeLogin )
		{
			if( resultCode == RESULT_OK )
			{
				showHome();
			}
			else if( resultCode == 2 )
			{
				// The login handed back the server's raw response under "ret".
				try
				{
					JSONObject json = new JSONObject(data.getStringExtra("ret"));
					Toast.makeText(this, json.getString("msg"), Toast.LENGTH_LONG).show();
				}
				catch (Exception e)
				{
					Log.i("schoolapp", "MainActivity login ret Exception " + e.getMessage());
				}
				showLogin();
			}
			else if( resultCode == RESULT_CANCELED )
			{
				finish();
			}
		}
		else if( requestCode == Config.showStudentReqCode && resultCode == 2 )
		{
			// Another student is current: rebuild the managers so the screens read that student.
			cfg.resetAllManager(true);
			showHome();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.main, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();
		if( id == R.id.action_settings )
		{
			startActivity(new Intent(this, SettingAty.class));
			return true;
		}
		else if( id == R.id.action_student )
		{
			startActivityForResult(new Intent(this, StudentAty.class), Config.showStudentReqCode);
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
