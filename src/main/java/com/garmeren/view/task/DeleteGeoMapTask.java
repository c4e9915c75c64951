/*
 * Deletes one map item of an event: a positive id is removed on the server, and any other id is
 * removed as a local pending operation. On success the event is flagged for a map update and the
 * handler gets refresh(true). On failure it gets refresh() with no arguments, so the handler can
 * tell the two apart.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.handler.RefreshHandler;

public class DeleteGeoMapTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private RefreshHandler handler;
	private DeviceLocationInfo event;
	private Boolean ret;
	private Integer itemId;

	public DeleteGeoMapTask(Context context, RefreshHandler handler, DeviceLocationInfo event, Integer itemId) {
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.itemId = itemId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (itemId > 0) {
				ret = MapDao.getInstance().deleteGeoMap(event.getID().toString(), itemId.toString(), null);
			} else {
				DatabaseManager.getInstance(context).deleteOpera(itemId);
				ret = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (ret) {
			event.setUpdateMapFlag(true);
			handler.refresh(true);
		} else {
			handler.refresh();
		}
	}
}
