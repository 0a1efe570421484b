/*
 * Runs a password-change screen. The submit listener checks the two password fields and copies
 * them into shared fields, then starts ResetPwRunnable on a new thread. That thread posts them to
 * the server, parses the JSON reply and sends the server's "msg" text to msgHandler, which shows
 * it and closes the activity. A checkbox switches both fields between masked and plain text.
 */
package hk.dorlatra;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.student.wss.R;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class ResetPwFragment  extends Fragment
{
	Config cfg;
	private View rootView;
    private EditText etCurrentPw, etNewPw;
    /**
     * Written by the click listener on the UI thread and read by ResetPwRunnable on its worker
     * thread; each submit overwrites them before the thread starts.
     */
    private String currentPw, newPw;
    private Button view_submit;
	private CheckBox chkShowPassword;	
	
    private View.OnClickListener submitListener = new View.OnClickListener() 
    {    	    	
		public void onClick(View view) 
		{   			
			currentPw = etCurrentPw.getText().toString();
			newPw = etNewPw.getText().toString();
			
			// An empty value in either field shows one "required" toast and sends nothing.
			if (currentPw.equals("") || newPw.equals(""))
			{
				Toast.makeText(getActivity(), getString(R.string.password) + " " + getString(R.string.isRequired), Toast.LENGTH_LONG).show();
			}
			else if (newPw.length() < 6)
			{
				// The new password must be at least 6 characters: "abc12" (5) is rejected here,
				// while "abc123" (6) goes on to the request.
				Toast.makeText(getActivity(), getString(R.string.passwordTooShort), Toast.LENGTH_LONG).show();				
			}		
			else
			{
		        // The HTTP call runs off the UI thread, and its result comes back through
		        // msgHandler.
		        new Thread(new ResetPwRunnable()).start();													
			}		
		}
    };
    
    /**
     * This handler is created on the fragment's thread, so the Toast and finish() run on the UI
     * thread. The activity is closed after any server reply that parsed, whatever its code, and
     * after a failed request, with a network message. Once the user has left, nothing is shown.
     */
    Handler msgHandler = new Handler()
	{
	    @Override
	    public void handleMessage(Message msg) 
	    {
	    	if (getActivity() == null)
	    		return;
	    	// An empty message from the catch block carries no "reason" key, so the network-error
	    	// string is shown.
	    	String msgStr = msg.getData().getString("reason", getString(R.string.netError));
	        Toast.makeText(getActivity(), msgStr, Toast.LENGTH_LONG).show();  	        
	        getActivity().finish();
	    } 	    
	};

    class ResetPwRunnable implements Runnable
    {
    	@Override
    	public void run()
    	{ 
    		String response;
    		JSONObject jObject;    	        		
    		
    		AppHttpClient httpclient = AppHttpClient.getThreadSafeClient();
    		
    		List<NameValuePair> postParams = new ArrayList<NameValuePair>();
    		      		
    		// The two keys are sent exactly as written, with "NewPw" capitalised and "currentPw"
    		// not.
    		postParams.add(new BasicNameValuePair("currentPw", currentPw));
    		postParams.add(new BasicNameValuePair("NewPw", newPw));    		
    			 	     	     	
			response = httpclient.doPost("user/resetPasswd", postParams);
			
			try
			{   
				// A reply that is not a JSON object throws here and goes to the catch, which
				// reports a network error.
				jObject = new JSONObject(response);    	        
	    	 	// The value is not used. getInt still throws when "code" is missing or not
	    	 	// numeric, which skips the message below for the network message of the catch.
	    	 	jObject.getInt("code");
				// Whatever "code" holds, this text is what the user sees; a missing "msg" also
				// ends in the catch.
				String msgStr = jObject.getString("msg");	    
				
				Message msg = new Message();	                
				Bundle bundle = new Bundle();
				// The "reason" key must match the one msgHandler reads.
				bundle.putString("reason", msgStr);
				msg.setData(bundle);	
				msgHandler.sendMessage(msg);
    		}
			catch (Exception e) 
       	 	{
       	 		e.printStackTrace();
       	 		Log.i("schoolapp", "resetPasswd Exception " + e.getMessage());
       	 		// An empty message has no data, so the handler falls back to its default
       	 		// network-error text.
       	 		msgHandler.sendEmptyMessage(0);
       	 	}    		
    	}
    }   			
    
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)		
	{
	    cfg  = Config.getConfig();	    
			         	    		    	
		rootView = inflater.inflate(R.layout.reset_pw, container, false);
				
		// This must run before setListener, which uses view_submit and the two EditTexts.
		findViewsById();	
		setListener();
		        	        
		return rootView;
	}
	
	private void findViewsById() 
    {    	
		etCurrentPw = (EditText) rootView.findViewById(R.id.currentPw);	    		    
		etNewPw = (EditText) rootView.findViewById(R.id.newPw);	    	    		
	    
	    view_submit = (Button) rootView.findViewById(R.id.submit);	    	    					    	        
    }
		
	private void setListener() 
    {
		view_submit.setOnClickListener(submitListener);
		
		chkShowPassword = (CheckBox) rootView.findViewById(R.id.showPassword);
		chkShowPassword.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() 
        {            
        	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
            {			    	
        		// Checked shows plain text in both fields, and unchecked masks them again; each
        		// toggle installs a new transformation object.
        		if(isChecked) 
        		{
                  	etCurrentPw.setTransformationMethod(new HideReturnsTransformationMethod());
                  	etNewPw.setTransformationMethod(new HideReturnsTransformationMethod());
                } 
                else 
                {
                	etCurrentPw.setTransformationMethod(new PasswordTransformationMethod());
                	etNewPw.setTransformationMethod(new PasswordTransformationMethod());
                }
            }   
        });          		
    }	
}
