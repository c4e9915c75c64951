/*
 * Registers a photo URL against an event in the background, passing a fixed byte 1 and the current
 * time in milliseconds. When the result reports success, the event is flagged for a photo update.
 * A message whose "target" is "photo" is then sent to the shared trigger handler so listeners for
 * that target can reload. A toast shows success or failure.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.DeviceLocationInfo;

public class AddPhotoTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private DeviceLocationInfo event;
	private Boolean ret;
	private String url;

	public AddPhotoTask(Context context, DeviceLocationInfo event, String url) {
		this.context = context;
		this.event = event;
		this.url = url;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			ret = PhotoDao.getInstance().addPhoto(event.getID().toString(), url, null, (byte)1, null, null, null, null, System.currentTimeMillis() + "", null, null, null, null).getRet();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (ret) {
			event.setUpdatePhotoFlag(true);
			{
				Message msg = new Message();
				msg.setData(new Bundle());
				msg.getData().putString("target", "photo");
				CommonDao.getInstance().getTriggerHandler().sendMessage(msg);
			}
		}
		Toast.makeText(context, ret?"Operation success.":"Operation failed.", 2000).show();

	}
}
