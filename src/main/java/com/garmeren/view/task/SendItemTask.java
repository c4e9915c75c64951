/*
 * Sends one item to an email address on a background thread through EventDao.sendNudge and reports
 * the outcome on the UI thread. The two constructors differ only in whether message, description
 * and audioUrl are given; with the short one they stay null. doInBackground stores the outcome in
 * ret, and onPostExecute reads it. When the call throws, a failed OperationResult carrying the
 * localized OPERATION_FAILED text is built in its place.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.EventDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.OperationResult;
import com.garmeren.view.handler.CallbackHandler;

public class SendItemTask extends AsyncTask {
	private String title;
	private String email;
	private String eventId;
	private Integer itemId;
	private Integer itemType;
	private String readDelete;
	private String audioUrl;
	private CallbackHandler callbackHandler;
	/**
	 * Written on the worker thread in doInBackground and read in onPostExecute, which runs after
	 * it.
	 */
	private OperationResult ret;

	private String message;
	private String description;

	public SendItemTask(String title, String email, String eventId, Integer itemId, Integer itemType,
			String readDelete, CallbackHandler callbackHandler) {
		this.title = title;
		this.email = email;
		this.eventId = eventId;
		this.itemId = itemId;
		this.itemType = itemType;
		this.readDelete = readDelete;
		this.callbackHandler = callbackHandler;
	}

	public SendItemTask(String title, String email, String eventId, Integer itemId, Integer itemType,
			String readDelete,String message,String description,String audioUrl, CallbackHandler callbackHandler) {
		this.title = title;
		this.email = email;
		this.eventId = eventId;
		this.itemId = itemId;
		this.itemType = itemType;
		this.readDelete = readDelete;
		this.message = message;
		this.description = description;
		this.audioUrl = audioUrl;
		this.callbackHandler = callbackHandler;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		try {
			// the message falls back to the description when none is given
			ret = EventDao.getInstance().sendNudge(title, email, eventId, itemId.toString(), itemType.toString(), readDelete, message != null ? message : description, audioUrl);
		} catch (Exception e) {
			e.printStackTrace();
			ret = new OperationResult();
			ret.setRet(false);
			ret.setError(ApplicationContext.getResString(R.string.OPERATION_FAILED));
		}
		return null;
	}

	@Override
	protected void onPostExecute(Object result) {
		// On success the handler gets callback(true); on failure it gets the no-argument callback,
		// and then the error text is shown in an alert.
		if (ret.getRet()) {
			callbackHandler.callback(true);
		} else {
			callbackHandler.callback();
			Alert.showMessage(ret.getError());
		}
	}
}
