/*
 * Forwards a follower entry of an event through FollowerDao on a background thread; both ids are
 * converted to strings, exceptions are only logged, and no result reaches the caller.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.FollowerDao;

public class ForwardFollowerTask extends AsyncTask {
	private Integer eventId;
	private Integer itemId;
	
	public ForwardFollowerTask(Integer eventId, Integer itemId){
		this.eventId = eventId;
		this.itemId = itemId;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			FollowerDao.getInstance().forwardFollower(eventId.toString(), itemId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object re) {
	}
}
