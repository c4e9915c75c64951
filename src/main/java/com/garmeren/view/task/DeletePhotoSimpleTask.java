/*
 * Deletes photos of an event and sorts ids by sign. Positive ids go to the server in one
 * comma-separated selection, while zero or negative ids are local pending operations deleted from
 * the local database and counted as done. Successful ids are then removed from the cached photo
 * list, the event is flagged for a photo update and the handler refreshes.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class DeletePhotoSimpleTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private RefreshHandler handler;
	private DeviceLocationInfo event;
	private List<Integer> successIds = new ArrayList<Integer>();
	private Integer photoId;
	private List<Integer> itemIds;

	public DeletePhotoSimpleTask(Context context, RefreshHandler handler, DeviceLocationInfo event, Integer photoId, List<Integer> itemIds) {
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.photoId = photoId;
		this.itemIds = itemIds;
	}

	@Override
	protected Object doInBackground(Object... params) {
		// Unlike the chat and map tasks, selection stays null when itemIds is null or empty, so
		// the server call then gets null rather than an empty string.
		String selection = null;
		List<Integer> remoteIds = new ArrayList<Integer>();
		if (itemIds != null && itemIds.size() > 0) {
			selection = "";
			for (Integer itemId : itemIds) {
				if (itemId > 0) {
					if (selection.length() > 0) {
						selection += ",";
					}
					remoteIds.add(itemId);
					selection += itemId.toString();
				} else {
					DatabaseManager.getInstance(context).deleteOpera(itemId);
					successIds.add(itemId);
				}
			}
		}
		// For [-1] the selection is "" since only local ids were given; for [3, 8] it is "3,8".
		if (PhotoDao.getInstance().deletePhoto(event.getID().toString(), photoId != null ? photoId.toString() : null, selection)) {
			successIds.addAll(remoteIds);
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (successIds != null) {
			for (Integer itemId : successIds) {
				Photo p = DataCache.getPhotoById(itemId);
				if (p != null) {
					DataCache.photoList.remove(p);
				}
			}
			event.setUpdatePhotoFlag(true);
			handler.refresh();
		}
	}
}
