/*
 * Posts a voice chat entry for an event in the background. The file name is cut from the given URL
 * and sent with the event id and the current time in milliseconds. On success the event is flagged
 * for a chat update and a message whose "target" is "file" goes to the shared trigger handler; a
 * toast reports the result either way.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Message;
import android.widget.Toast;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;

public class AddChatTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private DeviceLocationInfo event;
	private Boolean ret;
	private String url;

	public AddChatTask(Context context, DeviceLocationInfo event, String url) {
		this.context = context;
		this.event = event;
		this.url = url;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			// Drops any query string, then keeps the last path segment, so "/files/v1.amr?t=2"
			// gives "v1.amr"; with no '/' the whole string stays.
			int endtag = url.indexOf("?");
			String subPath = url;
			if(endtag > 0){
				subPath = url.substring(0, endtag);
			}
			int i = subPath.lastIndexOf("/");
			subPath = subPath.substring(i + 1);
			ret = ChatDao.getInstance().addVoice(event.getID().toString(), Chat.TYPE_CHAT + "", "Voice Message", subPath, System.currentTimeMillis() + "", null, null, null, null).getRet();
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if (ret) {
			event.setUpdateChatFlag(true);
			{
				Message msg = new Message();
				msg.setData(new Bundle());
				msg.getData().putString("target", "file");
				CommonDao.getInstance().getTriggerHandler().sendMessage(msg);
			}
		}
		Toast.makeText(context, ret?"Operation success.":"Operation failed.", 2000).show();

	}
}
