/*
 * Builds and submits a create-event form whose kind comes from a "startup" byte extra in the
 * launching intent. init shows or hides sections of the form for each kind, and closes the screen
 * at once when the extra is missing or zero. The done button runs createEvent, which checks the
 * fields that kind needs and then starts CreateEventTask. The task turns the form into a JSON
 * parameter string on an add-event Operation, saves it with DatabaseManager, may also save a
 * SyncItem for photo events, and on success returns the new id to the caller as "tempId". The
 * radio group, spinner, checkbox and contact callback listeners keep the form state that the task
 * later reads, and the progress field is shared by createEvent, the task and the folder dialog.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.DateTimeView;
import com.garmeren.view.component.SelectContactDialog;
import com.garmeren.view.handler.CallbackHandler;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class EventCreateActivity extends Activity implements View.OnClickListener,
		CompoundButton.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, CallbackHandler,
		AdapterView.OnItemSelectedListener {

	private EditText titleView;
	private EditText descriptionView;
	private EditText emailView;
	private CheckBox photoSyncBox;
	private CheckBox allowPostDataView;
	private LinearLayout selectFollowerArea;
	private LinearLayout photoSyncArea;
	private DateTimeView beginView;
	private DateTimeView endView;
	private RadioGroup toggleBtn;
	private Spinner applySpinner;
	/**
	 * Holds the spinner position plus one, written by onItemSelected; it is sent as shareFlag only
	 * for map events while the spinner is visible, and stays 0 until a selection event arrives.
	 */
	private Integer applyFlag = 0;
	private ArrayAdapter<String> adapter;
	private ImageButton addFollowerBtn;

	private ImageButton dirView;
	private EditText sourceView;
	private DateTimeView beginSyncView;
	private DateTimeView endSyncView;
	private CheckBox wifiView;
	private CheckBox locationView;
	private BackButton backBtn;
	private Button doneBtn;

	/**
	 * Kind of event read from the intent; it decides the layout in init, the checks in createEvent
	 * and the JSON built in doInBackground.
	 */
	private Byte startup;

	/**
	 * Shared progress dialog: createEvent and showDirTreeDiag assign it, and the task's
	 * onPostExecute or the folder scan cancels it.
	 */
	private ProgressDialog progress;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The layout must be set before init, or every findViewById there returns null.
		setContentView(R.layout.event_create_form);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		// init runs in onCreate before this, so the back button label set there is the navigate
		// value from before this screen's title replaces it.
		CommonDao.getInstance().setNavigate(
				ApplicationContext.getResString(R.string.CREATE_EVENT));

	}

	public void init() {
		titleView = (EditText) findViewById(R.id.titleView);
		descriptionView = (EditText) findViewById(R.id.descriptionView);
		emailView = (EditText) findViewById(R.id.emailView);

		photoSyncBox = (CheckBox) findViewById(R.id.photoSyncBox);
		photoSyncBox.setOnCheckedChangeListener(this);
		allowPostDataView = (CheckBox) findViewById(R.id.allowPostDataView);
		beginView = (DateTimeView) findViewById(R.id.beginView);
		// Passes this activity to beginView as its listener; onClick handles the R.id.beginView id
		// by moving the end time.
		beginView.setOutListener(this);
		endView = (DateTimeView) findViewById(R.id.endView);

		toggleBtn = (RadioGroup) findViewById(R.id.toggleBtn);
		toggleBtn.setOnCheckedChangeListener(this);
		addFollowerBtn = (ImageButton) findViewById(R.id.addFollowerBtn);
		addFollowerBtn.setOnClickListener(this);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);

		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);

		selectFollowerArea = (LinearLayout) findViewById(R.id.selectFollowerArea);
		photoSyncArea = (LinearLayout) findViewById(R.id.photoSyncArea);

		applySpinner = (Spinner) findViewById(R.id.applySpinner);
		// The spinner entries are DeviceLocationInfo.weekFlags; position 0 maps to applyFlag 1 in
		// onItemSelected.
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_spinner_item,
				DeviceLocationInfo.weekFlags);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		applySpinner.setAdapter(adapter);
		applySpinner.setSelection(0);
		applySpinner.setOnItemSelectedListener(this);

		dirView = (ImageButton) findViewById(R.id.dirView);
		dirView.setOnClickListener(this);
		sourceView = (EditText) findViewById(R.id.sourceView);
		beginSyncView = (DateTimeView) findViewById(R.id.beginSyncView);
		// Sync start defaults to now while the sync end stays unset, and createEvent and the task
		// treat a null end as having no end bound.
		beginSyncView.setTime(System.currentTimeMillis());
		endSyncView = (DateTimeView) findViewById(R.id.endSyncView);
		wifiView = (CheckBox) findViewById(R.id.wifiView);
		locationView = (CheckBox) findViewById(R.id.locationView);

		// Without a "startup" extra the screen cannot choose a layout, so it finishes.
		if (getIntent().getExtras() != null
				&& getIntent().getExtras().containsKey("startup")) {
			startup = getIntent().getExtras().getByte("startup");
			// A zero kind closes the screen; finish does not stop the rest of init, but no branch
			// below matches it.
			if (startup.byteValue() == 0) {
				finish();
			} else if (DeviceLocationInfo.STARTUP_MAP.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				((RadioButton) findViewById(R.id.toggleRepeatBtn)).setChecked(true);
				beginView.setType(1);
				endView.setType(1);
				beginView.setVisibility(View.VISIBLE);
				endView.setVisibility(View.VISIBLE);
				beginView.setTime(System.currentTimeMillis());
				endView.setTime(System.currentTimeMillis() + 4 * 3600 * 1000);
				applySpinner.setVisibility(View.VISIBLE);
				toggleBtn.setVisibility(View.VISIBLE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.VISIBLE);
			} else if (DeviceLocationInfo.STARTUP_PHOTO.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.VISIBLE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.VISIBLE);
			} else if (DeviceLocationInfo.STARTUP_FAVOIRITE.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				allowPostDataView.setText(ApplicationContext.getResString(R.string.ONLY_HOST_SEE_COMMENT));
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.GONE);
				emailView.setVisibility(View.GONE);
			} else if (DeviceLocationInfo.STARTUP_ACTIVITY.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.VISIBLE);
			} else if (DeviceLocationInfo.STARTUP_QUIZ.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				allowPostDataView.setText(ApplicationContext.getResString(R.string.ONLY_HOST_SEE_COMMENT));
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.GONE);
				emailView.setVisibility(View.GONE);
			} else if (DeviceLocationInfo.STARTUP_TEST.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.VISIBLE);
			} else if (DeviceLocationInfo.STARTUP_STUDY.equals(startup)) {
				allowPostDataView.setVisibility(View.VISIBLE);
				beginView.setVisibility(View.GONE);
				endView.setVisibility(View.GONE);
				applySpinner.setVisibility(View.GONE);
				toggleBtn.setVisibility(View.GONE);
				photoSyncBox.setVisibility(View.GONE);
				photoSyncArea.setVisibility(View.GONE);
				selectFollowerArea.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.VISIBLE);
			}
		} else {
			finish();
		}

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 0x7 is read, and its "emails" extra replaces
		// the email field text.
		if (resultCode == RESULT_OK && requestCode == 0x7) {
			emailView.setText(data.getExtras().getString("emails"));
		}
	}

	@Override
	public void onClick(View v) {
		Long begin;
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.doneBtn:
			createEvent();
			break;
		case R.id.addFollowerBtn:
			// Passes this activity as the CallbackHandler, so the chosen contacts arrive through
			// callback and fill the email field.
			SelectContactDialog.show(EventCreateActivity.this, null, this);
			break;
		case R.id.beginView:
			// default end time is two hours after the chosen begin time
			begin = beginView.getTime();
			// Skips unset or non-positive times; for example, a begin of 10:00 moves the end to
			// 12:00 (plus 7,200,000 ms).
			if (begin != null && begin > 0) {
				endView.setTime(begin + 2 * 3600 * 1000);
			}
			break;
		case R.id.dirView:
			showDirTreeDiag();
			break;
		default:
			break;
		}
	}

	/**
	 * Checks run in this order and the first failure shows a toast and returns before any progress
	 * dialog is opened. A title is required except for activity, test and study events. Map events
	 * need both time texts. Photo events with sync ticked need a sync start, an end that is not
	 * before the start, and an existing source folder.
	 */
	public void createEvent() {
		if (startup != DeviceLocationInfo.STARTUP_ACTIVITY && startup != DeviceLocationInfo.STARTUP_TEST
				&& startup != DeviceLocationInfo.STARTUP_STUDY
				&& (titleView.getText().toString() == null || titleView.getText().toString().length() == 0)) {
			showMessage(ApplicationContext
					.getResString(R.string.TIP_ENTER_TITLE));
			return;
		}
		if (startup == DeviceLocationInfo.STARTUP_MAP
				&& (beginView.getText().toString() == null
						|| beginView.getText().toString().length() <= 0
						|| endView.getText().toString() == null || endView
						.getText().toString().length() <= 0)) {
			showMessage(ApplicationContext.getResString(R.string.TIP_ENTER_TIME));
			return;
		}

		if (startup == DeviceLocationInfo.STARTUP_PHOTO
				&& photoSyncBox.isChecked()) {
			if (beginSyncView.getTime() == null) {
				showMessage(ApplicationContext
						.getResString(R.string.TIP_ENTER_BEGIN_TIME));
				return;
			}
			if (endSyncView.getTime() != null
					&& endSyncView.getTime() < beginSyncView.getTime()) {
				showMessage(ApplicationContext
						.getResString(R.string.TIP_ENTER_TIME_THAN));
				return;
			}
			File dir = new File(sourceView.getText().toString());
			if (!dir.exists()) {
				showMessage(ApplicationContext
						.getResString(R.string.TIP_SOURCE_FOLDER_NOT_EXIST));
				return;
			}
		}

		// The progress dialog opens only after every check passes; onPostExecute cancels it.
		progress = Alert.showProgress(this);
		// The followers string is read here on the UI thread and handed to the task.
		new CreateEventTask(emailView.getText().toString()).execute();
	}

	/**
	 * Runs the save off the UI thread but reads the form views and the startup field of the
	 * activity directly.
	 */
	private class CreateEventTask extends AsyncTask {
		/**
		 * Set from the saved operation; while it stays null, because the kind matched no branch or
		 * an exception was thrown, onPostExecute leaves the screen open.
		 */
		private Integer tempId;

		private String followers;

		public CreateEventTask(String followers) {
			super();
			this.followers = followers;
		}

		/**
		 * Packs the form values into one JSON string; org.json drops a key whose value is null, so
		 * null arguments are left out, and on a put failure the partly filled object is still
		 * returned.
		 */
		private String parseParasJson(String title, String description,
				String inviteFlag, String postPhotoFlag,
				String checkInTime, String checkOutTime, String weekendFlag,
				String shareFlag, String startup, String followers,
				String createdate) {
			JSONObject json = new JSONObject();
			try {
				json.put("title", title);
				json.put("description", description);
				json.put("inviteFlag", inviteFlag);
				json.put("postPhotoFlag", postPhotoFlag);
				json.put("checkOutTime", checkOutTime);
				json.put("checkInTime", checkInTime);
				json.put("weekendFlag", weekendFlag);
				json.put("shareFlag", shareFlag);
				json.put("startup", startup);
				json.put("followers", followers);
				json.put("createdate", createdate);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return json.toString();
		}

		@Override
		protected Object doInBackground(Object... params) {
			try {
				Operation op = new Operation();
				op.setAction(Operation.ACTION_ADD_EVENT);
				// Map events send inviteFlag "1", both times as millisecond strings, and shareFlag
				// only when the spinner is visible (repeat mode). postPhotoFlag is "0" when the
				// allow box is ticked and "1" otherwise, as in every branch.
				if (startup.intValue() == DeviceLocationInfo.STARTUP_MAP.intValue()) {
					op.setParas(parseParasJson(titleView.getText().toString(),
							descriptionView.getText().toString(), "1",
							allowPostDataView.isChecked() ? "0" : "1",
							beginView.getTime().toString(),
							endView.getTime().toString(),
							DeviceLocationInfo.WEEKFLAG_SOCIAL.toString(),
							applySpinner.getVisibility() == View.VISIBLE ? applyFlag.toString() : null,
							startup.toString(), followers, null));
				} else if (startup.intValue() == DeviceLocationInfo.STARTUP_PHOTO.intValue()) {
					// Photo events send inviteFlag "0" and no times, shareFlag or creation date.
					op.setParas(parseParasJson(titleView.getText().toString(),
							descriptionView.getText().toString(), "0",
							allowPostDataView.isChecked() ? "0" : "1", null,
							null, DeviceLocationInfo.WEEKFLAG_SOCIAL.toString(),
							null, startup.toString(), followers, null));
				} else if (startup.intValue() == DeviceLocationInfo.STARTUP_ACTIVITY.intValue()
						|| startup == DeviceLocationInfo.STARTUP_TEST || startup == DeviceLocationInfo.STARTUP_STUDY) {
					op.setParas(parseParasJson(titleView.getText().toString(),
							descriptionView.getText().toString(), "0",
							allowPostDataView.isChecked() ? "0" : "1", null,
							null, DeviceLocationInfo.WEEKFLAG_SOCIAL.toString(),
							null, startup.toString(), followers, null));
				} else if (startup.intValue() == DeviceLocationInfo.STARTUP_FAVOIRITE.intValue()) {
					// Favourite events send no followers even though the email field holds text.
					op.setParas(parseParasJson(titleView.getText().toString(),
							descriptionView.getText().toString(), "0",
							allowPostDataView.isChecked() ? "0" : "1", null,
							null, DeviceLocationInfo.WEEKFLAG_SOCIAL.toString(),
							null, startup.toString(), null, null));
                } else if (startup.intValue() == DeviceLocationInfo.STARTUP_QUIZ.intValue()) {
                    // Quiz events send the same fields as favourite events.
                    op.setParas(parseParasJson(titleView.getText().toString(),
                            descriptionView.getText().toString(), "0",
                            allowPostDataView.isChecked() ? "0" : "1", null,
                            null, DeviceLocationInfo.WEEKFLAG_SOCIAL.toString(),
                            null, startup.toString(), null, null));
                } else {
                    // An unknown kind saves nothing and leaves tempId null.
                    return null;
                }
				DatabaseManager.getInstance(EventCreateActivity.this)
						.saveOrUpdateOpera(op);
				// The id is read from the operation after saving and links any sync item below to
				// it.
				tempId = op.getId();
				// Refreshes the event list so it includes the newly saved operation.
				EventDao.getInstance(EventCreateActivity.this).getAllEventList(false, null);
				// A sync item is written only for photo events with photo sync ticked, and only once
				// the operation has an id to link it to.
				if (startup.intValue() == DeviceLocationInfo.STARTUP_PHOTO.byteValue() && photoSyncBox.isChecked() && tempId != null) {
					SyncItem syncItem = SyncItem.generateItem(tempId,
							titleView.getText().toString(),
							sourceView.getText().toString());
					syncItem.begin = beginSyncView.getTime();
					// The sync end is copied only when positive, so an unset end stays at the
					// item's default.
					if (endSyncView.getTime() != null && endSyncView.getTime() > 0) {
						syncItem.end = endSyncView.getTime();
					}
					// Wifi and location options are stored as 1 or 0.
					syncItem.wifi = wifiView.isChecked() ? 1 : 0;
					syncItem.location = locationView.isChecked() ? 1 : 0;
					DatabaseManager.getInstance(EventCreateActivity.this)
							.saveOrUpdateSyncItem(syncItem);
				}
			} catch (Exception e) {
				// A failure is only printed; tempId may stay null and the screen stays open with
				// the form filled.
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			// Always cancels the dialog, whether or not the save worked.
			if (progress != null) {
				progress.cancel();
			}
			// On success it processes the "excute_operation" cache, refreshes the event list and
			// returns the new id as "tempId" with RESULT_OK before closing.
			if (tempId != null) {
				CommonDao.getInstance().dealCache(EventCreateActivity.this,
						"excute_operation");
				EventDao.getInstance().getAllEventList(false, null);
				Intent data = new Intent();
				Bundle b = new Bundle();
				b.putInt("tempId", tempId);
				data.putExtras(b);
				setResult(Activity.RESULT_OK, data);
				finish();
			}
		}

	}

	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The spinner's visibility also decides whether shareFlag is sent, so one-time mode (type
		// 0) sends none and repeat mode (type 1) sends applyFlag.
		switch (checkedId) {
		case R.id.toggleOneTimeBtn:
			applySpinner.setVisibility(View.GONE);
			beginView.setType(0);
			endView.setType(0);
			break;
		case R.id.toggleRepeatBtn:
			applySpinner.setVisibility(View.VISIBLE);
			beginView.setType(1);
			endView.setType(1);
			break;
		default:
			break;
		}
	}

	@Override
	public void callback(Object... paras) {
		// Only the first parameter is used, as the email text.
		if (paras != null && paras.length > 0) {
			emailView.setText(paras[0].toString());
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		switch (buttonView.getId()) {
		case R.id.photoSyncBox:
			// Shows the sync settings only while photo sync is ticked.
			photoSyncArea.setVisibility(isChecked ? View.VISIBLE : View.GONE);
			break;

		default:
			break;
		}
	}

	public void showMessage(String msg) {
		// Null or empty messages are ignored.
		if (msg != null && msg.length() != 0) {
			Toast toast = Toast.makeText(getApplicationContext(), msg,
					Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	/**
	 * Lists image folders from MediaStore and puts the chosen folder path into sourceView. The
	 * query runs on the UI thread, and the progress dialog is cancelled before the picker is
	 * built.
	 */
	public void showDirTreeDiag() {
		progress = Alert.showProgress(this);
		String[] projection = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor mImageCursor = managedQuery(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, null,
				null, null);
		// one folder path per image bucket name
		Map<String, String> map = new HashMap<String, String>();
		while (mImageCursor.moveToNext()) {
			String path = mImageCursor.getString(0);
			String name = mImageCursor.getString(1);

			// Keeps the first folder path seen for each bucket name, so later images in the same
			// bucket are skipped.
			if (!map.containsKey(name)) {
				// Cuts off the file name after the last slash; for example,
				// "/sdcard/DCIM/Camera/a.jpg" becomes "/sdcard/DCIM/Camera".
				path = path.substring(0, path.lastIndexOf("/"));
				map.put(name, path);
			}
		}

		final String[] keys = map.keySet().toArray(new String[map.size()]);
		final String[] pathes = map.values().toArray(new String[map.size()]);
		progress.cancel();
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// The picker shows folder paths and writes the chosen path into the source field.
		builder.setItems(pathes, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int item) {
				sourceView.setText(pathes[item]);
			}
		});

		builder.setNegativeButton(
				ApplicationContext.getResString(R.string.CANCEL),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		builder.show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// For example, picking the third entry (position 2) sets applyFlag to 3.
		applyFlag = position + 1;
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {

	}
}
