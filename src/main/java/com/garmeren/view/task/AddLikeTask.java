/*
 * Adds an event to favorites in the background by calling addLike with the event id and URL, then
 * shows the outcome in a toast. The optional progress dialog from the second constructor is
 * cancelled when the task finishes, whether or not the call succeeded.
 */
package com.garmeren.view.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garmeren.dao.LikeDao;

public class AddLikeTask extends AsyncTask<Object, Object, Object> {
	private Context context;
	private Integer eventId;
	private Boolean ret;
	private String url;
	private ProgressDialog progress;

	public AddLikeTask(Context context, Integer eventId, String url) {
		this.context = context;
		this.eventId = eventId;
		this.url = url;
	}
	
	public AddLikeTask(Context context, Integer eventId, String url, ProgressDialog progress) {
		this.context = context;
		this.eventId = eventId;
		this.url = url;
		this.progress = progress;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			ret = LikeDao.getInstance().addLike(eventId.toString(), null, null,null, url, null, null, null, null);
		} catch (Exception e) {
			e.printStackTrace();
			// Any exception counts as failure, so ret is never null when onPostExecute unboxes it.
			ret = false;
		}

		return null;
	}

	public void onPostExecute(Object obj) {
		if(progress != null){
			progress.cancel();
		}
		Toast.makeText(context, ret?"Added in favorite.":"Operation failed.", 2000).show();

	}
}
