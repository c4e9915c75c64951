/*
 * Sets or clears a chat's audio on the server and removes the pending ACTION_CHAT_VOICE operation
 * for that chat from the local database. On success, it updates the Chat's audio url and tells the
 * activity to drop the chat's audio. The outcome is shown in a toast either way.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garmeren.dao.ChatDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.Operation;
import com.garmeren.view.ChatDetailActivity;

public class UpdateChatAudioTask extends AsyncTask {
	private Chat chat;
	private String url;
	private Boolean ret;
	private ChatDetailActivity activity;

	public UpdateChatAudioTask(ChatDetailActivity activity, Chat chat, String url) {
		this.activity = activity;
		this.chat = chat;
		this.url = url;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			// A null or empty url clears the audio by sending an empty file name.
			if (url == null || url.length() == 0) {
				ret = ChatDao.getInstance().updateChatAudio(chat.getFollowingID().toString(), chat.getID().toString(), "");
			} else {
				// The server gets only the file name: "a/b/c.amr?t=1" is cut at '?' to
				// "a/b/c.amr", then after the last '/' to "c.amr".
				int endtag = url.indexOf("?");
				String subPath = url;
				// The check is > 0, not >= 0, so a '?' at index 0 is left in place.
				if (endtag > 0) {
					subPath = url.substring(0, endtag);
				}
				int i = subPath.lastIndexOf("/");
				subPath = subPath.substring(i + 1);
				ret = ChatDao.getInstance().updateChatAudio(chat.getFollowingID().toString(), chat.getID().toString(), subPath);
			}
			// Runs after either branch, even when the server reports false; it is skipped only
			// when an exception is thrown first.
			DatabaseManager.getInstance().deleteOpera(chat.getFollowingID(), chat.getID(), Operation.ACTION_CHAT_VOICE);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if (ret) {
			chat.setAudioUrl(url);
			activity.removeChatAudio(chat.getID());
		}
		Toast.makeText(activity, ret ? "Operation success." : "Operation failed.", 2000).show();
	}

}
