/*
 * Shows one notice and, when it needs a reply, a form to sign it. onCreate looks the notice up by
 * the intent's id in the shared notice manager. When the notice is absent, MsgRunnable fetches new
 * notices off the main thread, and setViewHandler retries the lookup before setView builds the
 * screen. setView picks one of four reply states from n2sStatus, needReply and the expiry date;
 * for an open notice it builds inputs whose view ids encode field id and option index.
 * submitListener reads those ids back into hm, which ReplyRunnable posts with the password, while
 * opening an attachment marks the notice read through updateIsRead.
 */
package hk.dorlatra;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import hk.dorlatra.classes.AppHttpClient;
import hk.dorlatra.classes.Config;
import hk.dorlatra.classes.NtcMgr;
import hk.dorlatra.student.wss.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class NtcDetailAty extends ModuleAty {
    /**
     * A checkbox with id checkboxId is never collected as an answer on submit.
     */
    private static final int btnId = 9000, checkboxId = 8000;

    /**
     * Shared notice store; it backs both the lookup by id and the local status and answer updates.
     */
    private NtcMgr ntcMgr;
    /**
     * The notice as a map of string fields; it stays null until the lookup or fetch succeeds, and
     * updateIsRead edits it in place.
     */
    private HashMap<String, String> ntc;
    private TextView tv_attachment;
    private String  msgId;
    private EditText et_password;
    private Button view_submit;
    private LinearLayout layout;
    /**
     * Field id to answer text; filled with empty answers while the form is built, then cleared and
     * refilled from the views on submit, and read by ReplyRunnable on a worker thread.
     */
    private HashMap<Integer, String> hm = new HashMap<>();
    /**
     * Password typed at submit time, kept in a field so ReplyRunnable can send it.
     */
    private String passwd = "";

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ntc_detail);
        ntcMgr = cfg.getNtcMgr();
        et_password = (EditText) findViewById(R.id.passwd);
        view_submit = (Button) findViewById(R.id.submit);
        view_submit.setOnClickListener(submitListener);

        // A fresh start takes the id from the intent and may fetch; a recreated activity takes it
        // from the saved state and never fetches.
        if (savedInstanceState == null) {
            extras = getIntent().getExtras();
            msgId = extras.getString("id");
            if (msgId == null) {
                Log.i("schoolapp", "NtcDetailAty id is null, finish");
                finish();
            } else {
                ntc = ntcMgr.getNotice(msgId);
                if (ntc == null) {
                    Log.i("schoolapp", "NtcDetailAty id=" + extras.getString("id") + " does not exist, fetch start");
                    // The dialog stays up until setViewHandler closes it after the fetch.
                    showProgressDialog();
                    new Thread(new MsgRunnable()).start();
                } else {
                    setView();
                }
            }
        } else {
            // Only the id survives recreation; if the manager no longer holds that notice, setView
            // closes the screen.
            msgId = savedInstanceState.getString("msgId");
            ntc = ntcMgr.getNotice(msgId);
            setView();
        }
    }   //  onCreate end

    public void onSaveInstanceState(Bundle outState) {
        outState.putString("msgId", msgId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Marks the notice read once: statuses 4 and 6 are left alone, and any other becomes 4 in the
     * store and in ntc, so a second attachment click sends nothing more. The server call runs on
     * its own thread and its result is ignored.
     */
    private void updateIsRead() {
        String status = ntc.get("n2sStatus");
        if (!status.equals("4") && !status.equals("6")) { //not yet confirm
            Log.i("schoolapp", "NtcDetailAty id=" + (String)ntc.get("id") + " n2sStatus=" + (String)ntc.get("n2sStatus"));
            ntcMgr.updateN2sStatus(ntc.get("id"),4);
            ntc.put("n2sStatus", "4");
            new Thread(new ReadRunnable()).start();
        }
    }

    /**
     * Tells whether findme occurs in the stored answer of field id by plain substring search, so
     * option "Yes" counts as chosen in the answer "Yes+No". When several entries carry the same id
     * the last one decides; unreadable JSON leaves false.
     */
    private boolean existInAnswer(int id, String findme) {
        boolean rtn = false;
        try {
            String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
            JSONArray jsonArray = new JSONArray(noticeFieldAnswer);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                if (Integer.valueOf(jsonObject.getString("id")) == id) {
                    String answer = jsonObject.getString("answer");
                    rtn = answer.indexOf(findme) != -1;
                    if (rtn) { Log.i("schoolapp", "findme: " + findme + " in " + answer); }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;
    }

    /**
     * Returns the option at index in fieldId's "+"-separated fieldValue. Example: "Yes+No" with index 1
     * gives "No". An unknown field, an index past the end or bad JSON all give "".
     */
    private String getChoice(int fieldId, int index) {
        int id;
        String rtn = "";
        try {
            String noticeFieldAnswer = ntc.get("noticeFieldAnswer");
            JSONArray jsonArray = new JSONArray(noticeFieldAnswer);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                id = Integer.valueOf(jsonObject.getString("id"));
                String fieldValue = jsonObject.getString("fieldValue");
                if (id == fieldId) {
                    // Options are split on a literal plus sign, the same split setView uses to
                    // build the choices, so an index taken from a radio or checkbox view names the
                    // same option text.
                    rtn = fieldValue.split("\\+")[index];
                    break;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rtn;

    }

    /**
     * Packs field id and option index into one checkbox view id, undone on submit with / 100 and %
     * 100: field 12, option 3 gives 1203, which splits back to 12 and 3. This round trip holds
     * only for indexes below 100.
     */
    private int genCbId(int id, int index) {
        return id * 100 + index;
    }

    private void setView() {
        int id;
        String noticeFieldAnswer;

        // A restored activity whose notice is gone reaches this point with ntc null.
        if (ntc == null) {
            Toast.makeText(this, "", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ((TextView) findViewById(R.id.sender)).setText(ntc.get("sender"));
        ((TextView) findViewById(R.id.groupName)).setText(ntc.get("groupName"));
        ((TextView) findViewById(R.id.title)).setText(ntc.get("title"));
        TextView tv = (TextView) findViewById(R.id.publishDate);
        String publishDate = ntc.get("publishDate");
        // Keeps only the first ten characters of the publish date, so the value must have at least
        // that many.
        tv.setText(publishDate.substring(0, 10));
        ((TextView) findViewById(R.id.noticeCode)).setText(ntc.get("code"));
        TextView ntVw = (TextView) findViewById(R.id.needReply);
        if (ntc.get("needReply").equals("1")) {
            ntVw.setText("Yes");
        } else {
            ntVw.setText("No");
        }
        ((TextView) findViewById(R.id.expiryDate)).setText(ntc.get("expiryDate"));

        tv_attachment = (TextView) findViewById(R.id.attachment);

        LinearLayout ll = (LinearLayout) findViewById(R.id.attachments);
        LinearLayout.LayoutParams dp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dp.setMargins(50, 0, 0, 50);
        // An empty or "[]" attachments list falls back to the single-attachment fields: a file
        // already on disk is linked directly, otherwise Config.download is called and the link is
        // shown at once when a URL is known.
        if (ntc.get("attachments").equals("") || ntc.get("attachments").equals("[]")) {
            if (!ntc.get("attachment").equals("")) {
                if (new File(Config.appDir + ntc.get("attachmentPath") + "/" + ntc.get("attachment")).exists()) {
                    tv_attachment.setText(ntc.get("fileName"));
                    tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                    tv_attachment.setOnClickListener(attachmentListener);
                } else {
                    if (ntc.get("attachmentUrl") != null) {
                        tv_attachment.setText(ntc.get("fileName"));
                        tv_attachment.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                        tv_attachment.setOnClickListener(attachmentListener);
                        Config.download(ntc.get("attachmentUrl"), ntc.get("attachmentPath"));
                    }
                }
            }
        } else {
            // Declared outside the loop so the count label shows how many entries were added
            // before any JSON error stopped the loop.
            int i = 0;
            try {
                JSONArray jsonArray = new JSONArray(ntc.get("attachments"));
                for (i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonObject = jsonArray.getJSONObject(i);

                    TextView tv2 = new TextView(this);
                    // Config.download is called for each listed attachment as the screen is built,
                    // and each click listener keeps its own JSON entry.
                    Config.download(jsonObject.getString("attachmentUrl"), jsonObject.getString("attachmentPath"));
                    tv2.setText(jsonObject.getString("fileName"));
                    tv2.setLayoutParams(dp);
                    tv2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.file_download, 0, 0, 0);
                    tv2.setOnClickListener(new AttachmentClickListener(jsonObject));
                    ll.addView(tv2);
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("schoolapp", e.getMessage() + "  Exception on attachments");
            }
            tv_attachment.setText("" + i + " " + cfg.getStr(R.string.numAttachments));
        }

        WebView wv = (WebView) findViewById(R.id.noticeContent);
        wv.setBackgroundColor(Color.TRANSPARENT);
        wv.getSettings().setBuiltInZoomControls(false);
        // The notice body is rendered as HTML with no base URL.
        wv.loadDataWithBaseURL(null, (String) (ntc.get("content")), "text/html", "utf-8", null);

        LinearLayout.LayoutParams paramsWC = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsWC.setMargins(0, 5, 0, 5);

        LinearLayout.LayoutParams paramsWC2 = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        paramsWC2.setMargins(0, 0, 0, 20 );

        layout = (LinearLayout) findViewById(R.id.LayoutNoticeReply);
        layout.setVerticalScrollBarEnabled(true);

        noticeFieldAnswer = ntc.get("noticeFieldAnswer");

        // Both dates are reduced to yyyy-MM-dd, so expiry is a whole-day test: today.after(expiry)
        // is false on the expiry day itself and true from the next day. An unparsable expiry date
        // leaves the form open.
        SimpleDateFormat myFormat = new SimpleDateFormat("yyyy-MM-dd");
        String todayString = myFormat.format( Calendar.getInstance().getTime() );
        String expiryString = ntc.get("expiryDate");
        boolean isExpired = false;

        try {
            Date expiry = myFormat.parse(expiryString);
            Date today = myFormat.parse(todayString);
            isExpired = today.after(expiry);
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            JSONArray jsonArray = new JSONArray(noticeFieldAnswer);
            String label, answer, fieldValue, fieldType;

            TextView tv3 = new TextView(this);
            tv3.setPadding(10, 10, 10, 20);
            tv3.setTextColor(getResources().getColor(R.color.red));
            tv3.setTextSize(18);
            // The branch order sets precedence. A signed notice (status 6) lists its saved answers
            // even if it needs no reply or has expired. Next come no-reply and expired, which hide
            // the password and submit controls and show only a message. Anything else gets the
            // editable form.
            if (ntc.get("n2sStatus").equals("6")) {
                hideLayoutBtn();
                tv3.setText(R.string.noticeSigned);
                tv3.setLayoutParams(paramsWC2);
                layout.addView(tv3);
                for (int i = 0; i < jsonArray.length(); i++){
                    View linebox = new View(this);
                    linebox.setBackgroundColor(getResources().getColor(R.color.themeColor));
                    linebox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                    layout.addView(linebox);
                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    answer = jsonObject.getString("answer");

                    // The value "null" for an unanswered field is shown as blank.
                    answer = answer.equals("null") ? "": answer;
                    TextView tv4 = new TextView(this);
                    tv4.setText(getString(R.string.question) + ": " + jsonObject.getString("label"));
                    tv4.setTextColor(Color.parseColor("#6a89de"));
                    tv4.setTextSize(18);
                    layout.addView(tv4);

                    TextView tv5 = new TextView(this);
                    tv5.setText(answer);
                    tv5.setTextSize(18);
                    tv5.setLayoutParams(paramsWC2);
                    layout.addView(tv5);
                }
            } else if (ntc.get("needReply").equals("0")) {
                hideLayoutBtn();
                tv3.setText(R.string.noticeNoReply);
                layout.addView(tv3);
            } else if (isExpired) {
                hideLayoutBtn();
                tv3.setText(R.string.noticeExpired);
                layout.addView(tv3);
            } else {
                tv3.setText(R.string.noticeNotSigned);
                layout.addView(tv3);
                for (int i = 0; i < jsonArray.length(); i++){
                    View linebox = new View(this);
                    linebox.setBackgroundColor(getResources().getColor(R.color.themeColor));
                    linebox.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 2));
                    layout.addView(linebox);

                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                    id = Integer.valueOf(jsonObject.getString("id"));
                    fieldType = jsonObject.getString("fieldType");
                    answer = jsonObject.getString("answer");
                    answer = answer.equals("null") ? "": answer;
                    fieldValue = jsonObject.getString("fieldValue");
                    // Seeds every field with an empty answer; submit clears the map, so only
                    // values read back from the views are sent.
                    hm.put(id, "");
                    TextView tv4 = new TextView(this);
                    tv4.setText(jsonObject.getString("label"));
                    tv4.setId(jsonObject.getInt("id"));
                    tv4.setTextSize(18);
                    tv4.setLayoutParams(paramsWC);
                    layout.addView(tv4);
                    // Field types other than number, text, checkbox and radio get a label with no
                    // input.
                    if (fieldType.equals("number") || fieldType.equals("text")) {
                        EditText et = new EditText(this);
                        // The EditText id is the raw field id, which submit uses as the answer
                        // key.
                        et.setId(id);
                        et.setLayoutParams(paramsWC);
                        et.setText(answer);
                        layout.addView(et);
                    } else if (fieldType.equals("checkbox")) {
                        String[] items = fieldValue.split("\\+");
                        for (int j = 0; j < items.length; j++) {
                            CheckBox cb = new CheckBox(this);
                            cb.setText(" " + items[j]);
                            cb.setTextColor(Color.DKGRAY);
                            // Preselects options already found in the saved answer.
                            if (existInAnswer(id, items[j])) {
                                cb.setChecked(true);
                            }
                            cb.setId(genCbId(id, j));
                            layout.addView(cb);
                        }
                    } else if (fieldType.equals("radio")) {
                        String[] items = fieldValue.split("\\+");
                        RadioButton[] rb = new RadioButton[items.length];
                        RadioGroup rg = new RadioGroup(this);
                        // The group carries the field id and each button its option index, so
                        // getCheckedRadioButtonId yields the index getChoice expects, or -1 when
                        // none is chosen.
                        rg.setId(id);
                        rg.setOrientation(RadioGroup.VERTICAL);
                        for (int j = 0; j < items.length; j++) {
                            rb[j] = new RadioButton(this);
                            rb[j].setText(" " + items[j] + "  ");
                            rb[j].setTextColor(Color.DKGRAY);
                            rb[j].setId(j);
                            if (existInAnswer(id, items[j])) {
                                rb[j].setChecked(true);
                            }
                            rg.addView(rb[j]);
                        }
                        layout.addView(rg);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); }

        // Keeps the keyboard closed when the form opens with text fields.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    /**
     * Hides the password field and submit button for notices that cannot be answered.
     */
    private void hideLayoutBtn() {
        et_password.setVisibility(View.GONE);
        view_submit.setVisibility(View.GONE);
    }

    /**
     * Opens the single attachment from its local path through a file URI, with the MIME type
     * guessed from the file extension, then marks the notice read.
     */
    private View.OnClickListener attachmentListener  = new View.OnClickListener() {
        public void onClick(View v) {
            String filePath = Config.appDir + ntc.get("attachmentPath") + "/" + ntc.get("attachment");
            Intent intent = new Intent(Intent.ACTION_VIEW);
            File file = new File(filePath);
            Uri fileUri = Uri.fromFile(file);
            String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(fileUri.toString());
            String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            intent.setDataAndType(Uri.fromFile(file), mimetype);
            startActivity(intent);
            updateIsRead();
        }
    };
    /**
     * Click handler for one entry of the attachments list; the entry's filePath is taken relative
     * to Config.appDir.
     */
    public class AttachmentClickListener implements View.OnClickListener {
        JSONObject jsonObj;
        public AttachmentClickListener(JSONObject jsonObj) {
            this.jsonObj = jsonObj;
        }
        @Override
        public void onClick(View view) {
            try {
                String filePath = Config.appDir  + jsonObj.getString("filePath");
                Intent intent = new Intent(Intent.ACTION_VIEW);
                File file = new File(filePath);
                if (file.exists()) {
                    Log.i("schoolapp", "onClick file exists = " + filePath);
                    // The file is shared through a FileProvider with authority packageName +
                    // ".provider" and a read grant, so the viewer app can open it; the MIME type
                    // still comes from the file extension.
                    Uri contentUri = FileProvider.getUriForFile(NtcDetailAty.this, getPackageName() + ".provider", file);
                    String extension = android.webkit.MimeTypeMap.getFileExtensionFromUrl(Uri.fromFile(file).toString());
                    String mimetype = android.webkit.MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                    intent.setDataAndType(contentUri, mimetype);
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(intent);
                    updateIsRead();
                } else {
                    // A missing file only shows a toast and does not mark the notice read.
                    Toast.makeText(NtcDetailAty.this, "path does not exist: " + filePath, Toast.LENGTH_LONG).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("schoolapp", e.getMessage() + " AttachmentClickListener Exception on attachments");
            }
        }
    }

    private View.OnClickListener submitListener  = new View.OnClickListener() {
        public void onClick(View v) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            // The keyboard is hidden before anything else, including the empty-password toast.
            imm.hideSoftInputFromWindow(et_password.getWindowToken(), 0);
            String answer;
            passwd = et_password.getText().toString();

            // An empty password sends nothing and leaves the form as it is.
            if (passwd.equals("")) {
                Toast.makeText(NtcDetailAty.this, R.string.passwordConfirm, Toast.LENGTH_SHORT).show();
            } else {
                showProgressDialog();
                hm.clear();
                // Only direct children of the reply layout are scanned: a radio field is read
                // through its RadioGroup, while checkboxes and text inputs sit directly in the
                // layout.
                for (int i = 0; i < layout.getChildCount(); i++) {
                    View v2 = layout.getChildAt(i);
                    if (v2 instanceof RadioGroup) {
                        RadioGroup rg = (RadioGroup) v2;
                        // A group with no selection adds no entry, so that field is absent from
                        // the post.
                        if (rg.getCheckedRadioButtonId() >= 0) {
                            answer = getChoice(rg.getId(), rg.getCheckedRadioButtonId());
                            hm.put(rg.getId(), answer);
                        }
                    } else if (v2 instanceof  CheckBox) {
                        CheckBox cb = (CheckBox) v2;
                        if (cb.getId() != checkboxId && cb.isChecked()) {
                            int ind = cb.getId() % 100;
                            int id = cb.getId() / 100;
                            answer = getChoice(id, ind);
                            // Checked options of one field are joined with "+" in layout order:
                            // with options "A+B+C" and A and C ticked, the first box stores "A"
                            // and the second makes it "A+C".
                            if (hm.containsKey(id) && !hm.get(id).equals("")) {
                                answer = hm.get(id) + "+" + answer;
                            }
                            hm.put(id, answer);
                            Log.i("schoolapp", "CheckBox id=" +cb.getId() + " fieldId=" + id + " answer=" + ind);
                        }
                    } else if (v2 instanceof EditText) {
                        EditText et = (EditText) v2;
                        // The password input is skipped so it is not sent as an answer.
                        if (et.getId() != R.id.passwd) {
                            hm.put(et.getId(), et.getText().toString());
                        }
                    }
                }
                // The post runs off the main thread; msgHandler closes the dialog shown above.
                new Thread(new ReplyRunnable()).start();
            }
        }
    };

    /**
     * Handles the message MsgRunnable sends; the fetch result is judged only by whether the
     * manager now holds the id.
     */
    Handler setViewHandler = new Handler() {
        public void handleMessage(Message msg) {
            closeProgressDialog();
            ntc = ntcMgr.getNotice(extras.getString("id"));
            if (ntc == null) {
                Log.i("schoolapp", "NtcDetailAty fetch failed");
                Toast.makeText(NtcDetailAty.this, "failed to show notice", Toast.LENGTH_LONG).show();
                finish();
            } else {
                setView();
            }
        }
    };
    /**
     * Closes the progress dialog and shows the text the worker thread put under "msg".
     */
    Handler msgHandler = new Handler() {
        public void handleMessage(Message msg) {
            Log.i("schoolapp", "msgHandler  msg=" + msg.getData().getString("msg"));
            closeProgressDialog();
            Toast.makeText(NtcDetailAty.this, msg.getData().getString("msg"), Toast.LENGTH_LONG).show();
        }
    };
    class MsgRunnable implements Runnable {
        public void run() {
            Message msg = new Message();
            // Whatever getNew does, the handler is always signalled, so the dialog closes.
            cfg.getNtcMgr().getNew();
            setViewHandler.sendMessage(msg);
        }
    }
    /**
     * Posts answer[fieldId]=value plus password and noticeId. The server message is always shown,
     * and a network message when the reply can't be read. Only code 1 stores the returned notice
     * and closes the screen.
     */
    class ReplyRunnable implements Runnable {
        public void run() {
            Bundle b = new Bundle();
            Log.i("schoolapp", "Reply start");
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();
            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            for (Map.Entry<Integer, String> entry : hm.entrySet()) {
                Log.i("schoolapp", entry.getKey() + " : " + entry.getValue());
                postData.add(new BasicNameValuePair("answer[" + entry.getKey() + "]", entry.getValue()));
            }
            postData.add(new BasicNameValuePair("password", passwd));
            postData.add(new BasicNameValuePair("noticeId", ntc.get("id")));
            // The reply is parsed as JSON; anything that fails to parse or lacks code or msg ends
            // in the catch, which shows the network-error text.
            String response = httpClient.doPost("notice/updateAnswer3", postData);
            try {
                JSONObject jsonObject = new JSONObject(response);
                int code = jsonObject.getInt("code");
                Message msg = new Message();
                b.putString("msg", jsonObject.getString("msg"));
                msg.setData(b);
                msgHandler.sendMessage(msg);
                // On code 1 the returned notice replaces the stored one before the screen closes;
                // other codes keep the form open for another try.
                if (code == 1) {
                    ntcMgr.updateAnswer(ntc.get("id"), jsonObject.getString("notice"));
                    finish();
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.i("schoolapp", e.getMessage() + "  Exception found");
                Message msg = new Message();
                b.putString("msg", getString(R.string.netError));
                msg.setData(b);
                msgHandler.sendMessage(msg);
            }
        }
    }
    /**
     * Tells the server the notice was read; the reply is not read.
     */
    class ReadRunnable implements Runnable {
        public void run() {
            AppHttpClient httpClient = AppHttpClient.getThreadSafeClient();

            List<NameValuePair> postData = new ArrayList<NameValuePair>();
            postData.add(new BasicNameValuePair("noticeId", ntc.get("id")));
            httpClient.doPost("notice/updateIsRead", postData);
        }
    }
}
