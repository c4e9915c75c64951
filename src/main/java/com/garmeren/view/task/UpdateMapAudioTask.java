/*
 * Attaches audio to a map entry by calling MapDao.addMap with the entry's ids and only the audio
 * file name, leaving every other field null. On success it stores the full url on the GeoInfo and
 * calls callback(true); on failure it calls the no-argument callback.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.MapDao;
import com.garmeren.model.GeoInfo;
import com.garmeren.view.handler.CallbackHandler;

public class UpdateMapAudioTask extends AsyncTask {
	private GeoInfo geoInfo;
	private String url;
	private CallbackHandler callbackHandler;
	private Boolean ret;

	public UpdateMapAudioTask(CallbackHandler callbackHandler, GeoInfo geoInfo, String url) {
		this.callbackHandler = callbackHandler;
		this.geoInfo = geoInfo;
		this.url = url;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			// A null url throws here, and the catch turns that into failure. Otherwise the query
			// is cut off at '?' and the text after the last '/' is kept, so "x/y.amr?k=v" becomes
			// "y.amr".
			int endtag = url.indexOf("?");
			String subPath = url;
			if(endtag > 0){
				subPath = url.substring(0, endtag);
			}
			int i = subPath.lastIndexOf("/");
			subPath = subPath.substring(i + 1);
			// Success is the getRet value of the returned result.
			ret = MapDao.getInstance().addMap(geoInfo.getFollowingID().toString(), geoInfo.getID().toString(), null, null, null, null, null, null, subPath, null, null).getRet();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if (ret) {
			geoInfo.setAudioUrl(url);
			callbackHandler.callback(true);
		} else {
			callbackHandler.callback();
		}
	}

}
