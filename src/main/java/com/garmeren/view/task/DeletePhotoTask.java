/*
 * Deletes one photo of an event off the UI thread, then sends the Handler a Message whose Bundle
 * carries the photo id and the result flag; on success it also sets the photo update flag on the
 * event held in DataCache.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garmeren.dao.DataCache;
import com.garmeren.dao.PhotoDao;

public class DeletePhotoTask extends AsyncTask{
	private Handler handler;
	private Boolean ret;
	private Integer eventId;
	private String photoId;

	public DeletePhotoTask(Handler handler, Integer eventId, String photoId){
		this.handler = handler;
		this.eventId = eventId;
		this.photoId = photoId;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		ret = PhotoDao.getInstance().deletePhoto(eventId.toString(), photoId, null);
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		Message msg = new Message();
		Bundle paras = new Bundle();
		// photoId must hold a decimal integer here, since it is parsed back into an int for the
		// message.
		paras.putInt("photoId", Integer.parseInt(photoId));
		paras.putBoolean("ret", ret);
		if(ret){
			DataCache.eventCache.get(eventId).setUpdatePhotoFlag(true);
		}
		msg.setData(paras);
		handler.sendMessage(msg);		
	}
}
