/*
 * Collects a check-in and a check-out time for one follower at one event and submits them off the
 * UI thread. onCreate inflates the layout, binds the views in initView, then reads the "eventId",
 * "followerId" and optional prefilled times from the launching intent in initPara. The submit
 * button validates the two times before starting CheckInMapTask, which calls MapDao.checkIn in the
 * background and then either closes the screen or shows an alert.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.MapDao;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DateTimeView;

public class FollowerCheckInActivity extends Activity implements View.OnClickListener {

	private BackButton backBtn;
	private Button submitBtn;

	private DateTimeView checkInView;
	private DateTimeView checkOutView;

	private Integer followerId;
	private Integer eventId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.checkinout);

		// initView must run before initPara, because initPara writes the prefilled times into the
		// DateTimeView fields that initView looks up.
		initView();
		initPara();

		if (eventId == null) {
			finish();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stores this screen's label as the shared navigation text, the same value initView reads
		// back for the back button's caption.
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.CHECK_IN));
	}

	public void initPara() {
		Intent in = getIntent();
		Bundle paras = in.getExtras();
		// Bundle.getInt yields 0 for a missing key, so both IDs are set to some value whenever
		// extras exist.
		eventId = paras.getInt("eventId");
		followerId = paras.getInt("followerId");
		// A time is prefilled only when its key is present; otherwise the picker keeps its own
		// initial state.
		if (paras.containsKey("checkInTime")) {
			checkInView.setTime(paras.getLong("checkInTime"));
		}
		if (paras.containsKey("checkOutTime")) {
			checkOutView.setTime(paras.getLong("checkOutTime"));
		}

	}

	private void initView() {
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setText(CommonDao.getInstance().getNavigate());

		submitBtn = (Button) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);

		checkInView = (DateTimeView) this.findViewById(R.id.checkInView);
		checkOutView = (DateTimeView) this.findViewById(R.id.checkOutView);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.submitBtn:
			// The null checks must come first, because the comparison below unboxes both times.
			// For example, check-in 1000 and check-out 900 gives the ordering alert, while equal
			// times are accepted.
			if (checkInView.getTime() == null || checkOutView.getTime() == null) {
				Alert.showTextAlert(this, "Begin time and End time should not be empty.");
			} else if (checkInView.getTime() > checkOutView.getTime()) {
				Alert.showTextAlert(this, "Begin time should less than End time.");
			}else {
				new CheckInMapTask().execute();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * The raw AsyncTask's result is either null for success or the caught exception, and
	 * onPostExecute uses that as the success flag.
	 */
	private class CheckInMapTask extends AsyncTask {

		public CheckInMapTask() {

		}

		@Override
		protected Object doInBackground(Object... objects) {

			try {
				// Both times go to the server as the decimal strings of their long values, with an
				// empty string and null in the second and third positions.
				MapDao.getInstance().checkIn(eventId.toString(), "", null, checkInView.getTime().toString(), checkOutView.getTime().toString(),
						followerId.toString());
			} catch (Exception e) {
				e.printStackTrace();
				// The exception is returned rather than thrown, so the failure reaches
				// onPostExecute on the UI thread.
				return e;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {
			// The activity closes only when checkIn succeeded; on failure the user is told and
			// can submit again.
			if (obj instanceof Exception) {
				Alert.showTextAlert(FollowerCheckInActivity.this, "Check in failed. Please try again.");
				return;
			}
			finish();

		}
	};

}
