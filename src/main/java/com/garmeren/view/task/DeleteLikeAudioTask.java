/*
 * Removes the voice note from a like by sending addLike again with the like's following id, its id
 * and an empty string as the eighth argument. It then deletes the matching local ACTION_LIKE_VOICE
 * operation. The local audio URL is cleared when the task ends, whatever the server returned.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.LikeDao;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.view.handler.RefreshHandler;

public class DeleteLikeAudioTask extends AsyncTask<Object, Object, Object> {
	private Like like;
	private RefreshHandler handler;
	private Boolean ret;

	public DeleteLikeAudioTask(Like like) {
		this.like = like;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			ret = LikeDao.getInstance().addLike(like.getFollowingID().toString(), like.getID().toString(), null, null, null, null, null, "", null);
			DatabaseManager.getInstance().deleteOpera(like.getFollowingID(), like.getID(), Operation.ACTION_LIKE_VOICE);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return null;
	}

	public void onPostExecute(Object obj) {
		like.setAudioUrl(null);
	}
}
