/*
 * Clears the voice note of a map point by sending addMap again with the point's following id, its
 * id and an empty string as the ninth argument, then removes the local ACTION_GEO_VOICE operation.
 * On success the cached audio URL is cleared and the callback receives true. Otherwise it is
 * called with no arguments.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.MapDao;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.view.handler.CallbackHandler;

public class DeleteMapAudioTask extends AsyncTask<Object, Object, Object> {
	private GeoInfo geoInfo;
	private CallbackHandler callbackHandler;
	private Boolean ret;

	public DeleteMapAudioTask(CallbackHandler callbackHandler, GeoInfo geoInfo) {
		this.callbackHandler = callbackHandler;
		this.geoInfo = geoInfo;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			ret = MapDao.getInstance().addMap(geoInfo.getFollowingID().toString(), geoInfo.getID().toString(), null, null, null, null, null, null, "", null, null).getRet();
			DatabaseManager.getInstance().deleteOpera(geoInfo.getFollowingID(), geoInfo.getID(), Operation.ACTION_GEO_VOICE);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	public void onPostExecute(Object obj) {
		if (ret) {
			geoInfo.setAudioUrl(null);
			callbackHandler.callback(true);
		} else {
			callbackHandler.callback();
		}
	}
}
