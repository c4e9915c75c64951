/*
 * A map-backed form for adding a pin to an event, with a title, a description, an optional voice
 * clip, a location and, for some events, a read-and-delete duration or a set of recipients.
 * onCreate calls initView first, which reads eventId and "to" from the intent extras and may
 * prefill the location from a recent cached fix. onCreate then looks up the event in DataCache and
 * adapts the submit button to it. The location comes from the intent extras, the device fix or
 * EventMapActivity (request code 10), and is kept as a "lat,log[,radius]" string in the location
 * button's tag, which submit requires. SubmitTask queues Operation records in DatabaseManager,
 * returns the geocode to the caller with RESULT_OK and finishes.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoCode;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.PopMenu;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class AddMapActivity extends MapActivity implements View.OnClickListener, View.OnLongClickListener {

	private MapComponent mapView;
	private Button locationBtn;
	private ImageButton recordBtn;
	private PlayButton playBtn;
	private String audioPath;
	private String audioName;
	private Button submitBtn;
	// selector for the read-and-delete duration
	private Button readDeleteView;
	/**
	 * Duration in the units the recorder reports; it is shown on the play button and stored on the
	 * voice operation.
	 */
	private Long audioTime;
	/**
	 * lat and log stay null until a recent cached fix, the intent extras or a picker result sets
	 * them; SubmitTask reverse-geocodes from them.
	 */
	private Double lat;
	private Double log;
	private EditText titleText;
	private EditText descriptionText;
	/**
	 * A positive id is a server event id and a negative one is a negated local id (see
	 * SubmitTask); getInt yields 0 when the extra is absent.
	 */
	private Integer eventId;
	/**
	 * Recipients; when non-empty the submit button reads REPLY and submitting skips the user
	 * picker.
	 */
	private String toName;
	private BackButton backBtn;

	/**
	 * Filled by AudioRecordDialog through the message keys fileName, path and duration; a duration
	 * of 12 shows as 12" and the play button replaces the record button. The Handler is created
	 * with the activity, so these updates run on its thread.
	 */
	public Handler audioHandler = new Handler() {
		public void handleMessage(Message msg) {
			audioName = msg.getData().getString("fileName");
			audioPath = msg.getData().getString("path");
			audioTime = msg.getData().getLong("duration");
			playBtn.setText(audioTime.toString() + "\"");
			playBtn.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.GONE);
		};
	};

	private DeviceLocationInfo event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.pin_form);

		initView();

		// The map picker opens at once unless the event map passed a point, so the location is
		// normally chosen before the form is filled in.
		if (eventId == null) {
			finish();
		} else {
			event = DataCache.eventCache.get(eventId);
			if (toName != null && toName.length() > 0) {
				submitBtn.setText(ApplicationContext.getResString(R.string.REPLY));
			} else {
				// In stick mode the duration selector starts at "0", which SubmitTask treats as no
				// read-and-delete, and submit reads NEXT.
				if (event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_STICK.intValue()) {
					readDeleteView.setVisibility(View.VISIBLE);
					readDeleteView.setText("0");
					submitBtn.setText(ApplicationContext.getResString(R.string.NEXT));
				} else {
					readDeleteView.setVisibility(View.GONE);
				}
			}

			// Uses the current device fix when the event starts on the map and the user is not its
			// owner, or when a premium user has photo location turned on; the tag then holds
			// "lat,log" without a radius.
			if ((DeviceLocationInfo.STARTUP_MAP.byteValue() == event.getStartUp().byteValue() && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()))
					|| (CommonDao.getInstance().isPremium() && SettingDao.getPhotoLocation(AddMapActivity.this))) {
				if (CommonDao.getInstance().getAddress() != null && CommonDao.getInstance().getAddress().length() > 0) {
					locationBtn.setText(CommonDao.getInstance().getAddress());
				} else {
					locationBtn.setText(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
				}
				locationBtn.setTag(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
			}

			// A point passed by the event map ("add pin here") is taken as the picked location;
			// without one the picker opens.
			Bundle paras = getIntent().getExtras();
			// getDouble returns 0.0 for a missing radius, so only a positive one is appended: lat
			// 1.5, log 2.5, radius 100 gives "1.5,2.5,100.0", radius 0 gives "1.5,2.5".
			if (paras.containsKey("lat")) {
				lat = paras.getDouble("lat");
				log = paras.getDouble("log");
				String geoCode = lat + "," + log + (paras.getDouble("radius") > 0 ? "," + paras.getDouble("radius") : "");
				locationBtn.setText(geoCode);
				locationBtn.setTag(geoCode);
			} else {
				goMapPin();
			}
		}
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	/**
	 * Resets the map on every return, including after the location picker closes.
	 */
	public void onResume() {
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MAP_PIN));
		if (mapView != null)
			mapView.reset();
	}

	/**
	 * Must run before onCreate reads eventId and toName, which it loads from the intent at its
	 * end.
	 */
	private void initView() {

		titleText = (EditText) findViewById(R.id.titleView);
		titleText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		descriptionText = (EditText) findViewById(R.id.descriptionView);
		descriptionText.setWidth(titleText.getWidth());

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		submitBtn = (Button) findViewById(R.id.submitBtn);

		backBtn.setOnClickListener(this);
		submitBtn.setOnClickListener(this);

		recordBtn = (ImageButton) findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		playBtn = (PlayButton) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setOnLongClickListener(this);
		locationBtn = (Button) findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);
		locationBtn.setTag(null);
		// button for setting the read-and-delete duration
		readDeleteView= (Button) findViewById(R.id.readDeleteView);
		readDeleteView.setOnClickListener(this);

		mapView = (MapComponent) findViewById(R.id.mapView);
		// The map is square, sized to the device width on both sides.
		mapView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
		mapView.getLayoutParams().height = CommonDao.getInstance().getDevice_width();
		mapView.setDisallowView((ViewGroup) findViewById(R.id.scrollView));
		mapView.setStatic();

		mapView.fitCenter(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog());

		long lastUpdateTime = SettingDao.getLocationGeoTime(this);
		// 15 * 60 * 1000 is 900000 ms, so a fix recorded less than 15 minutes ago becomes the
		// default location; a fix passed by the event map replaces it later in onCreate.
		if (System.currentTimeMillis() - lastUpdateTime < 15 * 60 * 1000) {
			if (CommonDao.getInstance().getAddress() != null && CommonDao.getInstance().getAddress().length() > 0) {
				locationBtn.setText(CommonDao.getInstance().getAddress());
			} else {
				locationBtn.setText("No address");
			}

			locationBtn.setTag(CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog());
			lat = CommonDao.getInstance().getLat();
			log = CommonDao.getInstance().getLog();
		}

		Intent in = this.getIntent();
		Bundle paras = in.getExtras();
		eventId = paras.getInt("eventId");
		if (paras.containsKey("to"))
			toName = paras.getString("to");
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.recordBtn:
			// The recording comes back through audioHandler, not as a return value.
			AudioRecordDialog.show(this, audioHandler, false, false);
			break;
		case R.id.playBtn:
			if (audioPath != null && audioPath.length() > 0) {
				AudioSwitchPlayer.playOrStopAudio(this, audioPath, playBtn);
			}
			break;
			/**
			 * Shows a dialog to select a duration, which is used as the
			 * read-and-delete time
			 */
			case R.id.readDeleteView:
				// The chosen text becomes the button label; SubmitTask later parses it with
				// Integer.parseInt unless it is "0".
				new AlertDialog.Builder(this).setTitle(ApplicationContext.getResString(R.string.QUESTION_SELECT_READ_DELETE)).setItems(Constants.DURATIONS, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						readDeleteView.setText(Constants.DURATIONS[id]);
					}
				}).setPositiveButton(ApplicationContext.getResString(R.string.CANCEL), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				}).show();
			break;
		case R.id.locationBtn:
			// A non-null tag means a location is set, so the menu offers to pick again or remove
			// it; with no location the picker opens directly.
			if (locationBtn.getTag() != null) {
				List<String> nameList = new ArrayList<>();
				List<Integer> actionList = new ArrayList<>();
				nameList.add("Select a Location");
				nameList.add("Remove location");
				actionList.add(0);
				actionList.add(1);

				PopMenu.OnItemClickListener listener = new PopMenu.OnItemClickListener() {

					@Override
					public void onItemClick(int index) {
						if (index == 0) {
							goMapPin();
						} else if (index == 1) {
							removeGeocode();
						}
					}
				};

				PopMenu.show(this, listener, 85, nameList, null, actionList, locationBtn);
			} else {
				goMapPin();
			}
			break;
		case R.id.submitBtn:
			if (toName != null && toName.length() > 0) {
				submit();
			} else {
				// Events whose startup value is 6 choose recipients first; the picker result under
				// request code 7 calls submit again with toName set.
				if (event.getStartUp().intValue() == 6) {
					Intent inChat = new Intent(this, SelectUserActivity.class);
					startActivityForResult(inChat, 7);
				} else {
					submit();
				}
			}

			break;
		}
	}

	/**
	 * The picker runs in mode "modeFlag" for this event, and its result comes back to
	 * onActivityResult under request code 10.
	 */
	private void goMapPin() {
		Intent in = new Intent(this, EventMapActivity.class);

		Bundle pa = new Bundle();
		pa.putInt("id", eventId);
		pa.putBoolean("modeFlag", true);
		in.putExtras(pa);
		this.startActivityForResult(in, 10);
	}

	/**
	 * Clearing the tag makes submit do nothing and sends the next location click straight to the
	 * picker; lat and log keep their last values.
	 */
	private void removeGeocode() {
		locationBtn.setText("Location");
		locationBtn.setTag(null);
	}

	private void submit() {
		// An empty title shows an alert; a missing location returns silently without feedback.
		if (titleText.getText().toString().length() == 0) {
			Alert.showTextAlert(this, ApplicationContext.getResString(R.string.TIP_ENTER_TITLE));
		} else if (locationBtn.getTag() != null && locationBtn.getTag().toString().length() != 0) {
			new SubmitTask(eventId, titleText.getText().toString(), descriptionText.getText().toString()).execute();
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Results other than RESULT_OK are ignored, so cancelling the picker keeps the previous
		// location.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == 10) {
				Bundle bundle = intent.getExtras();

				String geoCode = bundle.getString("geocode");
				locationBtn.setText(bundle.getString("address"));
				locationBtn.setTag(geoCode);
				// "1.5,2.5,100" gives lat 1.5, log 2.5 and radius 100, shown as a single marker;
				// with fewer than two parts the text and tag still change but lat, log and the map
				// do not.
				String[] geos = geoCode.split(",");
				if (geos.length > 1) {
					List<GeoCode> geoList = new ArrayList<GeoCode>();

					GeoInfo geoInfo = new GeoInfo();
					geoInfo.setLat(Double.parseDouble(geos[0]));
					lat = geoInfo.getLat();
					geoInfo.setLog(Double.parseDouble(geos[1]));
					log = geoInfo.getLog();
					if (geos.length > 2)
						geoInfo.setRadius(Double.parseDouble(geos[2]));
					geoInfo.setAddress(bundle.getString("address"));
					geoList.add(geoInfo);

					mapView.setItems(geoList);
				}
			}
			if (requestCode == 7) {
				// Once toName is set, later submit clicks go straight to submit instead of
				// reopening the user picker.
				toName = intent.getExtras().getString("users");
				submit();
			}
		}
	}

	@Override
	public boolean onLongClick(View v) {
		Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				AudioRecordDialog.show(AddMapActivity.this, audioHandler, false, false);
			}
		});
		// Returns false, so the long click is left unconsumed after the replace prompt.
		return false;
	}

	/**
	 * Runs the save on a background thread but reads the location tag and the duration text from
	 * the activity's views there.
	 */
	private class SubmitTask extends AsyncTask {

		private Integer eventId;
		private String title;
		private String description;

		public SubmitTask(Integer eventId, String title, String description) {
			this.eventId = eventId;
			this.title = title;
			this.description = description;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The address sent is looked up again from lat and log rather than taken from the
			// button text.
			String address = MapDao.getInstance().getAddressByGeocode(lat, log);

			JSONObject json = new JSONObject();
			try {
				json.put("title", title);
				json.put("address", address);
				json.put("description", description);
				json.put("id", eventId.toString());
				json.put("type", 0);
				json.put("takentime", System.currentTimeMillis());
				json.put("geocode", locationBtn.getTag().toString());

			} catch (Exception ex) {
				ex.printStackTrace();
			}
			Operation op = new Operation();
			// A negative id is stored as a local id with its sign flipped, e.g. -5 becomes local
			// id 5; an id of 0 also takes this branch.
			if (eventId > 0) {
				op.setEventId(eventId);
			} else {
				op.setLocalId(-eventId);
			}
			op.setAction(Operation.ACTION_ADD_PIN);
			op.setParas(json.toString());
			if (!"0".equals(readDeleteView.getText().toString())) {
				op.setItemId(Integer.parseInt(readDeleteView.getText().toString()));
			}
			if (toName != null && toName.length() > 0) {
				op.setTo(toName);
			}
			// The pin operation is saved before the voice operation, and op.getId() is read after
			// this save to link the voice operation to it.
			DatabaseManager.getInstance(AddMapActivity.this).saveOrUpdateOpera(op);

			if (audioPath != null && audioPath.length() > 0) {
				Operation aop = new Operation();
				aop.setParas(audioName);
				aop.setLocalPath(audioPath);
				aop.setAction(Operation.ACTION_GEO_VOICE);
				if (eventId > 0) {
					aop.setEventId(eventId);
				} else {
					aop.setLocalId(-eventId);
				}
				aop.setTime(System.currentTimeMillis());
				aop.setDuration(audioTime);
				aop.setItemId(op.getId());
				DatabaseManager.getInstance().saveOrUpdateOpera(aop);
				DatabaseManager.getInstance().insertFile(aop.getLocalPath(), aop.getLocalPath());
			}

			CommonDao.getInstance(AddMapActivity.this).dealCache(AddMapActivity.this, "excute_operation");

			// The caller receives flag true and, when set, the same geocode string that was
			// submitted.
			Intent retIn = new Intent();
			Bundle paras = new Bundle();
			paras.putBoolean("flag", true);
			if (locationBtn.getTag() != null) {
				paras.putString("geocode", locationBtn.getTag().toString());
			}
			retIn.putExtras(paras);
			AddMapActivity.this.setResult(Activity.RESULT_OK, retIn);
			AddMapActivity.this.finish();
			return null;
		}
	}
}
