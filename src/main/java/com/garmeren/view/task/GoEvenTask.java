/*
 * Opens an event by id: if DataCache already holds it, the static go methods start
 * EventSummaryActivity at once; otherwise they check for a connection, show a shared progress
 * dialog and run a discover lookup in the background. When the lookup returns exactly one event,
 * its summary screen opens; more than one opens EventListActivity with the id as keyword; none
 * opens nothing. The action variants start the cached summary for a result, so their Context must
 * be an Activity.
 */
package com.garmeren.view.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.utils.Alert;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;

public class GoEvenTask extends AsyncTask {
	private Integer eventId;
	private DiscoverResult discoverResult;
	private Context context;
	/**
	 * Shared across instances, like the dialog in DiscoverTask; an overlapping call dismisses the
	 * earlier dialog before showing its own.
	 */
	private static ProgressDialog progress;
	private String title;
	private int action;
	
	public GoEvenTask(Context context, Integer eventId, String title){
		this.context = context;
		this.eventId = eventId;
		this.title = title;
	}
	
	public GoEvenTask(Context context, Integer eventId, String title, int action){
		this.context = context;
		this.eventId = eventId;
		this.action = action;
		this.title = title;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			discoverResult = EventDao.getInstance().getDiscoverList("1", 
					eventId.toString(), false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Object obj) {
		// Dismisses the dialog now in the shared field, which may have been shown by a later go
		// call, and clears it.
		if(progress != null){
			progress.dismiss();
			progress = null;
		}
		if(discoverResult != null && discoverResult.getEventList() != null){
			if(discoverResult.getEventList().size() == 1){
				Intent in = new Intent(context,
						EventSummaryActivity.class);
				Bundle bundle = new Bundle();
				bundle.putInt("id", discoverResult.getEventList().get(0).getID());
				// Only action code 17 is started for a result, with the code as the request code;
				// other codes, including the default 0, start the summary normally and leave the
				// action out of the extras.
				if(action == 17){
					bundle.putInt("action", action);
					in.putExtras(bundle);
					((Activity)context).startActivityForResult(in, action);
				}else{
					in.putExtras(bundle);					
					context.startActivity(in);	
				}
			}else if(discoverResult.getEventList().size() > 1){
				Intent intent = new Intent(context, EventListActivity.class);
				Bundle paras = new Bundle();
				if(title != null){
					paras.putString("title", title);
				}			
				// The list screen gets action code 9 and the event id as its search keyword, with
				// a title only when one was given.
				paras.putInt("action", 9);
				paras.putString("keyword", eventId.toString());
				intent.putExtras(paras);
				context.startActivity(intent);
			}
		}
	}
	public static void go(Context context, Integer distId, String title){
		if(DataCache.eventCache.containsKey(distId)){
			Intent in = new Intent(context,
					EventSummaryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", distId);
			in.putExtras(bundle);
			context.startActivity(in);	
		}else{
			if(!CommonDao.getInstance(context).hasConnectInternet()){
				Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
				return;
			}
			// Closes an earlier, still-open dialog so only one stays on screen.
			if(progress != null){
				progress.dismiss();
			}
			progress = Alert.showProgress(context);
			new GoEvenTask(context, distId, title).execute();
		}
	}
	public static void go(Context context, Integer distId, String title, int action){
		// Here the action is passed on and the activity started for a result whatever the code.
		if(DataCache.eventCache.containsKey(distId)){
			Intent in = new Intent(context,
					EventSummaryActivity.class);
			Bundle bundle = new Bundle();
			bundle.putInt("id", distId);
			bundle.putInt("action", action);
			in.putExtras(bundle);
			((Activity)context).startActivityForResult(in,action);	
		}else{
			if(!CommonDao.getInstance(context).hasConnectInternet()){
				Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
				return;
			}
			if(progress != null){
				progress.dismiss();
			}
			progress = Alert.showProgress(context);
			new GoEvenTask(context, distId, title, action).execute();
		}
	}
}
