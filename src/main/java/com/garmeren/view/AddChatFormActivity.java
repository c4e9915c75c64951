/*
 * Screen for composing a text or voice chat message for one event, which it takes from DataCache
 * by the "eventId" extra; pre-recorded audio and a recipient may also arrive as extras. The user
 * can type a title and subject, record audio, pick a read-delete duration and attach a location
 * chosen on EventMapActivity. Submitting turns the input into an Operation stored through
 * DatabaseManager and asks CommonDao to run pending operations, then finishes with the chosen
 * geocode as the result. For stick events without a recipient, SelectUserActivity opens first and
 * its result triggers the submit.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ExMediaRecorder;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.PopMenu;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddChatFormActivity extends Activity implements View.OnClickListener,View.OnLongClickListener {

	private BackButton backBtn;
	private Button readDeleteView;
	private Button doneBtn;
	private Button locationBtn;
	private ImageButton recordBtn;
	private PlayButton playBtn;
	private EditText titleView;
	private EditText subjectView;
	private Long size = 0l;
	private Long duration = 0l;
	/**
	 * Positive values are server event ids; other values are local ids stored negated, so -5
	 * becomes local id 5.
	 */
	private Integer eventId;
	/**
	 * A non-empty path makes submit send a voice message; otherwise a text message is sent.
	 */
	private String path;
	private String fileName;
	private String toName;
	private DeviceLocationInfo event;
	/**
	 * Counts recorded segments: each segment sent during recording uses the suffix " index" and
	 * then increments it, so after one early segment the final one gets " 2".
	 */
	private int index = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_chat_form);
		init();
	}

	private void init() {
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);

		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);

		recordBtn = (ImageButton) findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);

		playBtn = (PlayButton) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setOnLongClickListener(this);

		titleView = (EditText) findViewById(R.id.titleView);
		subjectView = (EditText) findViewById(R.id.subjectView);
		// The subject box is made as tall as the device is wide.
		subjectView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();

		locationBtn = (Button) findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);
		locationBtn.setTag(null);

		readDeleteView = (Button) findViewById(R.id.readDeleteView);
		readDeleteView.setOnClickListener(this);
		Intent intent = getIntent();
		Bundle para = intent.getExtras();
		// Without extras the screen closes at once, before the event lookup.
		if (para != null) {
			if (para.containsKey("eventId")) {
				eventId = para.getInt("eventId");
			}
		} else {
			finish();
			return;
		}
		event = DataCache.eventCache.get(eventId);
		if (para.containsKey("duration"))
			duration = para.getLong("duration");
		if (para.containsKey("path"))
			path = para.getString("path");
		if (para.containsKey("fileName"))
			fileName = para.getString("fileName");
		if (para.containsKey("size"))
			size = para.getLong("size");
		if (para.containsKey("to"))
			toName = para.getString("to");

		if (path != null && duration != null) {
			playBtn.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.GONE);
			playBtn.setText(duration + "\"");
		}
		// A known recipient shows a reply label. Startup type 6 shows the read-delete selector,
		// starting at "0", with a next label. Otherwise the selector is hidden.
		if(toName!=null){
			doneBtn.setText(ApplicationContext.getResString(R.string.REPLY));
		}else if (event.getStartUp().intValue() == 6) {
			readDeleteView.setVisibility(View.VISIBLE);
			readDeleteView.setText("0");
			doneBtn.setText(ApplicationContext.getResString(R.string.NEXT));
		} else {
			readDeleteView.setVisibility(View.GONE);
		}

		// The current position is attached up front for a map event the user does not own, or for
		// premium users with the photo-location setting on. The tag holds "lat,log" as the
		// geocode, while the text shows the address when one exists.
		if ((DeviceLocationInfo.STARTUP_MAP.byteValue() == event.getStartUp().byteValue() && !CommonDao
				.getInstance().isOwner(event.getEMail(), event.getAccountID()))
				|| (CommonDao.getInstance().isPremium() && SettingDao.getPhotoLocation(this))) {
			if (CommonDao.getInstance().getAddress() != null
					&& CommonDao.getInstance().getAddress().length() > 0)
				locationBtn.setText(CommonDao.getInstance().getAddress());
			else
				locationBtn.setText(CommonDao.getInstance().getLat() + ","
						+ CommonDao.getInstance().getLog());
			locationBtn.setTag(CommonDao.getInstance().getLat() + ","
					+ CommonDao.getInstance().getLog());
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			ExMediaRecorder.recycle();
			AudioSwitchPlayer.forceStop();
			finish();
			break;
		case R.id.doneBtn:
			// With a recipient the message is sent at once. A stick event first opens
			// SelectUserActivity with request 7, and onActivityResult submits after storing the
			// chosen users.
			if(toName!=null&&toName.length()>0)
				submit();
			else if(event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_STICK.intValue()){
				Intent selectIntent = new Intent(this,SelectUserActivity.class);
				startActivityForResult(selectIntent,7);
			}else
				submit();
			break;
		case R.id.recordBtn:
			showRecordDialog();
			break;
		case R.id.playBtn:
			if (path != null && path.length() > 0) {
				AudioSwitchPlayer.playOrStopAudio(AddChatFormActivity.this, path, playBtn);
			}
			break;
		case R.id.readDeleteView:
			// The chosen entry replaces the button text. "0" means none, and the send methods
			// parse any other text with Integer.parseInt as the item id.
			new AlertDialog.Builder(this)
					.setTitle(ApplicationContext.getResString(R.string.QUESTION_SELECT_READ_DELETE))
					.setItems(Constants.DURATIONS, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int i) {
							readDeleteView.setText(Constants.DURATIONS[i]);
						}
					})
					.setPositiveButton(ApplicationContext.getResString(R.string.CANCEL),new android.content.DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		case R.id.locationBtn:
			// A non-null tag means a location is attached, so the menu offers to repick or remove
			// it; otherwise the map opens directly.
			if (locationBtn.getTag() != null) {
				List<String> nameList = new ArrayList<String>();
				List<Integer> actionList = new ArrayList<Integer>();
				nameList.add("Select a Location");
				nameList.add("Remove location");
				actionList.add(0);
				actionList.add(1);

				PopMenu.show(this, new PopMenu.OnItemClickListener() {
					@Override
					public void onItemClick(int index) {
						if (index == 0) {
							goMapPin();
						} else if (index == 1) {
							removeGeocode();
						}
					}
				}, Gravity.RIGHT | Gravity.BOTTOM, nameList, null, actionList, locationBtn);
			} else {
				goMapPin();
			}
			break;
		}
	}

	/**
	 * Recording and playback stop before sending. The pending audio gets the suffix " index" only
	 * after early segments went out: with none, index stays 1 and there is no suffix; with one,
	 * the suffix is " 2".
	 */
	private void submit() {
		ExMediaRecorder.recycle();
		AudioSwitchPlayer.forceStop();
		if (path == null || path.length() == 0) {
			sendTextMessage();
		} else {
			sendAudioMessage(index>1?" "+index:"");
		}
		closeActivity();
	}

	private void goMapPin() {
		Intent in = new Intent(this, EventMapActivity.class);
		Bundle pa = new Bundle();
		pa.putInt("id", eventId);
		pa.putBoolean("modeFlag", true);
		in.putExtras(pa);
		startActivityForResult(in, 10);
	}

	private void removeGeocode() {
		locationBtn.setText("Location");
		locationBtn.setTag(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 10) {
				Bundle bundle = intent.getExtras();
				String geoCode = bundle.getString("geocode");
				locationBtn.setText(bundle.getString("address"));
				locationBtn.setTag(geoCode);
			}
			if (requestCode == 7) {
				toName = intent.getExtras().getString("users");
				submit();
			}
		}
	}

	/**
	 * The result carries "geocode" only while a location is attached.
	 */
	private void closeActivity() {
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		Bundle bundle = new Bundle();
		if (locationBtn.getTag() != null)
			bundle.putString("geocode", locationBtn.getTag().toString());
		intent.putExtras(bundle);
		finish();
	}

	private void showRecordDialog() {
		// Each message from the recorder carries one segment. Without finishFlag the segment is
		// sent at once as its own voice operation. With it, the segment becomes the pending audio,
		// shown on the play button and sent by submit.
		AudioRecordDialog.showAndRecord(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				duration = msg.getData().getLong("duration");
				path = msg.getData().getString("path");
				fileName = msg.getData().getString("fileName");
				size = msg.getData().getLong("size");
				if( !msg.getData().getBoolean("finishFlag")) {
					sendAudioMessage(" "+index);
					index++;
				} else {
					playBtn.setVisibility(View.VISIBLE);
					recordBtn.setVisibility(View.GONE);
					playBtn.setText(String.valueOf(duration) + "\"");
				}
			}
		}, false, true);
	}

	/**
	 * Builds the JSON payload with event id, type, time, message and title; a failing put is only
	 * printed, leaving a partial payload. The operation is stored before dealCache is asked to run
	 * operations, and the event's auto items are updated and deleted in between.
	 */
	private void sendTextMessage() {
		String title = titleView.getText().toString();
		String msg = subjectView.getText().toString();
		JSONObject json = new JSONObject();
		try {
			json.put("id", eventId.toString());
			json.put("type", Chat.TYPE_CHAT);
			json.put("takentime", System.currentTimeMillis());
			json.put("message", msg);
			json.put("title", title);
		} catch (Exception e) {
			e.printStackTrace();
		}
		Operation op = new Operation();
		if(eventId>0)
			op.setEventId(eventId);
		else
			op.setLocalId(-eventId);
		op.setAction(Operation.ACTION_ADD_TEXT);
		op.setParas(json.toString());
		if(toName!=null&&toName.length()>0){
			op.setTo(toName);
		}
		if (locationBtn.getTag() != null) {
			// For text messages the address field holds the location's text; voice messages put
			// the subject there instead.
			op.setAddress(locationBtn.getText().toString());
			op.setGeocode(locationBtn.getTag().toString());
		}

		if(!"0".equals(readDeleteView.getText().toString())) {
			op.setItemId(Integer.parseInt(readDeleteView.getText().toString()));
		}
		DatabaseManager.getInstance(this).saveOrUpdateOpera(op);
		DatabaseManager.getInstance().updateAutoItemTime(eventId,msg);
		DatabaseManager.getInstance().deleteAutoItems(eventId);
		CommonDao.getInstance(this).dealCache(this, "excute_operation");
	}

	/**
	 * Stores the recorded file as a voice operation whose address is the subject plus the suffix,
	 * e.g. "hello 2"; the parameter is that suffix string, not a number. The file path is also
	 * registered with insertFile after the operation is queued for execution.
	 */
	public void sendAudioMessage(String index) {
		Operation op = new Operation();
		op.setParas(fileName);
		op.setLocalPath(path);
		op.setAction(Operation.ACTION_ADD_VOICE);

		if(eventId>0)
			op.setEventId(eventId);
		else
			op.setLocalId(-eventId);
		op.setTime(System.currentTimeMillis());
		op.setSize(size);
		op.setDuration(duration);
		if (locationBtn.getTag() != null) {
			op.setGeocode(locationBtn.getTag().toString());
		}

		if(!"0".equals(readDeleteView.getText().toString())) {
			op.setItemId(Integer.parseInt(readDeleteView.getText().toString()));
		}
		if (subjectView.getText() != null && subjectView.getText().toString() != null && subjectView.getText().toString().length() > 0)
			op.setAddress(subjectView.getText().toString() + index);
		if(toName!=null&&toName.length()>0)
			op.setTo(toName);
		DatabaseManager.getInstance().deleteAutoItems(eventId);
		DatabaseManager.getInstance(this).saveOrUpdateOpera(op);
		CommonDao.getInstance(this).dealCache(this, "excute_operation");
		DatabaseManager.getInstance(this).insertFile(op.getLocalPath(), op.getLocalPath());
	}

	@Override
	public boolean onLongClick(final View view) {
		Alert.showConfirmAlert(this,ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						showRecordDialog();
					}
				});
		return false;
	}
}
