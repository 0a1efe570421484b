/*
 * Base activity with shared helpers for the app's screens. onCreate initialises the Config
 * singleton with this activity and keeps its properties and settings, then turns on the action-bar
 * up button, which onOptionsItemSelected handles by finishing. Subclasses can show and dismiss one
 * progress dialog, and toastHandler closes that dialog when it posts a toast. The class also
 * builds a one-row placeholder list, hides the keyboard, sets the display language and prepares
 * WebViews.
 */
package hk.dorlatra;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

public class SchoolAppAty extends AppCompatActivity
{    
	protected Properties properties;
	protected SharedPreferences settings;
	protected Config cfg;	
    protected Bundle extras;
    protected ProgressDialog proDialog;
    protected ActionBar actionBar;
    
    /**
     * Expects an int string-resource id under "msg" and shows it as a toast after closing any
     * progress dialog.
     */
    Handler toastHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	int msgID = msg.getData().getInt("msg");	    	
	    	closeProgressDialog();
	    	Toast.makeText(SchoolAppAty.this, msgID, Toast.LENGTH_LONG).show();	    	
	    } 	    
	};    
    
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		// Config is set up with this activity before super.onCreate, so properties and settings
		// are read from the initialised config.
		cfg  = Config.getConfig();
		cfg.init(this);		
		properties = cfg.getProperties();		
		settings = cfg.getSettings();			
		
		super.onCreate(savedInstanceState);		
		
		actionBar = getSupportActionBar();
		// The up arrow shown here is handled by onOptionsItemSelected, which finishes the
		// activity.
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setHomeButtonEnabled(true);
	}	
		
	public void closeProgressDialog()
	{
		// The dialog exists only after showProgressDialog has run.
		if( proDialog != null )
			proDialog.dismiss();			
	}		
	
	/**
	 * Returns one placeholder row, an info icon with the "noRecord" text as both title and
	 * content, an empty date and id "0", in the same map shape list adapters use.
	 */
	public ArrayList getDummyList()
	{
		ArrayList items = new ArrayList();
		
		HashMap map;		
		map = new HashMap();
		map.put("icon", R.drawable.info);
		map.put("content", getResources().getString(R.string.noRecord));    	
		map.put("ItemTitle", getResources().getString(R.string.noRecord)); 
		map.put("ItemDate", ""); 
		map.put("id", "0");
		
		items.add(map);	
		
		return items;
	}	

	public void hideKeyboard(EditText editText) 
	{
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
	}	
	
	public boolean isNetworkAvailable()
	{
		return cfg.isNetworkAvailable();
	}
																																						
	public void showProgressDialog() 
	{
        // The arguments make the dialog indeterminate and cancelable, with an empty message; one
        // already in the field is not created again.
        if( proDialog == null )
        	proDialog = ProgressDialog.show(this, getString(R.string.plsWait), "", true, true);
    }	
		
	@Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        int id = item.getItemId();
        if (id == android.R.id.home) 
        {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }    	

	public void loadPrefLanguage()
    {
    	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    	String lang = prefs.getString("lang", "");
    	// No saved "lang", or an empty one, falls back to "zh".
    	if( lang.equals("") )
    		lang = "zh";
    	updateLanguage(lang);   
    } 
    
    public void setUpWebViewDefaults(WebView webView) 
    {   	
        WebSettings settings = webView.getSettings();

        settings.setJavaScriptEnabled(true);        
        settings.setBuiltInZoomControls(true);        
        // setDisplayZoomControls exists only above HONEYCOMB, so pinch zoom stays while the
        // on-screen zoom buttons are hidden there.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.HONEYCOMB)         	
            settings.setDisplayZoomControls(false);
        
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)         	
        	 WebView.setWebContentsDebuggingEnabled(true);        
                    
        // A plain WebViewClient keeps links loading inside this WebView instead of handing them to
        // a browser.
        webView.setWebViewClient(new WebViewClient());
    }   	
	
	public void updateLanguage(String lang) 
    {
		Log.i("schoolapp", "updateLanguage lang=" + lang);
		
        // Only the locale is set on a fresh Configuration; resources loaded after this call use
        // it, but views already on screen keep their text.
        Configuration config = new Configuration();
        config.locale = new Locale(lang);
        
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        getResources().updateConfiguration(config, metrics);                
    }	               
}
