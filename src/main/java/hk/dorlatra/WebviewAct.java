/*
 * Opens the portal page chosen by flag ACT in a WebView, after the common module setup and layout.
 * The page is requested by an HTTP POST whose form body joins type S with the phone number, user
 * id and student id, each escaped by Uri.encode and sent as UTF-8 bytes.
 */
package hk.dorlatra;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.student.wss.R;

import org.apache.http.util.EncodingUtils;

public class WebviewAct extends ModuleAty {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAty = "ActAty";

        setContentView(R.layout.activity_webview);                 
 
        mWebView = (WebView) findViewById(R.id.webView);
        setUpWebViewDefaults(mWebView);
        
        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));
 
        // Load the initial URL
        String postData = "type=S&phoneID="+Uri.encode(cfg.getUserMgr().getTel())+
        		"&userID="+Uri.encode(cfg.getUserMgr().getId())+
        		"&stuID="+Uri.encode(cfg.getStudentMgr().getId());
        // The flag in the query string picks the page, while the identifying values travel only in
        // the POST body.
        mWebView.postUrl("https://portal.school.example/mobile/appMobile.php?flag=ACT", 
       	    EncodingUtils.getBytes(postData, "UTF-8"));
    }
    
    /**
     * Only forwards page-finish to the default handler. Having any client set keeps link
     * navigation inside this WebView.
     */
    public class myWebClient extends WebViewClient
    {
         @Override
         public void onPageFinished(WebView view, String url) {
             super.onPageFinished(view, url);
              
         }
     }
       
}
