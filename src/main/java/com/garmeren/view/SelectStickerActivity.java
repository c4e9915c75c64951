/*
 * Lets the user pick a sticker from a set of sticker events and send it, and keeps a list of
 * recently sent stickers. onCreate finds the target event from the "id" extra in DataCache.
 * initData then builds the parallel names and ids arrays from the cached sticker events, putting a
 * "Recent stickers" entry with a null id first when recent stickers exist. GetStickerTask loads
 * the grid for one entry, either from PhotoDao or, for a null id, from the recent list; clicking
 * the title picks another entry through a dialog. A tile click opens ForwardAndSendActivity with
 * request code 16, and a successful result moves that sticker to the front of the recent list,
 * saves the list and closes this screen.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.OperationAlertDialog;
import com.garmeren.view.component.StickerScrollView;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.GoEvenTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectStickerActivity extends Activity implements StickerScrollView.OnTileClickListener, View.OnClickListener {

	private BackButton backBtn;
	private ImageButton addBtn;
	private StickerScrollView listView;
	/**
	 * In-memory recent stickers, most recent first; initData fills it from the JSON saved in
	 * SettingDao, and onActivityResult writes it back.
	 */
	private List<Photo> recentStickers = new ArrayList<Photo>();
	private TextView titleView;
	/**
	 * Sticker from the last tile click, read when the send screen returns.
	 */
	private Photo selected;
	private List<DeviceLocationInfo> stickerEvents = new ArrayList<DeviceLocationInfo>();
	/**
	 * names and ids are parallel: names[i] is the dialog label for ids[i], and a null id stands
	 * for the recent list.
	 */
	private String[] names;
	private Integer[] ids;
	/**
	 * Event the stickers are sent to, taken from the "id" extra; tile clicks put its ID in the
	 * memo.
	 */
	private DeviceLocationInfo event;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.select_sticker);
		init();
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		if(bundle != null && bundle.containsKey("id")) {
			event = DataCache.eventCache.get(bundle.getInt("id"));
		}
		// With no cached event for the id, the screen closes at once.
		if (event == null) {
			this.finish();
		} else {
			initData();

			// Shows the first entry, which is the recent list whenever recent stickers exist.
			if(stickerEvents != null && stickerEvents.size() > 0) {
				this.titleView.setText(stickerEvents.get(0).getDeviceName());
				new GetStickerTask(stickerEvents.get(0).getID()).execute();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CommonDao.getInstance().setNavigate(ApplicationContext.getResString(R.string.STICKER));
		listView.toFront();
	}

	@Override
	public void onPause() {
		super.onPause();
		ImageLoader.stop();
		listView.toBack();
	}

	@Override
	public void onDestroy() {
		listView.removeAllChildren();
		super.onDestroy();
	}

	public void init() {
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		addBtn = (ImageButton) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		this.titleView = (TextView) findViewById(R.id.titleView);
		titleView.setOnClickListener(this);
		listView = (StickerScrollView) findViewById(R.id.listView);
		// Four columns across the device width less 10 pixels.
		listView.setColumn(4, CommonDao.getInstance().getDeviceWidthPx(this) - 10);
		listView.getView();
		listView.setOnTileClickListener(this);
	}

	public void initData() {
		String recentStr = SettingDao.getRecentStickers(this) ;
		if (recentStr != null && recentStr.length() > 0) {
			try {
				// Cleared only when saved data exists, so if nothing is saved a reload keeps the
				// entries already in memory.
				recentStickers.clear();
				JSONArray recentJson = new JSONArray(recentStr);
				if (recentJson != null && recentJson.length() > 0) {
					for (int i = 0; i < recentJson.length(); i ++) {
						Photo p = ReflectUtils.generateModel(Photo.class, recentJson.getJSONObject(i));
						recentStickers.add(p);
					}
				}
			} catch (Exception je) {
				je.printStackTrace();
			}
		}
		// Replaces the list on each call, so calls from onActivityResult rebuild it from the
		// cache.
		stickerEvents = DataCache.getEventByUINoTemp(41);
		// With no sticker events, names and ids keep their previous values, and onCreate leaves
		// the title and grid unset.
		if (stickerEvents.size() == 0) {
			return;
		}
		if (recentStickers != null && recentStickers.size() > 0) {
			DeviceLocationInfo emptyEvent = new DeviceLocationInfo();
			emptyEvent.setID(null);
			emptyEvent.setDeviceName("Recent stickers");
			// This entry at index 0 has a null ID, which the dialog callback and GetStickerTask
			// read as the recent list.
			stickerEvents.add(0, emptyEvent);
		}
		names = new String[stickerEvents.size()];
		ids = new Integer[stickerEvents.size()];
		if (stickerEvents != null) {
			for (int i = 0; i < stickerEvents.size(); i++) {
				names[i] = stickerEvents.get(i).getDeviceName();
				ids[i] = stickerEvents.get(i).getID();
			}
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.titleView:
			showStickerEventDialog();
			break;
		case R.id.addBtn:
			// Request code 17 comes back with a "followId" extra, handled in onActivityResult.
			GoEvenTask.go(this, Integer.valueOf(129084), "", 17);
			break;
		}
	}

	public void showStickerEventDialog() {
		OperationAlertDialog.show(this, new CallbackHandler(){

			@Override
			public void callback(Object... paras) {
				// The dialog must return both an id and a label; a shorter result is ignored.
				if(paras == null || paras.length < 1 || paras.length < 2) {
					return;
				}
				if(paras[0] == null) {
					// Recent list chosen: the grid reloads but the title keeps its old text.
					new GetStickerTask(null).execute();
				} else {
					Integer i = (Integer) paras[0];
					titleView.setText(paras[1].toString());
					new GetStickerTask(i).execute();
				}
			}
		}, names, ids);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Cancelled or failed results change nothing.
		if (resultCode != RESULT_OK) {
			return;
		}
		if (requestCode == 16) {
			if (selected != null) {
				if (recentStickers == null) {
					recentStickers = new ArrayList<Photo>();
				}
				// Removing an earlier copy with the same ID keeps each sticker in the list once.
				// The break ends the loop right after the removal, since going on with a for-each
				// over the changed list would throw ConcurrentModificationException.
				if (recentStickers.size() > 0) {
					for (Photo sticker : recentStickers) {
						if (sticker.getID().equals(selected.getID())) {
							recentStickers.remove(sticker);
							break;
						}
					}
				}
				recentStickers.add(0, selected);
			}
			if(recentStickers != null && recentStickers.size() > 0) {
				JSONArray array = new JSONArray();
				// Saves at most the first 20; with 25 recent stickers, for example, indexes 0 to
				// 19 are written and the other 5 stay only in memory.
				for(int i = 0; i < 20; i ++) {
					if(i < recentStickers.size()) {
						Photo p = recentStickers.get(i);
						array.put(p.getWholeJson());
					}
				}
				SettingDao.setRecentStickers(this, array.toString());
			}
			
			listView.clearSelected();
			Intent retIn = new Intent();
		    Bundle para = new Bundle();
		    retIn.putExtras(para);
		    // Returns success to the caller with an empty bundle and closes, so one sent sticker
		    // ends the selection.
		    setResult(RESULT_OK, retIn);
		    finish();
		} else if (requestCode == 17) {
			Bundle para = intent.getExtras();
			if(para != null && para.containsKey("followId")) {
				Integer targetEventId = para.getInt("followId");
				// Rebuilds names and ids so the newly followed sticker event can appear in the
				// dialog, then shows that event if it is in the cache.
				initData();
				DeviceLocationInfo targetEvent = DataCache.eventCache.get(targetEventId);
				if(targetEvent != null) {
					this.titleView.setText(targetEvent.getDeviceName());
					new GetStickerTask(targetEvent.getID()).execute();
				}
			}
		}
	}

	@Override
	public void onTileClick(View view, Object object) {
		try {
			this.selected = (Photo) object;
			JSONObject memoJson = selected.getPartJson();
			// The memo links the chosen sticker to the target event from the extra, not to the
			// sticker event on display.
			memoJson.put("eventId", event.getID().toString());
			memoJson.put("itemId", selected.getID());
			Intent nextIn = new Intent(this, ForwardAndSendActivity.class);
			Bundle nextPara = new Bundle();
			nextPara.putInt("itemType", 0);
			nextPara.putInt("action", 14);  
			nextPara.putInt("secondAction", 16);
			nextPara.putString("memo", memoJson.toString());

			nextIn.putExtras(nextPara);
			startActivityForResult(nextIn, 16);
		} catch (JSONException je) {
			// On a JSON error nothing is started, though selected still holds the clicked sticker.
			je.printStackTrace();
		}
	}

	class GetStickerTask extends AsyncTask {
		private Integer eventId;
		private List<Photo> tmpList;

		public GetStickerTask (Integer eventId) {
			this.eventId = eventId;
		}

		@Override
		protected Object doInBackground(Object... objects) {
			// A null eventId means the recent list, which is used as it is, with no request.
			if (eventId != null) {
				DeviceLocationInfo event = DataCache.eventCache.get(eventId);
				// The returned list becomes the grid content.
				tmpList = PhotoDao.getInstance().getPhotoList(
						event.isUpdatePhotoFlag(), eventId, 0, 100, null);
			} else {
				tmpList = recentStickers;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object obj) {
			// An empty or null result keeps the current grid rather than blanking it.
			if(tmpList != null && tmpList.size() > 0) {
				listView.removeAllChildren();
				listView.setPhotoList(tmpList);
				listView.addMorePhotos();
				listView.toFront();
			}
		}
	}
}
