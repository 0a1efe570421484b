/*
 * Opens a fixed external site in a WebView with the module's common setup and chrome client.
 * Unlike the portal screens, it issues a plain GET through loadUrl and sends no user or student
 * data.
 */
package hk.dorlatra;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import hk.dorlatra.classes.SaWebChromeClient;
import hk.dorlatra.student.wss.R;

public class WebviewWebsite extends ModuleAty {
    private WebView mWebView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        currentAty = "WebsiteAty";

        setContentView(R.layout.activity_webview);

        mWebView = (WebView) findViewById(R.id.webView);
        setUpWebViewDefaults(mWebView);

        mWebView.setWebViewClient(new myWebClient());
        mWebView.setWebChromeClient(new SaWebChromeClient(this, getString(R.string.info)));

        // Load the initial URL
        mWebView.loadUrl("http://www.academy.example/");
    }

    /**
     * Leaves page-finish to the default handler. Having a client set keeps navigation inside the
     * WebView rather than handing it elsewhere.
     */
    public class myWebClient extends WebViewClient
    {
         @Override
         public void onPageFinished(WebView view, String url) {
             super.onPageFinished(view, url);
         }
     }

}
