/*
 * Asks the server through CommonDao to promote an item of some type into a target event,
 * converting all four ids to strings in the background; a null id throws inside the try, and every
 * error is only logged.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.CommonDao;

public class PromoteItemTask extends AsyncTask {
	private Integer itemId;
	private Integer eventId;
	private Integer targetId;
	private Integer type;
	
	public PromoteItemTask(Integer eventId, Integer itemId, Integer targetId, Integer type){
		this.eventId = eventId;
		this.itemId = itemId;
		this.targetId = targetId;
		this.type = type;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			CommonDao.getInstance().promoteItemToEvent(itemId.toString(), 
					type.toString(), eventId.toString(),
					targetId.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object re) {
	}
}
