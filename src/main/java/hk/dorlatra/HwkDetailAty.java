/*
 * Shows one homework record and its attachment. The record ID comes from the "id" extra on first
 * launch and from saved state on recreation; setView looks it up in HwkMgr and fills the text
 * views. For an attachment, if the file is already under Config.appDir it becomes tappable right
 * away; otherwise, when a URL is present, a download starts through Config.download and the tap
 * listener is attached at once. A tap opens the file with ACTION_VIEW and a MIME type guessed from
 * its extension.
 */
package hk.dorlatra;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.TextView;

import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.HwkMgr;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.util.HashMap;

public class HwkDetailAty extends ModuleAty {

	private HwkMgr hwkMgr;
	private HashMap<String,String> hwk;
	/**
	 * The key for HwkMgr.getHomework; saved under "msgId" so it survives recreation.
	 */
	private String msgId;
	private TextView tv_attachment;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.hwk_detail);
		hwkMgr = cfg.getHwkMgr();
		// A null saved state means a fresh launch, so the ID comes from the intent's "id" extra as
		// sent by HwkAty.
		if (savedInstanceState == null) {
			extras = getIntent().getExtras();
			msgId = extras.getString("id");
		} else {
			msgId = savedInstanceState.getString("msgId");
		}
		setView();
    }

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Stored before super so the value is in the bundle that onCreate gets back.
		savedInstanceState.putString("msgId", msgId);
		super.onSaveInstanceState(savedInstanceState);
	}

    private void setView() {
         hwk = hwkMgr.getHomework(msgId);
		// Color.parseColor expects a form such as "#RRGGBB" and throws IllegalArgumentException
		// for text it cannot parse.
		if (hwk.containsKey("bgColor") && hwk.get("bgColor") != null) {
			TextView tv = (TextView) findViewById(R.id.bgColor);
			tv.setBackgroundColor(Color.parseColor(hwk.get("bgColor")));
		}
		((TextView) findViewById(R.id.code)).setText(hwk.get("code"));
		((TextView) findViewById(R.id.hwkTitle)).setText(hwk.get("title"));
		((TextView) findViewById(R.id.publishDate)).setText(hwk.get("publishDate"));
		((TextView) findViewById(R.id.handinDate)).setText(hwk.get("handinDate"));
		((TextView) findViewById(R.id.subjectName)).setText(hwk.get("subjectName"));
		((TextView) findViewById(R.id.marks)).setText(hwk.get("marks"));
		((TextView) findViewById(R.id.remark)).setText(hwk.get("remark"));
		// Only the value "1" sets "Yes"; any other value or none leaves the layout's own text.
		if (hwk.get("missing") != null && hwk.get("missing").equals("1")) {
			((TextView) findViewById(R.id.missing)).setText("Yes");
		}

		// attachment
		tv_attachment = (TextView) findViewById(R.id.attachment);
		// An empty attachment name means no attachment, and the whole attachment row keeps its
		// layout defaults.
		if (!hwk.get("attachment").equals("")) {
			// The local path joins Config.appDir, attachmentPath and the stored attachment name.
			File f = new File(Config.appDir + hwk.get("attachmentPath") + hwk.get("attachment"));
			if (f.exists()) {
				// attachment already downloaded
				tv_attachment.setText(hwk.get("fileName"));
				tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
				tv_attachment.setOnClickListener(attachmentListener);
			} else {
				// attachment not downloaded yet: start the download
				if (hwk.get("attachmentUrl") != null) {
					tv_attachment.setText(hwk.get("fileName"));
					tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
					tv_attachment.setOnClickListener(attachmentListener);
					// The download is started here, and the file name is shown with the click
					// listener already attached.
					Config.download(hwk.get("attachmentUrl"), hwk.get("attachmentPath"));
				}
			}
		}
    }

	private View.OnClickListener attachmentListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// This path puts "/" between attachmentPath and the attachment name.
			String uri = Config.appDir + hwk.get("attachmentPath") + "/" + hwk.get("attachment");
			// open the attachment with a matching viewer
			Intent intent = new Intent(android.content.Intent.ACTION_VIEW);
			File file = new File(uri);
			String extension = MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
			// getMimeTypeFromExtension returns null for an extension it does not know; the intent
			// then carries only the file URI.
			String mimetype = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
			intent.setDataAndType(Uri.fromFile(file), mimetype);
			startActivity(intent);
		}
	};

}
