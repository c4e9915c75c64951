/*
 * Forwards a photo, chat or map entry of an event to a selection, picking the DAO by the type
 * code: 0 goes to PhotoDao, 3 to ChatDao, 4 to MapDao. Any other code does nothing, and exceptions
 * are only logged.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.PhotoDao;

public class ForwardMultiTask extends AsyncTask {
	private Integer itemId;
	private int type;
	private Integer eventId;
	private String selection;
	
	public ForwardMultiTask(Integer eventId, Integer itemId, String selection, int type){
		this.eventId = eventId;
		this.itemId = itemId;
		this.selection = selection;
		this.type = type;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			switch(type){
				case 0:
					PhotoDao.getInstance().forwardPhoto(eventId.toString(), 
							itemId != null ? itemId.toString() : null, null, selection, null);
					break;
				case 3:
					ChatDao.getInstance().forwardChat(eventId.toString(), 
							itemId != null ? itemId.toString() : null, null, selection, null);
					break;	
				case 4:
					MapDao.getInstance().forwardMap(eventId.toString(), 
							itemId != null ? itemId.toString() : null, null, selection, null);
					break;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object re) {
	}
}
