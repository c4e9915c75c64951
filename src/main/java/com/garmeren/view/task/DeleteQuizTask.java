/*
 * Deletes a quiz item on the server in the background and, when that reports success, flags the
 * owning event for a quiz update and asks the RefreshHandler to redraw.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;

import com.garmeren.dao.QuizDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.handler.RefreshHandler;

public class DeleteQuizTask extends AsyncTask{
	private Boolean ret;
	private RefreshHandler handler;
	private Integer itemId;
	private Context context;
	private DeviceLocationInfo event;
	
	public DeleteQuizTask(Context context, RefreshHandler handler, 
			DeviceLocationInfo event, Integer itemId){
		this.context = context;
		this.handler = handler;
		this.event = event;
		this.itemId = itemId;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			// Ids of zero or below skip the server call and leave ret null, so onPostExecute does
			// nothing.
			if(itemId > 0){
				ret = QuizDao.getInstance().deleteQuiz(itemId.toString());
			}
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if(ret != null && ret){			
			event.setUpdateQuizFlag(true);
			handler.refresh();
		}
	}
}
