/*
 * Clears the voice note of a photo by sending updatePhoto with an empty string as the ninth
 * argument and counting any non-null reply as success. It then removes the local
 * ACTION_PHOTO_VOICE operation. On success the photo's audio URL is cleared and the detail
 * activity is told to drop the audio for that photo id.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.view.PhotoDetailActivity;

public class DeletePhotoAudioTask extends AsyncTask<Object, Object, Object> {
	private Photo photo;
	private PhotoDetailActivity activity;
	private Boolean ret;

	public DeletePhotoAudioTask(PhotoDetailActivity activity, Photo photo) {
		this.activity = activity;
		this.photo = photo;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			ret = PhotoDao.getInstance().updatePhoto(photo.getFollowingID().toString(), photo.getID().toString(), null, null, null, null, null, null, "", null, null,null,null,null, null, null) != null;
			DatabaseManager.getInstance().deleteOpera(photo.getFollowingID(), photo.getID(), Operation.ACTION_PHOTO_VOICE);
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		
		return null;
	}

	public void onPostExecute(Object obj) {
		if (ret) {
			photo.setAudioUrl(null);
			activity.removePhotoAudio(photo.getID());
		}
	}
}
