/*
 * Composes an email or SMS invitation, either to a named event or to the app itself, from the
 * extras it is started with. init reads the extras into fields and builds the default title and
 * bodies. The action extra decides the flow: email (action 1) finishes the screen at once, while
 * SMS (action 2) waits for the submit button. In both cases GetShortUrlTask registers the share
 * through CommonDao.sendShare on a background thread. Only when the reply's ret is true does it
 * read the returned short link and open the mail or messaging app for the recipients in followers.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.view.component.BackButton;

import java.util.Map;

/**
 * Send an invite by email or SMS
 *
 */
public class ShareFormActivity extends Activity implements View.OnClickListener {
    private BackButton backBtn;
    private Button submitBtn;

    private String eventId;
    private String eventName;
    private String itemId;
    private String eventType;
    private String type;
    private String report;
    private String destId;
    private String followerType;


    /**
     * Recipient string; sendEmail splits it on semicolons into separate addresses, while sendSMS
     * passes it whole as the address.
     */
    private String followers;

    private EditText contentView;

    private String emailTitle;
    private String emailContent;
    private String smsContent;

    /**
     * Set from the action extra and read again inside GetShortUrlTask to choose email or SMS after
     * the share call returns.
     */
    private int action;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_form);
        init();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores this screen's caption in the shared CommonDao so the next screen opened can show
        // it on its back button, just as init reads it back with getNavigate for this screen.
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MESSAGE_CONTENT));
    }

    public void init() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);

        submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);

        contentView = (EditText) findViewById(R.id.contentView);

        Intent in = getIntent();
        //1: email, 2: sms
        action = in.getExtras().getInt("action");

        eventId = in.getExtras().getString("eventId");
        eventName = in.getExtras().getString("eventName");
        itemId = in.getExtras().getString("itemId");
        eventType = in.getExtras().getString("eventType");
        type = in.getExtras().getString("type");
        report = in.getExtras().getString("report");
        destId = in.getExtras().getString("destId");
        followerType = in.getExtras().getString("followerType");
        followers = in.getExtras().getString("followers");

        //event invite form
        if (eventName != null && eventName.length() > 0) {
            // Event invite texts name the sender from CommonDao and the event; the event link is
            // appended later, only once the short URL is known.
            emailTitle = CommonDao.getInstance().getFirstName() + " " + CommonDao.getInstance().getLastName()
                    + " would like to invite you to join the event of " + eventName;
            emailContent = CommonDao.getInstance().getFirstName() + " " + CommonDao.getInstance().getLastName()
                    + " would like to invite you to join the event of "
                    + eventName + " and share locations, photos, voice notes and messages with you. \n";

            smsContent = "Hello, I would like to invite you to join the event of " + eventName
                    + " and share locations, photos, voice notes and messages with you. \n";
        } else {
            //app invite form
            emailTitle = "Invitation of Sharelink for Android app";
            emailContent = "Hi\nI'm using the Sharelink for Android app,  a smarter way to share, browser, search and socialize. Please visit  http://www.sharelink.example, for more details on the app and free download.";
            smsContent = "Hi\nI'm using the Sharelink for Android app,  a smarter way to share, browser, search and socialize. Please visit  http://www.sharelink.example, for more details on the app and free download.";
        }

        // Email mode never waits for the user: the body is filled, the share task starts, and the
        // activity reports RESULT_OK with flag true and finishes while the task is still running.
        if (action == 1) {
            contentView.setText(emailContent);
            new GetShortUrlTask().execute();
            Intent intent = new Intent();
            Bundle paras = new Bundle();
            paras.putBoolean("flag", true);
            intent.putExtras(paras);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else if (action == 2) {
            //sms
            contentView.setText(smsContent);
        }
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.backBtn:
                finish();
                break;
            case R.id.submitBtn:
                // Same sequence as email mode in init; for SMS this is the only path that starts
                // the task, so any text the user edited is what sendSMS later reads from
                // contentView.
                new GetShortUrlTask().execute();
                Intent intent = new Intent();
                Bundle paras = new Bundle();
                paras.putBoolean("flag", true);
                intent.putExtras(paras);
                setResult(Activity.RESULT_OK, intent);
                finish();
                break;
            default:
                break;
        }
    }


    private class GetShortUrlTask extends AsyncTask {
        private Map<String, Object> result;
        private String shortUrl;
        private String SENT = "SMS_SENT";

        public GetShortUrlTask() {
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // The fifth argument is fixed at "30" and the seventh is empty; a thrown exception
                // leaves result null, which skips sending altogether.
                result = CommonDao.getInstance(ShareFormActivity.this)
                        .sendShare(eventId, itemId, eventType, type, "30", report, "", destId, followers, followerType);
            } catch (Exception e) {
                e.printStackTrace();
            }

            if (result != null) {
                // The Boolean(String) constructor yields true only for the text "true" in any
                // letter case, so any other ret value means no message is sent.
                Boolean ret = new Boolean(result.get("ret").toString());
                if (ret) {
                    shortUrl = result.get("shorturl").toString();
                    switch (action) {
                        case 1:
                            sendEmail(followers);
                            break;
                        case 2:
                            sendSMS(followers);
                            break;
                        default:
                            break;
                    }
                }
            }
            return null;
        }

        private void sendEmail(String sendTo) {
            // For event invites the body is rebuilt from the on-screen text plus the link, giving
            // that text followed by "Please click <shortUrl> to view the event."; app invites keep
            // the fixed emailContent and ignore edits.
            if (eventName != null && eventName.length() > 0) {
                //event invite form
                emailContent = contentView.getText().toString() + "Please click " + shortUrl + " to view the event.";
            }

            //send email by mobile
            Uri uri = Uri.parse("mailto:");
            Intent intent = new Intent(Intent.ACTION_SEND, uri);
            // A recipient string "a;b" becomes the two-element array {"a", "b"}, the array form
            // EXTRA_EMAIL takes.
            intent.putExtra(Intent.EXTRA_EMAIL, sendTo.split(";"));
            intent.setType("text/html");

            intent.putExtra(Intent.EXTRA_TEXT, emailContent);
            intent.putExtra(Intent.EXTRA_SUBJECT, emailTitle);

            ShareFormActivity.this.startActivity(intent);
        }


        /**
         * @param sendTo
         */
        private void sendSMS(String sendTo) {
            // Mirrors sendEmail: only event invites use the edited text plus the short link, while
            // the app invite uses the fixed smsContent.
            if (eventName != null && eventName.length() > 0) {
                //event invite form
                smsContent = contentView.getText().toString() + "Please click " + shortUrl + " to view the event.";
            }

            Intent mIntent = new Intent(Intent.ACTION_VIEW);
            // address and sms_body prefill the messaging app's compose screen; the recipient
            // string is passed unsplit.
            mIntent.putExtra("address", sendTo);
            mIntent.putExtra("sms_body", smsContent);
            mIntent.setType("vnd.android-dir/mms-sms");
            mIntent.putExtra("exit_on_sent", true);
            mIntent.putExtra("compose_mode", true);
            // Any failure to start the messaging app, such as no activity handling the intent, is
            // caught and ignored, so the user gets no feedback.
            try {
                startActivityForResult(mIntent, 3);
            } catch (Exception e) {

            }
        }
    }
}
