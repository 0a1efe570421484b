package hk.dorlatra;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.student.wss.R;

import org.apache.http.util.EncodingUtils;

public class WebviewFocus extends ModuleAty {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAty = "FocusAty";

        setContentView(R.layout.activity_webview);                 
 
        mWebView = (WebView) findViewById(R.id.webView);
        setUpWebViewDefaults(mWebView);
        
        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));
 
        // Load the initial URL
        String postData = "type=S&phoneID="+cfg.getUserMgr().getTel()+
        		"&userID="+cfg.getUserMgr().getId()+
        		"&stuID="+cfg.getStudentMgr().getId();
        mWebView.postUrl("http://portal.school.example/mobile/appMobile.php?flag=FOCUS", 
       	    EncodingUtils.getBytes(postData, "BASE64"));
    }
    
    public class myWebClient extends WebViewClient
    {
         @Override
         public void onPageFinished(WebView view, String url) {
             super.onPageFinished(view, url);
              
         }
     }
       
}
