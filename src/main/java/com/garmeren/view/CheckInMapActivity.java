/*
 * Sends a check-in for a cached event, or offers to share that event's location. The "wantto"
 * extra chooses between the two: "check" (the default) shows submit and cancel, and "send" shows
 * only the next button. onCreate closes the screen at once when the event id is not in DataCache.
 * Submitting starts CheckInMapTask in the background and closes the screen without waiting for the
 * result.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.MapDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ShareAlertDialog;

public class CheckInMapActivity extends Activity implements View.OnClickListener {

	private BackButton backBtn;
	private Button submitBtn;
	private Button cancelBtn;
	private Button nextBtn;
	private TextView titleView;
	private TextView infoView;
	private EditText inputText;
	private DeviceLocationInfo event;
	private Integer eventId;
	/**
	 * Stays "check" when the intent has no "wantto" extra. A value other than "check" or "send"
	 * leaves every button shown.
	 */
	private String wantto = "check";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.checkin_map);
		initParas();
		if (event == null) {
			finish();
		} else {
			initView();
		}
	}
	@Override
	public void onResume(){
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.CHECK_IN));
	}

	private void initParas() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle.containsKey("wantto")) {
			wantto = bundle.getString("wantto");
		}
		eventId = bundle.getInt("eventId");
		event = DataCache.eventCache.get(eventId);

	}

	private void initView() {
		titleView = (TextView) findViewById(R.id.title);
		infoView = (TextView) findViewById(R.id.infoView);
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		// As in the other form screens, this reads the label left by the previous screen, before
		// onResume sets CHECK_IN.
		backBtn.setText(CommonDao.getInstance().getNavigate());
		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
		cancelBtn = (Button) findViewById(R.id.cancelBtn);
		cancelBtn.setOnClickListener(this);
		nextBtn = (Button) findViewById(R.id.nextBtn);
		nextBtn.setOnClickListener(this);
		inputText = (EditText) findViewById(R.id.inputText);

		if ("check".equals(wantto)) {
			titleView.setText(ApplicationContext.getResString(R.string.CHECK_IN));
			infoView.setText(ApplicationContext.getResString(R.string.MESSAGE_CHECK_IN));
			nextBtn.setVisibility(View.GONE);
		} else if ("send".equals(wantto)) {
			titleView.setText(ApplicationContext.getResString(R.string.SHARE_LOCATION));
			infoView.setText(ApplicationContext.getResString(R.string.MESSAGE_SHARE_LOCATION));
			submitBtn.setVisibility(View.GONE);
			cancelBtn.setVisibility(View.GONE);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.submitBtn:
			String input = inputText.getText().toString();
			// Empty input does nothing. Any other text is sent as the minute argument.
			if (!"".equals(input)) {
				CheckInMapTask checkInMapTask = new CheckInMapTask(eventId, input);
				checkInMapTask.execute();
				// The activity finishes right away, so any error from the task is never shown to
				// the user.
				finish();
			}
			break;
		case R.id.cancelBtn:
			finish();
			break;
		case R.id.nextBtn:
			// Opens the share dialog with the event's id, device name and type. The remaining
			// arguments are fixed values.
			ShareAlertDialog alert =new ShareAlertDialog(CheckInMapActivity.this,
					event.getID().toString(), event.getDeviceName(), "", event
							.getType().toString(), "1", "1", "",
					"","");
			alert.show();
			break;
		default:
		}

	}

	/**
	 * Holds its own copies of the event id and the input text, so the background call does not
	 * read the finishing activity's fields.
	 */
	private class CheckInMapTask extends AsyncTask<Object, Object, Object> {
		private Integer eventId;
		private String minute;

		public CheckInMapTask(Integer eventId, String minute) {
			this.eventId = eventId;
			this.minute = minute;
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				MapDao.getInstance().checkIn(eventId.toString(), "", minute, null,
						null, null);
			} catch (Exception e) {
				// Failures are only printed, since nothing in the UI waits for the outcome.
				e.printStackTrace();
			}

			return null;
		}
	}
}
