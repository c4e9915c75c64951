/*
 * Collects recipient emails, plus an optional timer from the duration spinner that shows while the
 * check box is ticked, for sending an item. Item types 0, 3 and 4 forward an enriched memo JSON to
 * ForwardAndSendActivity; other types send directly with SendItemTask. init reads the item extras
 * and closes the screen if a required one is missing. The contact dialog fills the email field
 * through callback, and onActivityResult copies picked emails or closes this form once a follow-up
 * screen reports success.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Spinner;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.SelectContactDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.SendItemTask;

import org.json.JSONException;
import org.json.JSONObject;

public class NudgeFormActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, CallbackHandler {

	private BackButton backBtn;
	private Button doneBtn;
	/**
	 * Set from the required extras in init; itemType indexes Constants.CONVERT_SHARE and decides
	 * whether sending goes through the forward screen.
	 */
	private Integer eventId;
	private EditText subjectView;
	private EditText emailView;
	private CheckBox readDeleteView;
	private Spinner durationView;

	private ProgressDialog progress;

	private ImageButton emailBtn;

	private Integer itemId;

	private Integer itemType;

	/**
	 * JSON text from the optional "memo" extra; it is parsed in sendNudge for forwarded item
	 * types.
	 */
	private String memo;

	private String description;

	private String title;

	private String audioUrl;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nugde_form);
		this.init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores the send label so the next screen's back button shows it, as NestedActivity.init
		// does when it reads it.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.SEND));
	}

	public void init() {
		subjectView = (EditText) findViewById(R.id.subjectView);
		emailView = (EditText) findViewById(R.id.emailView);
		readDeleteView = (CheckBox) findViewById(R.id.readDeleteView);
		readDeleteView.setOnCheckedChangeListener(this);
		durationView = (Spinner) findViewById(R.id.durationView);
		emailBtn = (ImageButton) findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(this);
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);

		ArrayAdapter<CharSequence> durationAdapter = new ArrayAdapter<CharSequence>(
				this, android.R.layout.simple_spinner_item,
				Constants.DURATIONS);
		durationAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationView.setAdapter(durationAdapter);
		// Starts on the first duration and stays hidden until the check box is ticked;
		// onCheckedChanged toggles it.
		durationView.setSelection(0);
		durationView.setVisibility(View.GONE);
		Intent in = getIntent();
		Bundle para = in.getExtras();
		// All three ids are required, or the activity finishes without showing a form; when they
		// are present, the done button reads NEXT.
		if (para.containsKey("eventId") && para.containsKey("itemId")
				&& para.containsKey("itemType")) {
			eventId = para.getInt("eventId");
			if(para.containsKey("itemId")){
				itemId = para.getInt("itemId");
				doneBtn.setText(ApplicationContext.getResString(R.string.NEXT));
			}
			itemType = para.getInt("itemType");
			if (para.containsKey("title")) {
				this.title = para.getString("title");
			}
			if (para.containsKey("description")) {
				this.description = para.getString("description");
			}
			if (para.containsKey("audioUrl")) {
				this.audioUrl = para.getString("audioUrl");
			}
			if (para.containsKey("memo")) {
				this.memo = para.getString("memo");
			}
		} else {
			finish();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request 7 returns picked addresses in the "emails" extra, and 14 or 15 mean a follow-up
		// screen succeeded, so this form closes too; results that are not RESULT_OK change
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case 7:
				emailView.setText(intent.getExtras().getString("emails"));
				break;
			case 14:
			case 15:
				finish();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.doneBtn:
			sendNudge();
			break;
		case R.id.emailBtn:
			// The dialog reports the chosen addresses through this activity's callback.
			SelectContactDialog.show(this, null, this);
			break;
		}
	}

	public void sendNudge() {
		if (emailView.getText().toString() == null
				|| emailView.getText().toString().length() == 0)
			Alert.showMessage(ApplicationContext.getResString(R.string.TIP_SELECT_EMAIL));
		else {
			// The memo JSON gains the email, both ids, the type and, if the box is ticked, the
			// chosen duration text; request code 15 makes a successful return close this form.
			if(itemId!=null&&(itemType==0||itemType==3||itemType==4)){
				try {
					JSONObject memoJson = new JSONObject(memo);
					memoJson.put("email", emailView.getText().toString());
					memoJson.put("eventId", eventId);
					memoJson.put("itemId", itemId);
					memoJson.put("itemType", itemType);
					if(readDeleteView.isChecked())
						memoJson.put("timer", Constants.DURATIONS[durationView.getSelectedItemPosition()].toString());
					Intent nextIn = new Intent(this,ForwardAndSendActivity.class);
					Bundle nextPara = new Bundle();
					nextPara.putInt("itemType", itemType);
					nextPara.putInt("action", 15);
					nextPara.putString("memo", memoJson.toString());
					nextIn.putExtras(nextPara);
					startActivityForResult(nextIn, 15);
				} catch (JSONException je) {
					je.printStackTrace();
				}
			}else{
				// The progress dialog stays up until the task's callback, which dismisses it and
				// closes the form only when the task returns a non-empty result.
				progress = Alert.showProgress(this);
				SendItemTask task = new SendItemTask(subjectView.getText()
						.toString(), emailView.getText().toString(),
						eventId != null ? eventId.toString() : null, itemId,
						Constants.CONVERT_SHARE[itemType],
						readDeleteView.isChecked() ? Constants.DURATIONS[durationView
								.getSelectedItemPosition()].toString() : null,
						new CallbackHandler() {
	
							@Override
							public void callback(Object... paras) {
								if (paras != null && paras.length > 0) {
									finish();
								}
								progress.dismiss();
							}
	
						});
				task.execute();
			}
		}
	}

	@Override
	public void callback(Object... paras) {
		// Puts the first value from the contact dialog into the email field, replacing any typed
		// text.
		if (paras != null && paras.length > 0) {
			emailView.setText(paras[0].toString());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			durationView.setVisibility(View.VISIBLE);
		} else {
			durationView.setVisibility(View.GONE);
		}
	}

}
