/*
 * Shows one event's located photos, chats and geo entries both on a map and in a scrolling list.
 * onCreate looks the event up in DataCache.eventCache by the "id" extra and finishes when none is
 * found. Otherwise EntityTask builds entityList from the cached photo, chat and geo lists, sorts
 * it and hands it to generateListView. refresh runs GetMapListTask, which may reload the geo list
 * remotely and then reruns EntityTask, while onFilter narrows the list to the entities the map
 * reports.
 */
package com.garmeren.view;

import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.EntityTimeComparator;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.EntityScrollView;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.component.ShakeDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;
import com.garmeren.view.listener.ItemFilterListener;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

public class MapListActivity extends MapActivity implements ItemFilterListener,
		SensorEventListener,
		View.OnClickListener, RefreshHandler, CallbackHandler {
	/**
	 * Resolved in init from DataCache.eventCache; when it stays null, onCreate finishes before any
	 * task starts.
	 */
	private DeviceLocationInfo event;

	private EntityScrollView listView;
	private MapComponent mapView;
	private ImageButton moreBtn;
	private ImageButton optionBtn;
	private ImageButton pinBtn;
	private BackButton backBtn;
	/**
	 * Action codes paired with menu labels; showOptionDialog offers only ADDMAP, RECENTMAP and
	 * SHAKE.
	 */
	private final int CALLBACK_ACTION_DELETEBATCH = 1;
	private final int CALLBACK_ACTION_DELETEALL = 0;
	private final int CALLBACK_ACTION_PINBATCH = 2;
	private final int CALLBACK_ACTION_PINALL = 3;
	private final int CALLBACK_ACTION_ADDMAP = 4;
	private final int CALLBACK_ACTION_RECENTMAP = 5;
	private final int CALLBACK_ACTION_SHAKE = 6;
	private final int CALLBACK_ACTION_TAGBATCH = 7;
	private final int CALLBACK_ACTION_TAGALL = 8;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_list);
		init();
		// init must run first because it is what resolves event from the intent extras.
		if (event == null) {
			finish();
		} else {
			new EntityTask().execute();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.MAPS));
		// Pairs with toBack in onPause, so the list is only active while the activity is in the
		// foreground.
		listView.toFront();
		// Registration here is undone in both onPause and onStop.
		CommonDao.getInstance(this).registerSensor(this);
		if (mapView != null)
			mapView.reset();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.stop();
		listView.toBack();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void onStop() {
		super.onStop();
		AudioSwitchPlayer.forceStop();
		CommonDao.getInstance(this).unregisterSensor(this);
	}

	public void onDestroy() {
		super.onDestroy();
		listView.removeAllChildren();
	}

	public void finish() {
		// entityList and the list's child views are emptied before the activity is torn down.
		entityList.clear();
		listView.removeAllChildren();
		super.finish();
	}

	private void init() {
		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();
		if (bundle != null && bundle.containsKey("id")) {
			// The "id" extra is read as an int and used as the key into the event cache.
			event = DataCache.eventCache.get(bundle.getInt("id"));
		}

		listView = (EntityScrollView) findViewById(R.id.listView);
		// List width is the device width in pixels minus 20, e.g. 480 gives 460.
		listView.setColumn(CommonDao.getInstance().getTimelineColumn(this),
				CommonDao.getInstance().getDeviceWidthPx(this) - 20);
		listView.getView();
		listView.setEventOnly(event);

		moreBtn = (ImageButton) findViewById(R.id.moreBtn);
		moreBtn.setOnClickListener(this);
		optionBtn = (ImageButton) findViewById(R.id.optionBtn);
		optionBtn.setOnClickListener(this);
		pinBtn = (ImageButton) findViewById(R.id.pinBtn);
		pinBtn.setOnClickListener(this);

		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);

		// The map is created in code rather than from the layout, and each view gets a reference
		// to the other.
		mapView = new MapComponent(this);
		listView.setMapView(mapView);
		mapView.setDisallowView(listView);

		mapView.getLayoutParams().width = CommonDao.getInstance()
				.getDevice_width();
		// Height is 200 dip converted to pixels, so it scales with screen density.
		mapView.getLayoutParams().height = CodeUtils.dip2px(200);
		mapView.setItemFilterListener(this);

		// Adding pins and options is only offered when an event exists and it allows posting data.
		if (event == null || !event.canPostData()) {
			optionBtn.setVisibility(View.INVISIBLE);
			pinBtn.setVisibility(View.INVISIBLE);
		} else {
			optionBtn.setVisibility(View.VISIBLE);
			pinBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Shared state: EntityTask fills it on a background thread, while onPostExecute, onFilter and
	 * finish use it on the UI thread.
	 */
	private List<Entity> entityList = new ArrayList<Entity>();

	private class GetMapListTask extends AsyncTask<Object, Object, Object> {
		private List<GeoInfo> resultList = new ArrayList<GeoInfo>();
		private Boolean error = false;
		private Boolean remoteFlag;

		public GetMapListTask(Boolean remoteFlag) {
			this.remoteFlag = remoteFlag;
		}

		@Override
		public Object doInBackground(Object... objs) {
			try {
				// A true flag refetches the geo list into DataCache.geoInfoList; false reuses the
				// cached list as it is.
				if (remoteFlag) {
					DataCache.geoInfoList = MapDao.getInstance().getAllMap(remoteFlag,
							event.getID());
				}

				// infos is the cache list itself, so setAudioUrl below changes the cached GeoInfo
				// objects.
				List<GeoInfo> infos = DataCache.geoInfoList;

				// Entries without an ID are skipped; other entries need lat within ±90, log within
				// ±180 and both non-zero, e.g. (0, 10) is rejected.
				for (GeoInfo info : infos) {
					// type 4 entries are kept regardless of their coordinates
					if (info.getID() != null)
						if (info.getType() == 4
								|| !(info.getLat() < -90 || info.getLat() > 90
										|| info.getLog() < -180 || info.getLog() > 180)
										&& info.getLat() != 0 && info.getLog() != 0) {
							// A stored voice operation for this entry, if any, becomes its audio
							// URL.
							String audiopath = DatabaseManager.getInstance(
									MapListActivity.this).getOperationPath(
									info.getFollowingID(), info.getID(),
									Operation.ACTION_GEO_VOICE);
							if (audiopath != null && audiopath.length() > 0)
								info.setAudioUrl(audiopath);
							resultList.add(info);
						}
				}
			} catch (Exception e) {
				e.printStackTrace();
				error = true;
			}
			return null;
		}

		@Override
		public void onPostExecute(Object obj) {
			// EntityTask reruns only if at least one geo entry passed; it rebuilds from
			// DataCache.geoInfoList, not from resultList.
			if (resultList != null && resultList.size() > 0) {
				new EntityTask().execute();
			}
		}

	}

	public class EntityTask extends AsyncTask<Object, Object, Object> {
		@Override
		public Object doInBackground(Object... objs) {
			// entityList is cleared first, so each run rebuilds it from the current caches.
			entityList.clear();
			if (DataCache.photoList != null)
				for (Photo p : DataCache.photoList) {
					// Only items whose coordinates pass validateLocation become entities.
					if (CommonDao.getInstance().validateLocation(p.getLat(),
							p.getLog()))
						entityList.add(p.generateEntity());
				}
			if (DataCache.chatList != null)
				for (Chat o : DataCache.chatList) {
					if (CommonDao.getInstance().validateLocation(o.getLat(),
							o.getLog()))
						entityList.add(o.generateEntity());
				}
			if (DataCache.geoInfoList != null)
				for (GeoInfo o : DataCache.geoInfoList) {
					if (CommonDao.getInstance().validateLocation(o.getLat(),
							o.getLog()))
						entityList.add(o.generateEntity());
				}
			EntityTimeComparator comparator = new EntityTimeComparator();
			// Sorting by EntityTimeComparator fixes the order shared by map and list.
			Collections.sort(entityList, comparator);
			return null;
		}

		@Override
		public void onPostExecute(Object object) {
			// An empty result leaves the map and list showing whatever they had before.
			if (entityList != null && entityList.size() > 0) {
				if (mapView != null)
					mapView.reset();
				generateListView(entityList);
			}
		}

	}

	/**
	 * The map receives the full list, and the list view is cleared before refilling so no old
	 * children remain.
	 */
	private void generateListView(List<Entity> list) {
		mapView.setItems(list);
		listView.removeAllChildren();
		listView.setEntityList(list);
		listView.addMorePhotos();
		listView.toFront();
	}

	@Override
	public void callback(Object... paras) {
	}

	/**
	 * Opens the tag form for this event with the given selection and item type 5.
	 */
	private void goTagForm(String selection) {
		Intent sendNudgeIntent = new Intent(this, TagFormActivity.class);
		Bundle para = new Bundle();
		para.putInt("eventId", event.getID());
		para.putString("selection", selection);
		para.putInt("itemType", 5);
		sendNudgeIntent.putExtras(para);
		startActivity(sendNudgeIntent);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.pinBtn:
			if (event != null) {
				addMap();
			}
			break;
		case R.id.optionBtn:
			showOptionDialog();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens AddMapActivity for the current event's ID.
	 */
	private void addMap() {
		Bundle paras = new Bundle();
		Intent intent = new Intent(this, AddMapActivity.class);
		paras.putInt("eventId", event.getID());
		intent.putExtras(paras);
		startActivity(intent);
	}

	@Override
	public void refresh(Object... paras) {
		// The event's update flag decides whether the geo list is reloaded remotely or taken from
		// the cache.
		new GetMapListTask(event.isUpdateMapFlag()).execute();
	}

	@Override
	public void onSensorChanged(SensorEvent sensorEvent) {
		if (event != null
				&& (CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())|| 
						CommonDao.getInstance().isHost(event.getDeviceID()))
				&& CommonDao.getInstance(this).checkSensor(sensorEvent)) {
		}
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	/**
	 * Any message from the shake dialog forces a remote reload of the geo list.
	 */
	private void toShake() {
		ShakeDialog.show(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				new GetMapListTask(true).execute();
			}

		}, "Receive promoted and shook positions", event.getID().toString(), "0",
				"9",
				"" + CommonDao.getInstance().getHisLat(),
				"" + CommonDao.getInstance().getHisLog(),
				SettingDao.getShakeTimein(this).toString(),
				SettingDao.getShakeDistance(this).toString(), null);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// The activity closes when request 6 comes back with RESULT_OK (-1).
		if (resultCode == -1 && requestCode == 6) {
			finish();
		}
	}

	/**
	 * Passes both the event ID and the tapped item ID to MapDetailActivity.
	 */
	public void goMap(Integer id) {
		Bundle paras = new Bundle();
		Intent intent = new Intent(this, MapDetailActivity.class);
		paras.putInt("id", event.getID());
		paras.putInt("itemId", id);
		intent.putExtras(paras);
		startActivity(intent);
	}

	/**
	 * Queues an ACTION_ADD_PIN operation built from the last known title, address and coordinates,
	 * then refreshes with a remote reload and asks dealCache to run queued operations.
	 */
	public void addRecentMap() {
		JSONObject json = new JSONObject();
		try {
			// The title key is written only when the last title is non-empty.
			if (CommonDao.getInstance().getLastestTitle() != null
					&& CommonDao.getInstance().getLastestTitle().length() > 0)
				json.put("title", CommonDao.getInstance().getLastestTitle());
			json.put("address", CommonDao.getInstance().getLastestAddress());
			json.put("id", event.getID().toString());
			json.put("type", 0);
			json.put("takentime", System.currentTimeMillis());
			// Stored as a single "lat,log" string.
			json.put("geocode",
					CommonDao.getInstance().getLastestLat() + ","
							+ CommonDao.getInstance().getLastestLog());
		} catch (Exception e) {
			e.printStackTrace();
		}

		Operation op = new Operation();
		// Positive IDs go in as eventId; others are negated into localId, e.g. -7 becomes 7.
		if (event.getID() > 0)
			op.setEventId(event.getID());
		else
			op.setLocalId(0 - event.getID());

		op.setAction(Operation.ACTION_ADD_PIN);
		op.setParas(json.toString());
		DatabaseManager.getInstance(this).saveOrUpdateOpera(op);

		// Setting the flag first makes refresh pass true to GetMapListTask.
		event.setUpdateMapFlag(true);
		refresh();

		CommonDao.getInstance(this).dealCache(this, "excute_operation");
	}

	@Override
	public void onFilter(int action, List itemList) {
		List<Entity> ps = new ArrayList<Entity>();
		// A null itemList skips the comparison and leaves the list empty.
		if (itemList != null) {
			for (Object obj : itemList) {
				if (obj instanceof Entity)
					ps.add((Entity) obj);
			}
			// The list is rebuilt only if the filtered set differs. Every current entity must have
			// an ID and type match in the filtered set for the rebuild to be skipped.
			if (ps.size() == entityList.size()) {
				boolean compare = true;
				for (Entity p1 : entityList) {
					boolean found = false;
					for (Entity p2 : ps) {
						if (p1.getID().equals(p2.getID())
								&& p1.getType() == p2.getType()) {
							found = true;
							break;
						}
					}
					if (!found) {
						compare = false;
						break;
					}
				}
				if (compare)
					return;
			}
		}

		// Only the list view changes; entityList keeps the full set, so later filters are compared
		// against all entities.
		listView.removeAllChildren();
		listView.setEntityList(ps);
		listView.addMorePhotos();
		listView.toFront();
	}

	/**
	 * The pin entry is always offered; recent location requires both last lat and log to be
	 * non-empty, and shake requires the user to own the event.
	 */
	public void showOptionDialog() {
		List<String> nameList = new ArrayList<String>();
		List<Integer> actionList = new ArrayList<Integer>();
		nameList.add(ApplicationContext.getResString(R.string.MAP_PIN));
		actionList.add(CALLBACK_ACTION_ADDMAP);
		if (CommonDao.getInstance().getLastestLat() != null
				&& CommonDao.getInstance().getLastestLat().length() > 0
				&& CommonDao.getInstance().getLastestLog() != null
				&& CommonDao.getInstance().getLastestLog().length() > 0) {
			nameList.add(ApplicationContext.getResString(R.string.USE_RECENT_MAP));
			actionList.add(CALLBACK_ACTION_RECENTMAP);
		}
		if (event != null
				&& CommonDao.getInstance(this).isOwner(event.getEMail(), event.getAccountID())) {
			nameList.add(ApplicationContext.getResString(R.string.SHAKE_TO_RECEIVE_PHOTOS));
			actionList.add(CALLBACK_ACTION_SHAKE);
		}
		PopMenu.show(this, this, Gravity.TOP | Gravity.RIGHT, nameList, null,
				actionList, optionBtn);
	}

}
