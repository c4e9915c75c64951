/*
 * Collects forwarding options for one item: a target chosen through SelectEventDialog, an optional
 * link flag, and an optional read-then-delete duration. SelectEventDialog reports the choice
 * through callback, which puts display text in emailView and the target ID in its tag; sendForward
 * reads that tag. When there is no itemId or the type is not 0, 3 or 4, the item is forwarded
 * immediately with ForwardItemTask. Otherwise the options are merged into the memo JSON and
 * ForwardAndSendActivity opens with action 14. When that screen returns RESULT_OK, this one closes
 * as well.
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
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.SelectEventDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.ForwardItemTask;

import org.json.JSONException;
import org.json.JSONObject;

public class ForwardFormActivity extends Activity implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, CallbackHandler {

	private BackButton backBtn;
	private Button doneBtn;
	private Spinner durationView;
	private ImageButton emailBtn;
	private EditText emailView;
	private TextView commaDurationTag;
	private CheckBox linkCurrentView;
	private CheckBox readDeleteView;
	private ProgressDialog progress;

	private Integer itemId;
	private Integer itemType;

	private String selection;
	private String title;
	private String description;
	private String audioUrl;
	private String memo;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.forward_form);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores this screen's label as the shared navigation text, the same value init reads for
		// the back button's caption.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.FORWARD));
	}

	public void init() {
		emailView = (EditText) findViewById(R.id.emailView);
		emailBtn = (ImageButton) findViewById(R.id.emailBtn);
		emailBtn.setOnClickListener(this);
		commaDurationTag = (TextView) findViewById(R.id.commaDurationTag);
		linkCurrentView = (CheckBox) findViewById(R.id.linkCurrentView);
		readDeleteView = (CheckBox) findViewById(R.id.readDeleteView);
		readDeleteView.setOnCheckedChangeListener(this);

		durationView = (Spinner) findViewById(R.id.durationView);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);

		// The duration spinner starts at its first entry and stays hidden until onCheckedChanged
		// shows it for the read-then-delete checkbox.
		ArrayAdapter<CharSequence> durationAdapter = new ArrayAdapter<CharSequence>(this, android.R.layout.simple_spinner_item, Constants.DURATIONS);
		durationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		durationView.setAdapter(durationAdapter);
		durationView.setSelection(0);
		durationView.setVisibility(View.GONE);

		Intent in = getIntent();
		Bundle para = in.getExtras();

		// itemType is required; without it the screen closes.
		if (para.containsKey("itemType")) {
			itemType = para.getInt("itemType");

			if (para.containsKey("itemId")) {
				itemId = para.getInt("itemId");
				// These item types go on to ForwardAndSendActivity in sendForward, so the done
				// button is relabelled as a next step.
				if (itemType == 0 || itemType == 3 || itemType == 4) {// photo,
																		// message or location
					doneBtn.setText(ApplicationContext.getResString(R.string.NEXT));
				}
			}
			if (para.containsKey("selection")) {
				selection = para.getString("selection");
			}
			if (para.containsKey("title")) {
				title = para.getString("title");
			}
			if (para.containsKey("description")) {
				description = para.getString("description");
			}
			if (para.containsKey("audioUrl")) {
				audioUrl = para.getString("audioUrl");
			}
			if (para.containsKey("memo")) {
				memo = para.getString("memo");
			}

		} else {
			finish();
		}

	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.doneBtn:
			sendForward();
			break;
		case R.id.emailBtn:
			SelectEventDialog.show(this, null, this);
			break;
		default:
			break;
		}
	}

	public void sendForward() {
		// The tag, which callback sets to the chosen target ID, is what gets checked; text typed
		// into emailView does not count as a selection.
		if (emailView.getTag() == null || emailView.getTag().toString().length() == 0) {
			Alert.showMessage(ApplicationContext.getResString(R.string.TIP_SELECT_ONE));
			return;
		}

		String timer = null;
		if (readDeleteView.isChecked()) {
			// timer is the DURATIONS entry at the spinner's position, and it is set only when the
			// read-then-delete box is checked.
			timer = Constants.DURATIONS[durationView.getSelectedItemPosition()].toString();
		}
		String link = null;

		if (linkCurrentView.isChecked()) {
			link = "1";
		}

		// Forwards immediately when there is no itemId or the type is not 0, 3 or 4; otherwise it
		// goes on to the second screen.
		if (itemId == null || !(itemType == 0 || itemType == 3 || itemType == 4)) {
			progress = Alert.showProgress(this);

			// Non-empty callback arguments mean success and close the screen; the progress dialog
			// is dismissed either way.
			new ForwardItemTask(emailView.getTag().toString(), itemId, itemType, timer, selection, link, new CallbackHandler() {
				@Override
				public void callback(Object... paras) {
					if (paras != null && paras.length > 0) {
						finish();
					}
					progress.dismiss();
				}
			}).execute();
		} else {
			try {
				// Adds the target and options to the incoming memo under the keys
				// ForwardAndSendActivity reads back. Null options are left out, so that screen's
				// has checks leave them null.
				JSONObject memoJson = new JSONObject(memo);
				memoJson.put("eventId", emailView.getTag().toString());
				memoJson.put("itemId", itemId);
				memoJson.put("itemType", itemType);
				if (timer != null) {
					memoJson.put("timer", timer);
				}
				if (selection != null) {
					memoJson.put("selection", selection);
				}
				if (link != null) {
					memoJson.put("linkto", link);
				}

				Intent nextIn = new Intent(this, ForwardAndSendActivity.class);
				Bundle nextPara = new Bundle();
				nextPara.putInt("itemType", itemType);
				nextPara.putInt("action", 14);
				nextPara.putString("memo", memoJson.toString());
				nextIn.putExtras(nextPara);
				// Request code 14 is one of the two codes onActivityResult treats as closing this
				// form.
				startActivityForResult(nextIn, 14);
			} catch (JSONException je) {
				je.printStackTrace();
			}
		}

	}

	@Override
	public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
		if (isChecked) {
			durationView.setVisibility(View.VISIBLE);
			commaDurationTag.setVisibility(View.VISIBLE);
		} else {
			durationView.setVisibility(View.GONE);
			commaDurationTag.setVisibility(View.GONE);
		}

	}

	@Override
	public void callback(Object... paras) {
		// Expects at least two arguments: the first is the display text, the second is the target
		// ID stored in the tag.
		emailView.setText(paras[0].toString());
		emailView.setTag(paras[1].toString());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);

		if (resultCode == RESULT_OK) {
			// When the second screen finishes with RESULT_OK, this form closes too, so the user
			// goes straight back to the screen that opened it.
			if (requestCode == 14 || requestCode == 15) {
				finish();
			}
		}
	}

}
