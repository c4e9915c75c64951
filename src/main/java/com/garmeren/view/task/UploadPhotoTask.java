/*
 * Handles a photo chosen for an event. Request 0 is a camera capture, 1 a gallery pick and 8 an
 * image given by url. For 0 and 1, doInBackground uses configParas to make a file name, remote url
 * and cache path, then compresses the source image. onPostExecute then saves an ACTION_ADD_PHOTO
 * Operation locally and calls CommonDao.dealCache with "excute_operation". For 8, the photo is
 * added right away through PhotoDao, and onPostExecute only refreshes or reports failure. Other
 * request codes, or a result other than RESULT_OK, do nothing.
 */
package com.garmeren.view.task;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.PhotoDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.BitmapUtils;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.handler.RefreshHandler;

public class UploadPhotoTask extends AsyncTask {
	private String realPath;
	private String url;
	private String fileName;
	private int requestCode;
	private int resultCode;
	/**
	 * Starts true, and requests 0 and 1 never change it, so their success path runs whenever a
	 * file was prepared.
	 */
	private boolean ret = true;
	private Intent intent;
	private DeviceLocationInfo event;
	private Activity activity;
	private RefreshHandler handler;
	private Context context;

	public UploadPhotoTask(int req,int res, Intent inn, DeviceLocationInfo event, Activity activity,RefreshHandler handler,Context context) {
		super();
		this.requestCode = req;
		this.resultCode = res;
		this.intent = inn;
		this.event = event;
		this.activity = activity;
		this.handler = handler;
		this.context = context;
	}
	@Override
	protected Object doInBackground(Object... objects) {
		String filePath = null;
		switch (requestCode) {
			case 0: // camera capture
				if (resultCode == Activity.RESULT_OK) {
					filePath = FileManager.getInstance().getCameraCapturePath();
					// configParas must run first because it sets the url passed to
					// compressPicClear; the returned path then replaces the realPath set there.
					configParas();
					realPath = BitmapUtils.compressPicClear(filePath, url);
					FileManager.getInstance().deleteRecentSystemPhoto(activity);
				}
				break;
			case 1: // picked from gallery
				if (resultCode == Activity.RESULT_OK) {
					filePath = FileManager.getInstance().getPickPhotoPath(activity, intent);
					configParas();
					realPath = BitmapUtils.compressPicClear(filePath, url);
				}
				break;
			case 8: // image given by url
				try {
					String param = intent.getExtras().getString("url");
					// The current time in milliseconds is passed as a string among the addPhoto
					// arguments.
					ret = PhotoDao.getInstance().addPhoto(event.getID().toString(),
							param, null,(byte)1,null,
							null, null,null,
							"" + System.currentTimeMillis(),null,null,null,null
							).getRet();
				} catch (Exception e) {
					e.printStackTrace();
					ret = false;
				}
				break;
		}
		return null;
	}
	@Override
	protected void onPostExecute(Object re) {
		// Request 8 never sets fileName, so it queues no operation here; its result is handled
		// first.
		if (requestCode == 8) {
			if (ret) {
				if(handler != null){
					event.setUpdatePhotoFlag(true);
					handler.refresh();
				}
			}else{
				Toast.makeText(context, "Operation failed.", 2000).show();
			}
			return;
		}
		// When the result was not RESULT_OK, fileName stays null, so nothing is saved and no toast
		// appears.
		if (fileName != null && fileName.length() != 0 && realPath != null && realPath.length() != 0) {
			Operation op = new Operation();
			op.setUrl(url);
			op.setParas(fileName);
			op.setLocalPath(realPath);
			op.setAction(Operation.ACTION_ADD_PHOTO);
			// A positive id is stored as the event id; otherwise the negated id is stored as the
			// local id, so -7 becomes 7.
			if (event.getID() > 0) {
				op.setEventId(event.getID());
			} else {
				op.setLocalId(-event.getID());
			}
			if(requestCode == 0){
				if(CommonDao.getInstance().isPremium()){
					if(SettingDao.getPhotoLocation(context)){
						long lastUpdateTime = SettingDao.getLocationGeoTime(context);
						// 1000 * 60 * 15 is 900000 ms, so a location saved 20 minutes ago adds no
						// address or geocode.
						if(System.currentTimeMillis() - lastUpdateTime < 1000 * 60 * 15){		// only use a geocode younger than 15 minutes
							op.setAddress(CommonDao.getInstance().getAddress());
							// The geocode is stored as "lat,log" from CommonDao's current values.
							op.setGeocode(CommonDao.getInstance().getLat()+","+CommonDao.getInstance().getLog());
						}
					}
				}
			}
			op.setTime(System.currentTimeMillis());
			// The operation is saved before dealCache is called, so the queued work includes this
			// photo.
			DatabaseManager.getInstance(context).saveOrUpdateOpera(op);
			if (ret) {
				CommonDao.getInstance(context).dealCache(context, "excute_operation");
				if(handler != null){
					event.setUpdatePhotoFlag(true);
					handler.refresh();
				}
			}else{
				Toast.makeText(context, "Operation failed.", 2000).show();
			}
		}
	}

	private void configParas() {
		// The name is the MD5 of the device id followed by the current time, so each call gives a
		// new name.
		fileName = CodeUtils.getEncodedMD5(CommonDao.getInstance().getDevice_id() + System.currentTimeMillis());
		// The remote url ends with the event id and the file name, and the cache path for the
		// compressed file is derived from that url.
		url = "http://files.photo-host.example/photo/" + event.getID() + "/" + fileName;
		realPath = ImageLoader.getCacheName(url);
	}

}
