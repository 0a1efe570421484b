/*
 * Collects a phone number and password, checks them locally, then posts them to the web service on
 * a background thread. The runnable passes the server's numeric code back to the calling screen as
 * an activity result, or hands a failure to a main-thread handler that shows a toast. The fields
 * tel, password, msg, ret and isNetError are written by the click listener and login() and read
 * later by the runnable and handler, so they carry one attempt's state between threads.
 */
package hk.dorlatra;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.StudentMgr;
import hk.dorlatra.classes.UserMgr;
import hk.dorlatra.student.wss.R;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends SchoolAppAty implements android.view.View.OnClickListener {
	/**
	 * ret holds the raw first line of the server's reply, and msg holds its "msg" text.
	 */
	private String areaCode , tel, password, msg, ret;
	private EditText view_areaCode;
	private EditText view_tel;
	private EditText view_password;
	private CheckBox chkShowPassword;
	private Button view_loginSubmit;
	private UserMgr userManager;
	private StudentMgr studentManager;
	/**
	 * This is true until a reply line has been read. It tells the failure handler whether to
	 * report a network problem or the server's reason.
	 */
	private boolean isNetError;
	AlertDialog alert;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login);
        userManager = cfg.getUserMgr();
        findViewsById();
	    setListener();
	    this.getWindow().setBackgroundDrawableResource(R.drawable.parent);
    }
    
    private void findViewsById() {
    	view_tel = (EditText) findViewById(R.id.tel);
		view_password = (EditText) findViewById(R.id.passwd);
		view_loginSubmit = (Button) findViewById(R.id.ok);
		WebView forgotPassWords = (WebView) findViewById(R.id.forgotPassWords);
	    String webData = "<div STYLE='margin-left:5px;'><a STYLE='font-size:16px;' " + 
		    "href='"+cfg.getPty("forgotPassUrl")+"'>"+getString(R.string.forgotPassWords)+"</a></div>";
	    // Transparent, so the window background shows behind the link.
	    forgotPassWords.setBackgroundColor(Color.TRANSPARENT);
	    // The page is built in memory from the configured "forgotPassUrl", so no base URL is
	    // given.
	    forgotPassWords.loadDataWithBaseURL(null, webData, "text/html", "utf-8", null);
    }
    
    private void setListener() {
		view_loginSubmit.setOnClickListener(submitListener);
		chkShowPassword = (CheckBox) findViewById(R.id.showPassword);
	    // When the box is checked, the password is shown as plain text; when it is unchecked, the
	    // password is masked again.
	    chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
		    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		        if (isChecked) {
		        	view_password.setTransformationMethod(new HideReturnsTransformationMethod());
		        } else {
		        	view_password.setTransformationMethod(new PasswordTransformationMethod());
		        }
		    }
		});
	}
    
	private View.OnClickListener submitListener = new View.OnClickListener() {
		public void onClick(View view) {
			InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		    // The keyboard is hidden before any toast, so the message is not covered.
		    imm.hideSoftInputFromWindow(view_password.getWindowToken(), 0);
		    areaCode = "852";
			tel = view_tel.getText().toString();
			password = view_password.getText().toString();
			// Checks run in order, and only the first failing one shows a toast. For example, an
			// empty phone with a 3-character password reports only the phone.
			if (tel.equals("")) {
				Toast.makeText(LoginActivity.this, 
						       getString(R.string.phone) + " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();
			} else if (password.equals("")) {
				Toast.makeText(LoginActivity.this, getString(R.string.password) + " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();	
			} else if (password.length() < 6) {
				Toast.makeText(LoginActivity.this, getString(R.string.passwordTooShort), Toast.LENGTH_LONG).show();	
			} else {
				showProgressDialog();
				// login() does network I/O, so it runs off the UI thread; the progress dialog
				// stays up until the runnable closes it.
				new Thread(new LoginRunnable()).start();			
			}	
		}
	};
	
	private void clearSharePassword() {
	    // The stored password is overwritten with an empty string after a rejected login.
	    settings.edit().putString("password", "").commit();
	}
	
	/**
	 * Builds the exit confirmation into alert. Because it is not cancelable, back cannot dismiss
	 * it: "Yes" finishes the activity and "No" cancels the dialog.
	 */
	public void onClick(View v) {
		EditText et = (EditText)findViewById(R.id.tel);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage("Do you really want to exit?")
	       .setCancelable(false)
	       .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	        	   LoginActivity.this.finish();
	           }
	       })
	       .setNegativeButton("No", new DialogInterface.OnClickListener() {
	           public void onClick(DialogInterface dialog, int id) {
	                dialog.cancel();
	           }
	       });
	     alert = builder.create();
	}
	
	class LoginRunnable implements Runnable {
	    public void run() {
	    	// This local ret is the int code from login(), and it hides the String field ret;
	    	// LoginActivity.this.ret below reaches the raw reply.
	    	int ret = login();
	        closeProgressDialog();
	    	// A code of 1 ends the activity with RESULT_OK and a "status" extra.
	    	if (ret == 1) {
	    		Log.i("schoolapp","Login success");
	    		Intent intent = new Intent();	    
	    		Bundle bundle = new Bundle();
	    		bundle.putString("status", "Login success");
	    		intent.putExtras(bundle);
	    		LoginActivity.this.setResult(RESULT_OK, intent);
	    		LoginActivity.this.finish();
	    	} else if (ret == 2) {
	    		Intent intent = new Intent();
	    		Bundle bundle = new Bundle();
	    		bundle.putString("ret", LoginActivity.this.ret);
	    		intent.putExtras(bundle);
	    		setResult(2, intent); 
	    		finish();		
	    	} else {
	    		// Any other code, including the 0 left by an exception, goes to loginHandler,
	    		// because toasts must be shown from the main thread.
	    		Log.i("schoolapp","Login failed");
	    		Message msg = new Message();
	    	    Bundle b = new Bundle();
	    	    b.putBoolean("isNetError", isNetError);
	    	    b.putString("reason", LoginActivity.this.msg);
	    	    msg.setData(b);
	    	    LoginActivity.this.loginHandler.sendMessage(msg);
	    	}
	    }
	}
	
	/**
	 * The handler is created with the activity, so handleMessage runs on the main thread.
	 */
	Handler loginHandler = new Handler() {
		public void handleMessage(Message msg) {
			isNetError = msg.getData().getBoolean("isNetError");
			// For a network error the reason text is not used and the saved password is kept; only
			// a reply the server rejected clears it.
			if (isNetError) {
				Log.i("schoolapp","isNetError");
				Toast.makeText(LoginActivity.this, "Network problem", Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(LoginActivity.this, msg.getData().getString("reason"), Toast.LENGTH_LONG).show();
				clearSharePassword();
			}
		}
	};
	
	/**
	 * Posts admissionCode (the phone field), passwd and schoolId as a UTF-8 form to wsUrl +
	 * "student/login" and returns the JSON "code". An exception before "code" is read leaves it at 0;
	 * one after it (no "msg", or a bad "user" or "student" on code 1) keeps the code read.
	 */
	public int login() {
		DefaultHttpClient httpClient = AppHttpClient.getThreadSafeClient();        
		HttpPost httpPost = new HttpPost(Config.properties.getProperty("wsUrl") + "student/login");
        Log.i("schoolapp", "Login start: " + Config.properties.getProperty("wsUrl") + "student/login");
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();  
        nameValuePairs.add(new BasicNameValuePair("admissionCode", tel));
        nameValuePairs.add(new BasicNameValuePair("passwd", password));
        nameValuePairs.add(new BasicNameValuePair("schoolId", cfg.getProperty("customSchoolId")));
        int code = 0;
        // This is set before the request so that a failure while connecting or reading leaves it
        // true.
        isNetError = true;
    	try {
    		httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs, "UTF-8"));
    		HttpResponse response = httpClient.execute(httpPost);	
            HttpEntity entity = response.getEntity();
            InputStream instream = entity.getContent();
        	BufferedReader reader = new BufferedReader(new InputStreamReader(instream));
        	ret = reader.readLine();
        	// From here on, any exception comes from parsing the reply, not from the network.
        	isNetError = false;
            Log.i("schoolapp","Login response: "+ret);
        	reader.close();   
        	// Only the first line of the body is parsed, so the reply must be a single-line JSON
        	// object.
        	JSONObject json = new JSONObject(ret);
        	code = json.getInt("code");
        	msg = json.getString("msg");
        	// Profiles are stored only for code 1, and the student manager is fetched only in that
        	// case.
        	if (code == 1) {
	        	userManager.setProfile(json.getString("user"));
	        	
	        	studentManager = cfg.getStudentMgr();
	        	studentManager.setProfile(json.getString("student"));
        	}
        } catch (Exception e) {
        	e.printStackTrace();
        	Log.i(this.toString(), "validateLogin Exception " + e.getMessage());
        }
        return code;
	}
	
}
