/*
 * Handles push-service callbacks, most of which only log. When a notification is shown, its custom
 * content is parsed as JSON. The "pushType" and "payload" values go into a Bundle stored on
 * Config, and a MsgRunnable thread then calls getNew on the manager chosen by pushType. The cfg
 * field is set only in that callback, before the thread starts.
 */
package hk.dorlatra;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.tencent.android.tpush.XGPushBaseReceiver;
import com.tencent.android.tpush.XGPushClickedResult;
import com.tencent.android.tpush.XGPushRegisterResult;
import com.tencent.android.tpush.XGPushShowedResult;
import com.tencent.android.tpush.XGPushTextMessage;

import hk.dorlatra.classes.Config;

import org.json.JSONObject;

public class SchoolAppReceiver extends XGPushBaseReceiver 
{
	private Config cfg;
	
	/**
	 * setPushType must be called before run, because run compares pushType with no null check.
	 */
	class MsgRunnable implements Runnable
	{
		String pushType;
		/**
		 * Holds the count returned by the chosen manager's getNew.
		 */
		int cnt = 0;
		
		public void setPushType(String pushType)
		{
			this.pushType = pushType;
		}
		
		public void run()
		{						
			// "2", "3" and "4" pick the Ntc, Hwk and Lve managers; any other value, such as "1" or
			// "9", falls to the Msg manager.
			if ( pushType.equals("2") )
				cnt = cfg.getNtcMgr().getNew();
			else if ( pushType.equals("3") )
				 cnt = cfg.getHwkMgr().getNew();
			else if ( pushType.equals("4") )
				 cnt = cfg.getLveMgr().getNew();							
			else
				cnt = cfg.getMsgMgr().getNew();					
		}   
	}
	
	@Override		   
    public void onRegisterResult(Context context, int errorCode, XGPushRegisterResult message) 
    {    	    		
		// Logs the device token; errorCode is not checked.
		Log.i("schoolapp", "onRegisterResult 注册成功，设备token为：" + message.getToken());    		
    }
    
	@Override
    public void onTextMessage(Context context, XGPushTextMessage message) 
    {    	
		// A null context or message is ignored, and a valid one is only logged.
		if ( context == null || message == null )
		{
			return;
		}
				
		Log.i("schoolapp", "onTextMessage title=" + message.getTitle() + " content=" + message.getContent() + " custom=" + message.getCustomContent());				
    }     
    
	@Override
    public void onNotifactionClickedResult(Context context, XGPushClickedResult message) 
    {    		  
		Log.i("schoolapp", "onNotifactionClickedResult Content=" + message.getContent() + " title=" + message.getTitle() + " custom=" + message.getCustomContent());											
    }
     
    @Override
    public void onNotifactionShowedResult(Context context, XGPushShowedResult message) 
    {
    	Log.i("schoolapp", "onNotifactionShowedResult Content=" + message.getContent() + " title=" + message.getTitle() + " custom=" + message.getCustomContent());			
    	// MsgRunnable reads this field, so it has to be set before the thread starts.
    	cfg  = Config.getConfig();
    	
    	try 
    	{				    		
	    	JSONObject jsonObj = new JSONObject(message.getCustomContent());
			// A missing "pushType" or "payload" key throws, so nothing is stored and no fetch
			// thread starts.
			String pushType =  jsonObj.getString("pushType");
			
			Bundle  msgBundle = new Bundle();
			msgBundle.putString("pushType", pushType);		
			msgBundle.putString("payload", jsonObj.getString("payload"));
	
			// The bundle is stored before the fetch thread starts.
			cfg.setPushMsgBundle(msgBundle);    		    		
			MsgRunnable msgRun = new MsgRunnable();
			msgRun.setPushType(pushType);				
			new Thread(msgRun).start();						    				
    	} 
		catch ( Exception e ) 
    	{
    		e.printStackTrace();
    		Log.i(toString(), "onNotifactionShowedResult Exception " + e.getMessage());
    	}    	    
    }
     
    /**
     * Tag and unregister results need no handling here.
     */
    @Override
    public void onDeleteTagResult(Context context, int errorCode, String tagName)
    {
        
    }    
     
    @Override
    public void onSetTagResult(Context context, int errorCode, String tagName)
    {
        
    }    
     
    @Override
    public void onUnregisterResult(Context context, int errorCode) 
    {
        
    }   
}
