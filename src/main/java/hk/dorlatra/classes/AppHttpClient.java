/*
 * Sends form POSTs to the web service whose base address is the wsUrl property and returns the
 * response body as one string. getThreadSafeClient lazily builds one shared instance backed by a
 * thread-safe connection manager. It borrows the default parameters and scheme registry from a
 * throwaway instance to do so. doPost adds the user id, student id and display language to every
 * request.
 */
package hk.dorlatra.classes;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Locale;
import java.util.Properties;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpParams;

public class AppHttpClient extends DefaultHttpClient {

	private static AppHttpClient httpClient;
	private Properties properties;
	protected Config cfg;

	/**
	 * Leaves cfg and properties unset. getThreadSafeClient uses such an instance only to read
	 * default settings.
	 */
	public AppHttpClient() {
		super();
	}

	public AppHttpClient(ThreadSafeClientConnManager threadSafeClientConnManager, HttpParams params) {
		super(threadSafeClientConnManager, params);
		cfg = Config.getConfig();
		this.properties = cfg.getProperties();
	}

	/**
	 * Synchronized so that concurrent first calls build a single shared client. Later calls return
	 * that same instance.
	 */
	public static synchronized AppHttpClient getThreadSafeClient() {
		if (httpClient == null) {

			httpClient = new AppHttpClient();

			ClientConnectionManager mgr = httpClient.getConnectionManager();
			HttpParams params = httpClient.getParams();
			httpClient = new AppHttpClient(new ThreadSafeClientConnManager(params, mgr.getSchemeRegistry()), params);

		}
		return httpClient;
	}

	public String doPost(String url, List<NameValuePair> params) {

		String sBuf = "";

		// With no network the request is skipped and an empty string is returned. Callers see the
		// same value when a request fails before any body is read.
		if (!cfg.isNetworkAvailable()) {
			Log.i(toString(), "doPost check network ");
			return "";
		}

		// url is a path relative to wsUrl, for example attendance/getNew.
		String fullUrl = properties.getProperty("wsUrl") + url;

		HttpPost httpPost = new HttpPost(fullUrl);
		try {

			Log.i(toString(), url + " start calling: " + fullUrl);

			// every request also carries the user id, the student id and the display language.

			params.add(new BasicNameValuePair("userId", cfg.getUserMgr().getUserId()));
			// These entries are added to the caller's list, so reusing one list across calls would
			// send them again.
			params.add(new BasicNameValuePair("studentId", cfg.getStudentMgr().getStudentId()));	
			params.add(new BasicNameValuePair("lang", Locale.getDefault().getDisplayLanguage() ));

			
			Log.i(toString(), "param " + params.toString());

			httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			HttpResponse response = execute(httpPost);

			HttpEntity entity = response.getEntity();
			BufferedReader in = new BufferedReader(new InputStreamReader(entity.getContent()));
			String temp;
			// readLine drops line breaks, so a multi-line body comes back joined into a single
			// line.
			while ((temp = in.readLine()) != null) {
				sBuf += temp;
			}
			in.close();

			Log.i(toString(), url + " response: " + sBuf);

		} catch (Exception e) {
			e.printStackTrace();
			Log.i(toString(), e.getMessage() +  "  Exception found");			
		} 
		return sBuf;
	}
}
