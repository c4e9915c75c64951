/*
 * Deletes several map points of an event and sorts ids by sign. Positive ids are joined into one
 * comma-separated server delete, while zero or negative ids are local pending operations removed
 * from the local database and counted as done. Afterwards each successful id's point is removed
 * from the cached geo list, the event is flagged for a map update and the callback fires with no
 * arguments.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;
import com.garmeren.view.handler.CallbackHandler;

import java.util.ArrayList;
import java.util.List;

public class DeleteMultiMapTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private CallbackHandler handler;
	private DeviceLocationInfo event;
	private List<Integer> successIds = new ArrayList<Integer>();
	private Integer mapId;
	private List<Integer> itemIds;

	public DeleteMultiMapTask(Context context, CallbackHandler handler, DeviceLocationInfo event, Integer mapId, List<Integer> itemIds) {
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.mapId = mapId;
		this.itemIds = itemIds;
	}

	@Override
	protected Object doInBackground(Object... params) {
		String selection = "";
		List<Integer> remoteIds = new ArrayList<Integer>();
		if (itemIds != null) {
			// For [-4, 12], -4 is deleted locally at once and selection becomes "12"; a null list
			// leaves selection empty.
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

		// Remote ids join successIds only when deleteGeoMap returns true; the call is made even
		// when nothing is selected.
		if (MapDao.getInstance().deleteGeoMap(event.getID().toString(), mapId != null ? mapId.toString() : null, selection)) {
			successIds.addAll(remoteIds);
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (successIds != null) {
			for (Integer itemId : successIds) {
				GeoInfo geo = DataCache.getGeoById(itemId);
				if (geo != null) {
					DataCache.geoInfoList.remove(geo);
				}
			}
			event.setUpdateMapFlag(true);

			handler.callback();
		}
	}
}
