/*
 * Lets the user type a message and posts it as a social-network share of the item given in the
 * start extras. initParas copies the extras into fields before initView wires the buttons. On
 * submit the text and the connection are checked, and ShareSocialNetworkTask then sends the
 * message through CommonDao.sendShare in the background.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;

public class ShareSocialNetworkActivity extends Activity implements View.OnClickListener {
    private BackButton backBtn;
    private Button submitBtn;

    private String id;
    private String pid;
    private String eventtype;
    private String type;
    private String report;
    /**
     * Fixed value passed as the fifth sendShare argument; nothing in the class changes it.
     */
    private String exp = "1";
    private String destid;

    private EditText inputText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_social_network);
        initParas();
        initView();
    }

    @Override
    public void onResume() {
        super.onResume();
        CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MESSAGE));
    }

    /**
     * Reads from the launching intent's extras; keys that are absent leave their fields null.
     */
    private void initParas() {
        Intent in = getIntent();
        Bundle paras = in.getExtras();
        id = paras.getString("id");
        pid = paras.getString("pid");
        eventtype = paras.getString("eventtype");
        type = paras.getString("type");
        report = paras.getString("report");
        destid = paras.getString("destid");
    }

    private void initView() {
        backBtn = (BackButton) findViewById(R.id.backBtn);
        backBtn.setText(CommonDao.getInstance().getNavigate());
        backBtn.setOnClickListener(this);

        submitBtn = (Button) findViewById(R.id.submitBtn);
        submitBtn.setOnClickListener(this);

        inputText = (EditText) findViewById(R.id.inputText);
    }

    @Override
    public void onClick(View view) {

        switch (view.getId()) {

            case R.id.backBtn:
                finish();
                break;
            case R.id.submitBtn:
                String msg = inputText.getText().toString();
                // An empty message does nothing and leaves the screen open; whitespace-only text
                // is not empty and is sent.
                if (!msg.equals("")) {
                    // Without a connection an alert is shown and the method returns before any
                    // task is created, so the screen stays open for another try.
                    if (!CommonDao.getInstance(ShareSocialNetworkActivity.this).hasConnectInternet()) {
                        Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
                        return;
                    }

                    ShareSocialNetworkTask task = new ShareSocialNetworkTask(msg);
                    task.execute();
                    // The activity closes right after starting the task and does not wait for or
                    // report the share's outcome.
                    finish();
                }
                break;

            default:
                break;

        }
    }


    private class ShareSocialNetworkTask extends AsyncTask {
        private String msg;

        public ShareSocialNetworkTask(String msg) {
            this.msg = msg;
        }

        @Override
        protected Object doInBackground(Object... objects) {
            try {
                // The recipient list is empty and the last argument is fixed at "3"; the returned
                // value is discarded and failures only print a stack trace.
                CommonDao.getInstance(ShareSocialNetworkActivity.this)
                        .sendShare(id, pid, eventtype, type, exp, report, msg, destid, "", "3");
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

    }
}
