/*
 * Sends an addGraph call for an event id and domain off the UI thread; failures are only printed
 * and completion does nothing.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.CommonDao;

public class AddGraphTask extends AsyncTask<Object, Object, Object> {
	private Integer eventId;
	private String domain;

	public AddGraphTask(Integer eventId, String domain) {
		this.eventId = eventId;
		this.domain = domain;
	}

	@Override
	protected Object doInBackground(Object... params) {
		try {
			CommonDao.getInstance().addGraph(eventId, domain);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return null;
	}

	public void onPostExecute(Object obj) {

	}
}
