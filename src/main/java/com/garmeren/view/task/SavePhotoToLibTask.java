/*
 * Hands a photo URL to HttpClientManager.savePhotoToLibrary on a background thread, with no result
 * reported back.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.HttpClientManager;

public class SavePhotoToLibTask extends AsyncTask{
	private String url;

	public SavePhotoToLibTask(String u){
		url = u;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		HttpClientManager.savePhotoToLibrary(url);
		return null;
	}
}
