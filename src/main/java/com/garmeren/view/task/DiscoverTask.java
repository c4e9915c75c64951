/*
 * Looks up discover results either for a device location record or for a keyword and, when at
 * least one event comes back, opens ChannelActivity with a title, the keyword and an action code.
 * The static go methods are the entry points: they build the task, show a progress dialog, store
 * it both in the task and in the shared static field, and start it. onPostExecute closes the
 * task's own dialog before deciding whether to navigate; an empty or failed lookup only closes the
 * dialog.
 */
package com.garmeren.view.task;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;

import com.garmeren.dao.EventDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.utils.Alert;
import com.garmeren.view.ChannelActivity;

public class DiscoverTask extends AsyncTask {
	private DeviceLocationInfo event;
	private String keyword;
	private DiscoverResult discoverResult;
	private Context context;
	/**
	 * Shared across instances and holds the most recently shown dialog; each task dismisses
	 * its own dialog.
	 */
	private static ProgressDialog progress;
	private ProgressDialog dialog;
	private String title;
	
	public DiscoverTask(Context context, DeviceLocationInfo event){
		this.context = context;
		this.event = event;	
	}
	
	public DiscoverTask(Context context, String keyword, String title){
		this.context = context;
		this.keyword = keyword;
		this.title = title;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try {
			if(event != null){
				// A nonzero original id queries by the combined "id.originalId" key, adding a
				// "0,0,radius" area argument only for a positive radius, e.g. radius 500.0 gives
				// "0,0,500.0"; otherwise the lookup uses the record's e-mail value.
				if(event.getOriginalID().intValue() != 0){
					discoverResult = EventDao.getInstance().getDiscoverList("1", 
							event.getID() + "." + event.getOriginalID(), false,
							event.getRadius() != null && event.getRadius() > 0.0 ? "0,0," + event.getRadius() : null);
				}else{
					discoverResult = EventDao.getInstance().getDiscoverList("1", 
							event.getEMail(), false);
				}
			}else{
				discoverResult = EventDao.getInstance().getDiscoverList("1", keyword, false);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	@Override
	protected void onPostExecute(Object obj) {
		if(dialog != null){
			dialog.dismiss();
			// Clears the shared field only if no later task has replaced it.
			if(progress == dialog){
				progress = null;
			}
			dialog = null;
		}
		if(discoverResult != null && discoverResult.getEventList() != null && discoverResult.getEventList().size() > 0){
			Intent intent = new Intent(context, ChannelActivity.class);
			Bundle paras = new Bundle();
			if(event != null){
				paras.putString("channelTitle", event.getDeviceName());
				paras.putString("keyword", event.getID().toString());
			}else{
				paras.putString("keyword", keyword);
				if(title != null){
					paras.putString("channelTitle", title);
				}
			}
			paras.putInt("action", 9);
			intent.putExtras(paras);
			context.startActivity(intent);
		}
	}
	public static void go(Context context, String distId, String title){
		if(distId != null && distId.length() > 0){
			DiscoverTask task = new DiscoverTask(context, distId, title);
			task.dialog = progress = Alert.showProgress(context);
			task.execute();
		}
	}
	public static void go(Context context, DeviceLocationInfo branch){
		if(branch != null){
			DiscoverTask task = new DiscoverTask(context, branch);
			task.dialog = progress = Alert.showProgress(context);
			task.execute();
		}
	}
}
