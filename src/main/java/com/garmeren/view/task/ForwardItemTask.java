/*
 * Forwards an item of a given type to the server through EventDao.forwardItem and reports back
 * through an optional CallbackHandler. The three constructors fill different subsets of fields;
 * anything not set stays null and is passed on as null, such as the title, message, description
 * and audio URL with the shorter constructors. On success the callback gets true; on failure it is
 * called with no argument and a failure message is shown.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.EventDao;
import com.garmeren.utils.Alert;
import com.garmeren.view.handler.CallbackHandler;

public class ForwardItemTask extends AsyncTask {
	private Integer itemId;
	private int type;
	private boolean ret = false;
	private String eventId;
	private String timer;
	private String selection;
	private String link;
	private String title,message,description,audioUrl;
	private CallbackHandler callbackHandler;
	
	public ForwardItemTask(String eventId, Integer itemId, int type, String timer,String selection, String link,CallbackHandler callbackHandler){
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		this.timer = timer;
		this.callbackHandler = callbackHandler;
		this.selection = selection;
		this.link = link;
	}
	public ForwardItemTask(String eventId, Integer itemId, int type, String timer,String selection, String link,
			 String title,
			 String message,
			 String description,
			 String audioUrl,
			CallbackHandler callbackHandler){
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		this.timer = timer;
		this.callbackHandler = callbackHandler;
		this.selection = selection;
		this.link = link;
		this.title = title;
		this.message = message;
		this.description = description;
		this.audioUrl = audioUrl;
	}
	public ForwardItemTask(String eventId, Integer itemId, int type, String selection){
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		this.selection = selection;
	}
	@Override
	protected Object doInBackground(Object... arg0) {
		// A null item id is passed as null rather than the text "null".
		String s = itemId != null ? itemId.toString() : null;
		ret = EventDao.getInstance().forwardItem(type,parse(), s,timer, selection, link,
				 title,
				 message,
				 description, audioUrl);
		return null;
	}

	@Override
	protected void onPostExecute(Object re) {
		if(ret){
			if(callbackHandler != null){
				callbackHandler.callback(true);
			}
		}else{
			if(callbackHandler != null){
				callbackHandler.callback();
			}
			Alert.showMessage(ApplicationContext.getResString(R.string.OPERATION_FAILED));
		}
	}
	/**
	 * Gives null for a missing event id, otherwise the id as it is.
	 */
	private String parse(){
		return eventId != null ? eventId.toString() : null;
	}
}
