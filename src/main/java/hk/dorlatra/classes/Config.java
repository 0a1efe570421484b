/*
 * Keeps app-wide state as one shared instance plus static fields: the context, preferences,
 * properties picked by environment mode, and the external storage folder. init must run before the
 * rest, since the getters, downloads and resource lookups read ctx, appDir, settings and
 * properties, which init sets. Each manager getter builds its manager on first use with the
 * current context, and resetAllManager drops them so they are rebuilt later. download and
 * downloadAtt pick a target file under appDir and start a thread whose DownloadRunnable fetches
 * bytes through getImage and writes them. The rest are small helpers for bitmaps, padding, dates
 * and JSON.
 */
package hk.dorlatra.classes;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;

import hk.dorlatra.student.wss.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;

import org.json.JSONObject;

public class Config {
	public static final String LOG_TAG = "schoolapp";
	public static final String SHARE_TAG = "SchoolAppSettings";

	public static final int showStudentReqCode = 2;

	public static final String APP_NAME = "SchoolApp";

	/**
	 * Replaced on every init call; managers built later take whichever context was set last.
	 */
	public static Context ctx;
	public static SharedPreferences settings;

	public static String appDir;
	public static String appBgFilename;
	public static String currentVersion = "0";

	public static int screenW;
	public static int screenH;

	// Intent extras
	public static final String GCM_MESSAGE_EXTRA = "pushMsg";
	
  	// Notification Id of Google Cloud Message
	public static final int GCM_NOTIFICATION_ID = 2002;

	// PROJECT_NUMBER
	public static String GCM_SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * Created eagerly, and the constructor is private, so getConfig hands out this one instance.
	 */
	private static Config cfg = new Config();
	private AttMgr attMgr;
	private CalMgr calMgr;
	private Device dvc;
	private HwkMgr hwkMgr;
	private HwkReply hwkReply;

	private LveMgr lveMgr;
	private MsgMgr msgMgr;
	private NtcMgr ntcMgr;
	private SchoolMgr schoolMgr;
	private StudentMgr stuMgr;
	private UserMgr userMgr;
	/**
	 * Set at the end of init and only guards the one-time loading of metadata and properties.
	 */
	public static boolean initialized = false;

	/**
	 * Read in init; getMeta dereferences it, so it needs a successful init first.
	 */
	private ApplicationInfo meta;

	private Config() {}

	/**
	 * Writes the whole response body in one go; any failure, either in the fetch or in the write,
	 * is only logged.
	 */
	static class DownloadRunnable implements Runnable {
		File file;
		String link;

		public DownloadRunnable(String link, File f) {
			this.link = link;
			this.file = f;
		}

		@Override
		public void run() {
			try {
				// Fetched before the file is made, so a failed download leaves no file to block a retry.
				byte[] image = getImage(link);
				OutputStream output = new FileOutputStream(file);
				output.write(image);
				output.close();
				Log.i(LOG_TAG, "getImage ok: " + link + " save to: "  + file);
			} catch (Exception e) {
				Log.i(LOG_TAG, "getImage Error writing " + file, e);
			}
		}
	}

	public static byte[] getImage(String urlPath) throws Exception {
		URL url = new URL(urlPath);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(10000);
		conn.setRequestMethod("GET");
		// For HTTP error statuses getInputStream throws; other codes than 200 throw below.
		InputStream inputStream = conn.getInputStream();
		if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
			ByteArrayOutputStream outStream = new ByteArrayOutputStream();

			// Reads in 1024-byte chunks until read returns -1 at end of stream.
			byte[] buffer = new byte[1024];
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				outStream.write(buffer, 0, len);

			}
			outStream.close();
			inputStream.close();
			return outStream.toByteArray();
		}
		// Success codes other than 200, such as 204, end up here as an IOException.
		throw new IOException("HTTP " + conn.getResponseCode() + " for " + urlPath);
	}

	/**
	 * Created once with the current ctx and reused until resetAllManager clears the field.
	 */
	public CalMgr getCalMgr() {
		if (calMgr == null) {
			calMgr = new CalMgr(ctx);
		}
		return calMgr;
	}

	public Device getDevice() {
		if (dvc == null) {
			dvc = new Device(ctx);
		}
		return dvc;
	}

	public HwkMgr getHwkMgr() {
		if (hwkMgr == null) {
			hwkMgr = new HwkMgr(ctx);
		}
		return hwkMgr;
	}

	public HwkReply getHwkReply() {
		if (hwkReply == null) {
			hwkReply = new HwkReply(ctx);
		}
		return hwkReply;
	}

	public AttMgr getAttMgr() {
		if (attMgr == null) {
			attMgr = new AttMgr(ctx);
		}
		return attMgr;
	}

	public MsgMgr getMsgMgr() {
		if (msgMgr == null) {
			msgMgr = new MsgMgr(ctx);
		}
		return msgMgr;
	}

	public NtcMgr getNtcMgr() {
		if (ntcMgr == null) {
			ntcMgr = new NtcMgr(ctx);
		}
		return ntcMgr;
	}

	public StudentMgr getStudentMgr() {
		if (stuMgr == null) {
			stuMgr = new StudentMgr(ctx);
		}
		return stuMgr;
	}
	public UserMgr getUserMgr() {
		if (userMgr == null) {
			userMgr = new UserMgr(ctx);
		}
		return userMgr;
	}

	public SchoolMgr getSchoolMgr() {
		if (schoolMgr == null) {
			schoolMgr = new SchoolMgr(ctx);
		}
		return schoolMgr;
	}

	public LveMgr getLveMgr() {
		if (lveMgr == null) {
			lveMgr = new LveMgr(ctx);
		}
		return lveMgr;
	}

	/**
	 * Looks up a value in the manifest metadata read by init.
	 */
	public String getMeta(String key){		
		return meta.metaData.getString(key);
	}
	
	public SharedPreferences getSettings() {
		return settings;
	}
	
	public String getProperty(String key) {
		return properties.getProperty(key);
	}

	public Properties getProperties() {
		return properties;
	}

	private Bundle pushMsgBundle;

	public static Config getConfig() {
		return cfg;
	}

	/**
	 * The file name is the last path segment of the link, so ".../img/a.jpg" is saved as "a.jpg"
	 * in appDir plus folderName. A file that already exists is not fetched again, which makes this
	 * a cache keyed by name. A folder that could not be made is only logged.
	 */
	public static void download(String link, String folderName) {
		File folder = new File(appDir + folderName);
		
		try {
			if (!folder.exists()) {
				boolean b = folder.mkdirs();
				if (!b) {
					Log.i(LOG_TAG, "Directory not created: " + appDir + folderName);
				}
			}
		} catch (Exception e) {
			Log.i(LOG_TAG, "Directory create error: " + appDir + folderName);
			e.printStackTrace();
		}
		
		String[] tmp = link.split("/");
		String sfile = tmp[tmp.length - 1];
		File f = new File(folder, sfile);
		if (!f.exists()) {
			Log.i(LOG_TAG, "start download link=" +  link + " to " + folderName);
			DownloadRunnable cDownloadRunnable = new DownloadRunnable(link, f);
			new Thread(cDownloadRunnable).start();
		} else {
			Log.i(LOG_TAG, "stop download file.exists: " + f.toString());
		}
	}

	/**
	 * Unlike download, the caller chooses the file name, so it is first checked to stay inside the
	 * folder; a name such as "../x" is refused.
	 */
	public static void downloadAtt(String link, String folderName, String fileName) {
		File folder = new File(appDir + folderName);
		folder.mkdirs();
		
		File f = new File(folder, fileName);
		if (!isInFolder(folder, f)) {
			Log.i(LOG_TAG, "stop download, file outside folder: " + f.toString());
			return;
		}
		if (!f.exists()) {
			Log.i(LOG_TAG, "start download link=" +  link + " to " + folderName);
			DownloadRunnable cDownloadRunnable = new DownloadRunnable(link, f);
			new Thread(cDownloadRunnable).start();
		}
	}

	/**
	 * Canonical paths resolve ".." and links. The trailing separator stops a folder "att" from
	 * matching a sibling "att2", since "/s/att2/f" does not start with "/s/att/". An I/O error
	 * counts as outside.
	 */
	private static boolean isInFolder(File folder, File f) {
		try {
			String base = folder.getCanonicalPath();
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return f.getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			Log.i(LOG_TAG, "Path check error: " + f, e);
			return false;
		}
	}
	
	/**
	 * "MMM" gives the month as an abbreviated name in the default locale, not a number.
	 */
	public static String getYearAndMonth(Calendar cal) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MMM");
		return sdf.format(cal.getTime());
	}

	public static void prBundle(Bundle bundle) {
		for (String key : bundle.keySet()) {
			Log.i(LOG_TAG, key + ": " + bundle.get(key).toString());
		}
	}

	/**
	 * True when an active network is reported at all; its connected state is not checked.
	 */
	public boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null;
	}

	/**
	 * Every value is read as a string; if an exception is thrown, the entries copied so far are
	 * returned.
	 */
	public static HashMap<String, String> json2map(JSONObject jo) {
		HashMap<String, String> hm = new HashMap<String, String>();
		String k;
		try {
			Iterator<String> iter = jo.keys();
			while (iter.hasNext()) {
				k = iter.next();
				hm.put(k, jo.getString(k));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return hm;
	}

	/**
	 * ctx is replaced on every call, but metadata and properties load only the first time.
	 * Preferences, appDir and appBgFilename are set again on every call.
	 */
	public void init(Context c) {
		ctx = c;
		if (initialized) {
			return;
		} else {
			Log.i(LOG_TAG, "Config init properties");
			properties = new Properties();
			try {
				meta = ctx.getPackageManager().getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
				Log.i(LOG_TAG, "envMode=" + meta.metaData.getString("envMode"));

				InputStream rawResource;
				// The manifest's envMode picks the prod raw resource; any other value loads dev.
				if (meta.metaData.getString("envMode").equals("prod")) {
					rawResource = ctx.getResources().openRawResource(R.raw.prod);
				} else {
					rawResource = ctx.getResources().openRawResource(R.raw.dev);
				}
				properties.load(rawResource);
		    } catch (PackageManager.NameNotFoundException e) {
		    	Log.e(LOG_TAG, "Failed to load meta-data, NameNotFound: "+ e.getMessage());
		    } catch (IOException e) {
		    	Log.i(LOG_TAG, "Failed to open property file");
			}
		}
		Log.i(LOG_TAG, "Config init SharedPreferences");
		settings = ctx.getSharedPreferences(SHARE_TAG, Context.MODE_PRIVATE);
		// appDir ends in "/", so folder and file names are appended to it directly.
		appDir = Environment.getExternalStoragePublicDirectory(APP_NAME).getPath()	+ "/";
		Log.i(LOG_TAG, "appDir=" + appDir);
		appBgFilename = appDir + "bg.jpg";
		// Set even when a catch above ran, so a failed load is not tried again.
		initialized = true;
	}

	/**
	 * dvc, hwkReply and schoolMgr survive a reset; the student manager goes only when asked.
	 */
	public void resetAllManager(boolean resetStudent) {
		// Each cleared manager is rebuilt by its getter on next use; CalMgr, for one, then reads
		// the current student's update key again.
		attMgr = null;
		hwkMgr = null;
		msgMgr = null;
		ntcMgr = null;
		userMgr = null;
		lveMgr = null;
		calMgr = null;
		if (resetStudent) {
			stuMgr = null;
		}
	}

	/**
	 * Turns the bitmap by ori degrees around its centre; zero or null returns the input as is. The
	 * old bitmap is recycled only when a new one was made, so callers must use the returned
	 * bitmap.
	 */
	public static Bitmap rotate(Bitmap bmp, int ori) {
		if (ori != 0 && bmp != null) {
			Matrix matrix = new Matrix();
			matrix.setRotate(ori, (float) bmp.getWidth() / 2, (float) bmp.getHeight() / 2);
			try {
				Bitmap rotatedBitmap = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
				if (bmp != rotatedBitmap) {
					bmp.recycle();
					bmp = rotatedBitmap;
				}
			} catch (OutOfMemoryError e) {
				throw e;
			}
		}
		return bmp;
	}

	/**
	 * Builds a blank string of width size minus length and swaps its spaces for c, so "ab", 5, '0'
	 * gives "ab000". The early return keeps a zero width out of the format, where "%0s" would read
	 * the 0 as a flag.
	 */
	public static String rightPad(String toPad, Integer size, char c) {
		if (size == toPad.length()) {
			return toPad;
		}
		return toPad
				+ String.format(
						"%" + (size - toPad.length()) + "s", "")
						.replace(" ", String.valueOf(c));
	}

	/**
	 * The same padding on the left, so "7", 3, '0' gives "007".
	 */
	public static String leftPad(String toPad, Integer size, char c) {
		if (size == toPad.length()) {
			return toPad;
		} else {
			return String.format(
					"%" + (size - toPad.length()) + "s", "")
					.replace(" ", String.valueOf(c))
					+ toPad;
		}
	}

	public void unsetPushMsgBundle() {
		this.pushMsgBundle = null;
	}
	public void setPushMsgBundle(Bundle pushMsgBundle) {
		this.pushMsgBundle = pushMsgBundle;
	}
	public Bundle getPushMsgBundle() {
		return this.pushMsgBundle;
	}
	/**
	 * Uses the static ctx, so it works only after init.
	 */
	public static String getString(int id) {
		return ctx.getResources().getString(id);
	}	
	public static String[] getStringArray(int id) {
		return ctx.getResources().getStringArray(id);
	}
	/**
	 * Same lookup as getProperty.
	 */
	public String getPty(String key) {
		return properties.getProperty(key);
	}
	public String getStr(int id) {
		return ctx.getResources().getString(id);
	}

	/**
	 * Null until the first init creates and loads it.
	 */
	public static Properties properties;
}
