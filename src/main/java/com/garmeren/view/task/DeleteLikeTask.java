/*
 * Deletes one like on the server when its id is positive; other ids make no call. Only a true
 * result flags the event for a like update and refreshes the handler.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.LikeDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.handler.RefreshHandler;

public class DeleteLikeTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private RefreshHandler handler;
	private DeviceLocationInfo event;
	private Boolean ret;
	private Integer itemId;

	public DeleteLikeTask(Context context, RefreshHandler handler, DeviceLocationInfo event, Integer itemId) {
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.itemId = itemId;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			if (itemId > 0) {
				ret = LikeDao.getInstance().deleteLike(itemId.toString());
			}
		} catch (Exception e) {
			e.printStackTrace();
			// An exception leaves ret false, which skips the refresh just as a failed call does.
			ret = false;
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		// ret stays unset when the id is not a remote one
		if (ret != null && ret) {
			event.setUpdateLikeFlag(true);
			handler.refresh();
		}
	}
}
