/*
 * Sends a feed call for an event id and domain through CommonDao off the UI thread; failures are
 * only logged and nothing follows afterwards.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.CommonDao;

public class FeedTask extends AsyncTask{
	private Integer eventId;
	private String domain;

	public FeedTask(Integer eventId, String domain){
		this.eventId = eventId;
		this.domain = domain;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			CommonDao.getInstance().feed(eventId, domain);
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object r) {
	}
}
