/*
 * Sends a shake request for a given event, item and type, together with location, time window,
 * distance and optional geocode and passcode values, through EventDao.shake. On success it
 * vibrates the device and, if a handler was given, sends that handler a short run of empty
 * messages from a Timer. The Timer is created only at that point, and count tracks how many
 * messages have gone out so the Timer can stop itself.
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
import java.util.TimerTask;

public class ShakeTask extends AsyncTask {
	Timer timer;
	private Shake ret;
	private int count = 0;
	private Context context;
	private String eventId;
	private String itemId;
	private String type;
	private String lat;
	private String log;
	private String timein;
	private String distance;
	private String mapgeocode;
	private String passcode;
	private String passcodeonly;
	/**
	 * When null, a successful shake only vibrates and sends no messages.
	 */
	private Handler handler;
	public ShakeTask(Context context,Handler handler,String eventId, String itemId, String type,String lat, String log,String timein,String distance,
			String mapgeocode,String passcode,String passcodeonly) {
		this.context = context;
		this.handler = handler;
		this.eventId = eventId;
		this.itemId = itemId;
		this.type = type;
		this.lat = lat;
		this.log = log;
		this.timein = timein;
		this.distance = distance;
		this.mapgeocode = mapgeocode;
		this.passcode = passcode;
		this.passcodeonly = passcodeonly;		
	}

	@Override
	protected Object doInBackground(Object... objects) {
		ret = EventDao.getInstance(context).shake(eventId, itemId, type, lat, log, timein, distance,mapgeocode,passcode,passcodeonly);
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if (ret.ret) {
			CommonDao.getInstance().vibrate();
			if(handler != null){
				// A new Timer is created only on success, so its thread exists only while messages
				// are being sent.
				timer = new Timer();
				// notify the handler three times, five seconds apart
				timer.scheduleAtFixedRate(new TimerTask() {

					@Override
					public void run() {
						Message msg=new Message();   
				        Bundle data=new Bundle();   
				        // The bundle is empty, so the handler can react only to the message
				        // arriving.
				        msg.setData(data);
				        handler.sendMessage(msg); 
				        ++count;
				        // Sends happen at about 100 ms, 5100 ms and 10100 ms; after the third,
				        // count is 3, which is above 2, so the timer is cancelled.
				        if(count > 2){
				        	timer.cancel();
				        	timer = null;
				        }
					}
					
				}, 100, 5000);
			}
		}
	}

}
