/*
 * Builds a form that attaches a photo to a cached event, with an optional subject, description,
 * location, voice note and delete timer. The photo is queued as stored operations rather than
 * uploaded here. init reads the launch extras, looks the event up in DataCache and decides which
 * controls are shown. The camera, album, map and user-picker screens report back through
 * onActivityResult with request codes 0, 1, 10 and 7. submit compresses the photo to a path
 * derived from a generated URL and saves a photo Operation. When a recording exists it also saves
 * a voice Operation pointing at the photo one, then calls CommonDao.dealCache and finishes with
 * RESULT_OK.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.BitmapUtils;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.Constants;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.PopMenu;

import java.util.ArrayList;
import java.util.List;

/**
 * 添加图片表单页面
 */
public class AddPhotoFormActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {

	/**
	 * Key into DataCache.eventCache. In submit a positive value becomes the operation's event id
	 * and any other value is negated into a local id.
	 */
	private Integer eventId;
	/**
	 * Photo file to send; it comes from the extras, the camera capture path or the picked album
	 * item.
	 */
	private String filePath;
	/**
	 * Recipient for a direct reply. It comes from the "to" extra or the "users" result of
	 * SelectUserActivity, and when non-empty it is copied into the operation's to field.
	 */
	private String toName;

	private LinearLayout contentView;
	private BackButton backBtn;
	private Button doneBtn;

	private Button cameraBtn;
	private Button albumBtn;

	private ImageView sampleView;

	private EditText subjectView;
	private EditText descriptionView;
	/**
	 * The tag holds the geocode string sent with the photo and the text only labels it; a null tag
	 * means no location.
	 */
	private Button locationBtn;
	/**
	 * Shows "0" for no timer; any other text must parse with Integer.parseInt because submit
	 * stores it as the operation's item id.
	 */
	private Button readDeleteView;

	private ImageButton recordBtn;
	private PlayButton playBtn;

	private DeviceLocationInfo event;
	/**
	 * fileName, realPath and url are written by configParas and submit just before the operation
	 * is built.
	 */
	private String fileName;
	private String realPath;
	private Bitmap bitmap;
	private String url;

	/**
	 * The three audio fields stay null until audioHandler receives a recording.
	 */
	private String audioName;
	private String audioPath;
	private Long audioTime;

	/**
	 * Receives the recording result from AudioRecordDialog under the keys fileName, path and
	 * duration. It then swaps the record button for a play button labelled with the duration, so a
	 * duration of 12 shows as 12".
	 */
	public Handler audioHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			audioName = msg.getData().getString("fileName");
			audioPath = msg.getData().getString("path");
			audioTime = msg.getData().getLong("duration");
			playBtn.setText(audioTime.toString() + "\"");
			playBtn.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.GONE);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_photo_form);
		init();
	}

	public void init() {
		contentView = (LinearLayout) findViewById(R.id.contentView);

		sampleView = (ImageView) findViewById(R.id.sampleView);
		// Both sides use the device width, so the preview is square.
		sampleView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
		sampleView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);

		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);

		cameraBtn = (Button) findViewById(R.id.cameraBtn);
		cameraBtn.setOnClickListener(this);
		albumBtn = (Button) findViewById(R.id.albumBtn);
		albumBtn.setOnClickListener(this);

		subjectView = (EditText) findViewById(R.id.subjectView);
		descriptionView = (EditText) findViewById(R.id.descriptionView);
		locationBtn = (Button) findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);
		// Starts with no location; the block below or the map result may set one.
		locationBtn.setTag(null);

		readDeleteView = (Button) findViewById(R.id.readDeleteView);
		readDeleteView.setOnClickListener(this);

		recordBtn = (ImageButton) findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		playBtn = (PlayButton) findViewById(R.id.playBtn);
		// Hidden until audioHandler has a recording to play.
		playBtn.setVisibility(View.GONE);
		playBtn.setOnClickListener(this);
		playBtn.setOnLongClickListener(this);


		Intent intent = getIntent();
		Bundle para = intent.getExtras();
		// Without extras the form closes, and the return keeps init from reading the event.
		if (para != null) {
			if (para.containsKey("eventId"))
				eventId = para.getInt("eventId");
			if (para.containsKey("filePath"))
				filePath = para.getString("filePath");
			if (para.containsKey("to"))
				toName = para.getString("to");
		} else {
			finish();
			return;
		}

		// If the extras lack "eventId" or the event is not cached, there is no event to post to,
		// so the form closes.
		event = eventId == null ? null : DataCache.eventCache.get(eventId);
		if (event == null) {
			finish();
			return;
		}
		//判断是否是直聊
		if (toName != null && toName.length() > 0) {
			doneBtn.setText(ApplicationContext.getResString(R.string.REPLY));
		} else if (event.getStartUp().intValue() == 6) {
			readDeleteView.setVisibility(View.VISIBLE);
			readDeleteView.setText("0");
			doneBtn.setText(ApplicationContext.getResString(R.string.NEXT));
		} else
			readDeleteView.setVisibility(View.GONE);

		//非所有者的地图事件，或开启了照片位置的高级用户，默认带上当前位置
		if(((DeviceLocationInfo.STARTUP_MAP.byteValue() == event.getStartUp().byteValue() && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID())) || (CommonDao.getInstance().isPremium() && SettingDao
				.getPhotoLocation(this)))) {
			// The label prefers the resolved address and falls back to the raw coordinates, while
			// the tag below always holds the coordinates.
			if (CommonDao.getInstance().getAddress() != null
					&& CommonDao.getInstance().getAddress().length() > 0)
				locationBtn.setText(CommonDao.getInstance().getAddress());
			else
				locationBtn.setText(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog() + ",15000");

			//设置了位置时，拼接geocode字串中必须用','拼
			locationBtn.setTag(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog() + ",15000");
		}

		// A photo passed in by the caller is shown at once and the camera and album buttons are
		// hidden; otherwise the user must capture or pick one.
		if (filePath != null && filePath.length() > 0) {
			Bitmap bitmap = FileManager.getInstance()
					.loadPhotoFromSD(filePath, SettingDao.getPhotoQuality(this));
			sampleView.setImageBitmap(bitmap);
			// Delete the recently created system camera photo
			FileManager.getInstance().deleteRecentSystemPhoto(this);
			sampleView.setVisibility(View.VISIBLE);
			cameraBtn.setVisibility(View.GONE);
			albumBtn.setVisibility(View.GONE);
		} else {
			sampleView.setVisibility(View.GONE);
			cameraBtn.setVisibility(View.VISIBLE);
			albumBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Frees the bitmap memory if a bitmap was kept and is not already recycled.
		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
			bitmap = null;
		}
	}

	// 点击事件的处理
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.backBtn:
				finish();
				break;
			case R.id.doneBtn:
				// Replies submit at once. STARTUP_STICK events first pick recipients with request
				// 7, and onActivityResult then fills toName and calls submit.
				if (toName != null && toName.length() > 0) {
					submit();
				} else {
					if (event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_STICK.intValue()) {
						Intent userIntent = new Intent(this, SelectUserActivity.class);
						startActivityForResult(userIntent, 7);
					} else
						submit();
				}
				break;
			case R.id.recordBtn:
				AudioRecordDialog.show(this, audioHandler, false, false);
				break;
			case R.id.playBtn:
				AudioSwitchPlayer.playOrStopAudio(this, audioPath, playBtn);
				break;
			case R.id.readDeleteView:
				// Choosing an entry writes that duration text into the button. The positive
				// button, labelled Cancel, only dismisses and leaves the current value.
				new AlertDialog.Builder(this).setTitle(ApplicationContext.getResString(R.string.QUESTION_SELECT_READ_DELETE)).setItems(Constants.DURATIONS, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						readDeleteView.setText(Constants.DURATIONS[i]);
					}
				}).setPositiveButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						dialogInterface.dismiss();
					}
				}).show();
				break;
			case R.id.locationBtn:
				// With a location already set, the popup offers picking a new one on the map or
				// removing it; with none, the map opens directly.
				if(locationBtn.getTag() != null) {
					List<String> nameList = new ArrayList<String>();
					List<Integer> actionList = new ArrayList<Integer>();
					nameList.add("Select a Location");
					nameList.add("Remove location");
					actionList.add(0);
					actionList.add(1);
					PopMenu.show(this, new PopMenu.OnItemClickListener() {
						@Override
						public void onItemClick(int index) {
							if(index == 0) {
								goMapPin();
							} else if(index == 1) {
								removeGeocode();
							}
						}
					}, Gravity.RIGHT|Gravity.BOTTOM, nameList, null, actionList, locationBtn);
				} else
					goMapPin();
				break;
			case R.id.cameraBtn:
				// The camera is told to write to the fixed capture path that the code-0 result
				// reads back. If creating the file throws, the stack trace is printed and the
				// intent is still sent with a null output uri.
				Intent caintent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				Uri uri = null;
				try {
					uri = Uri.fromFile(FileManager.getInstance().createFile(FileManager.getInstance().getCameraCapturePath()));
				} catch (Exception e) {
					e.printStackTrace();
				}
				caintent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
				startActivityForResult(caintent, 0);
				break;
			case R.id.albumBtn:
				Intent alintent = new Intent(Intent.ACTION_GET_CONTENT);
				alintent.setType("image/*");
				startActivityForResult(alintent, 1);
				break;
		}
	}

	//跳转到地图
	private void goMapPin() {
		// Opens EventMapActivity in pin mode for this event. The result comes back as request 10
		// with geocode and address extras.
		Intent in = new Intent(this, EventMapActivity.class);
		Bundle pa = new Bundle();
		pa.putInt("id", eventId);
		pa.putBoolean("modeFlag", true);
		in.putExtras(pa);
		startActivityForResult(in, 10);
	}

	//去掉位置
	private void removeGeocode() {
		// Clearing the tag is what makes submit leave out the geocode; the text only resets the
		// label.
		locationBtn.setText("Location");
		locationBtn.setTag(null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled results are ignored, so the earlier photo, location and recipient stay as they
		// were.
		if (resultCode == RESULT_OK) {
			if (requestCode == 10) {// 地图采点返回
				Bundle bundle = intent.getExtras();
				String geoCode = bundle.getString("geocode");
				locationBtn.setText(bundle.getString("address"));
				locationBtn.setTag(geoCode);
			} else {
				if (requestCode == 0) {
					// Reads the photo back from the same capture path given to the camera as
					// EXTRA_OUTPUT.
					filePath = FileManager.getInstance().getCameraCapturePath();
					Bitmap bitmap = FileManager.getInstance()
							.loadPhotoFromSD(filePath, SettingDao.getPhotoQuality(this));
					sampleView.setImageBitmap(bitmap);
					// Delete the recently created system camera photo
					FileManager.getInstance().deleteRecentSystemPhoto(this);
				}
				if (requestCode == 1) {
					// FileManager turns the album result intent into a file path.
					filePath = FileManager.getInstance().getPickPhotoPath(this, intent);
					Bitmap bitmap = FileManager.getInstance().loadPhotoFromSD(filePath, SettingDao
							.getPhotoQuality(this));
					sampleView.setImageBitmap(bitmap);
				}

				if (requestCode == 0 || requestCode == 1) {
					sampleView.setVisibility(View.VISIBLE);
					cameraBtn.setVisibility(View.GONE);
					albumBtn.setVisibility(View.GONE);
				}
				if (requestCode == 7) {
					toName = intent.getExtras().getString("users");
					submit();
				}
			}
		}
	}

	private void submit() {
		configParas();
		// Compresses the chosen photo into a cache file tied to url. Nothing is saved and the form
		// stays open unless both fileName and the returned path are non-empty.
		realPath = BitmapUtils.compressPicClear(filePath, url);
		if (fileName != null && fileName.length() != 0 && realPath != null && realPath.length() != 0) {
			Operation op = new Operation();
			op.setUrl(url);
			op.setParas(fileName);							//filename
			op.setLocalPath(realPath);						//cachename
			op.setAction(Operation.ACTION_ADD_PHOTO);

			// For example an eventId of -5 is stored as local id 5.
			if(eventId > 0)
				op.setEventId(eventId);
			else
				op.setLocalId(-eventId);

			// Subject and description share the address field, split by "@@@". For example "Trip"
			// and "Beach" become "Trip@@@Beach", and two empty fields give "@@@".
			op.setAddress(subjectView.getText().toString() + "@@@" + descriptionView.getText().toString());
			if (!"0".equals(readDeleteView.getText().toString()))
				op.setItemId(Integer.parseInt(readDeleteView.getText().toString()));
			if (locationBtn.getTag() != null)
				op.setGeocode(locationBtn.getTag().toString());
			if (toName != null && toName.length() > 0)
				op.setTo(toName);
			op.setTime(System.currentTimeMillis());
			// The photo operation is saved before the voice one, whose item id is read from
			// op.getId() after this call.
			DatabaseManager.getInstance(this).saveOrUpdateOpera(op);

			//send audio
			if (audioPath != null && audioPath.length() > 0) {
				Operation aop = new Operation();
				aop.setParas(audioName);
				aop.setLocalPath(audioPath);
				aop.setAction(Operation.ACTION_PHOTO_VOICE);
				// The voice operation splits eventId into server and local id like the photo
				// operation.
				if(eventId > 0)
					aop.setEventId(eventId);
				else
					aop.setLocalId(-eventId);
				aop.setTime(System.currentTimeMillis());
				aop.setDuration(audioTime);
				aop.setItemId(op.getId());
				DatabaseManager.getInstance(this).saveOrUpdateOpera(aop);
				// The voice file's local path is passed as both arguments.
				DatabaseManager.getInstance(this).insertFile(aop.getLocalPath(), aop.getLocalPath());
			}

			// Runs only after every operation for this photo has been stored.
			CommonDao.getInstance(this).dealCache(this, "excute_operation");

			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			Bundle bundle = new Bundle();
			//当设定了拍摄位置进行回传
			if(op.getGeocode() != null && op.getGeocode().length() > 0)
				bundle.putString("geocode", op.getGeocode());
			intent.putExtras(bundle);
			finish();
		}
	}

	private void configParas() {
		// Hashes the device id plus the current milliseconds, so each submit names the file anew.
		// The url then embeds the eventId and that name.
		fileName = CodeUtils.getEncodedMD5(
				CommonDao.getInstance().getDevice_id() + System.currentTimeMillis());
		url = "http://files.photo-host.example/photo/" + eventId + "/" + fileName;
		// submit overwrites this value with the path returned by compressPicClear.
		realPath = ImageLoader.getCacheName(url);
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press asks for confirmation before recording again, and the new result replaces
		// the audio fields through audioHandler. Returning false leaves the long press unconsumed.
		Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int i) {
				AudioRecordDialog.show(AddPhotoFormActivity.this, audioHandler, false, false);
			}
		});
		return false;
	}
}
