/*
 * Runs a location-based shake query with the event, item and type ids fixed at "0", then, on
 * success, vibrates the device and forwards the result's total and JSON to the handler. The
 * request runs in doInBackground, and its Shake result is kept in ret for onPostExecute on the UI
 * thread.
 */
package com.garmeren.view.task;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.model.Shake;

import java.util.Timer;

public class ShakeFriendsTask extends AsyncTask {
	Timer timer = new Timer();
	private Shake ret;
	private int count = 0;
	private Context context;	
	private String lat;
	private String log;
	private String timein;
	private String distance;
	private Handler handler;
	public ShakeFriendsTask(Context context,Handler handler,String lat, String log,String timein,String distance) {
		this.context = context;
		this.handler = handler;
		this.lat = lat;
		this.log = log;
		this.timein = timein;
		this.distance = distance;
	}

	@Override
	protected Object doInBackground(Object... objects) {
		// The map geocode, passcode and passcode-only arguments are null here, unlike in
		// ShakeTask.
		ret = EventDao.getInstance(context).shake("0", "0", "0", lat, log, timein, distance,null,null,null);
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		// A java.util.Timer starts its own thread when it is created; cancelling it ends that
		// thread whatever the outcome.
		timer.cancel();
		if (ret.ret) {
			CommonDao.getInstance().vibrate();
			if(handler != null){
				Message msg=new Message();   
		        Bundle data=new Bundle();   
		        // The bundle carries the Shake result's total under "total" and its raw JSON under
		        // "json".
		        data.putInt("total", ret.total);
		        data.putString("json", ret.json);
		        msg.setData(data);
		        handler.sendMessage(msg); 
			}
		}
	}

}
