/*
 * Attaches audio to a photo by calling PhotoDao.updatePhoto with only the audio file name set. On
 * success it stores the full url on the Photo, and a toast reports the outcome either way.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;
import android.widget.Toast;

import com.garmeren.dao.PhotoDao;
import com.garmeren.model.Photo;
import com.garmeren.view.PhotoDetailActivity;

public class UpdatePhotoAudioTask extends AsyncTask {
	private Photo photo;
	private String url;
	private Boolean ret;
	private PhotoDetailActivity activity;

	public UpdatePhotoAudioTask(PhotoDetailActivity activity, Photo photo, String url) {
		this.activity = activity;
		this.photo = photo;
		this.url = url;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			// Same file-name extraction as the other audio tasks: "p/q.amr?s=1" becomes "q.amr"; a
			// null url throws and becomes failure.
			int endtag = url.indexOf("?");
			String subPath = url;
			if(endtag > 0){
				subPath = url.substring(0, endtag);
			}
			int i = subPath.lastIndexOf("/");
			subPath = subPath.substring(i + 1);
			// Success means only that updatePhoto returned a non-null value.
			ret = PhotoDao.getInstance().updatePhoto(photo.getFollowingID().toString(), photo.getID().toString(), null, null, null, null, null, null,
					subPath, null, null, null, null, null, null, null) != null;
		} catch (Exception e) {
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if (ret) {
			photo.setAudioUrl(url);
		}
		Toast.makeText(activity, ret ? "Operation success." : "Operation failed.", 2000).show();
	}

}
