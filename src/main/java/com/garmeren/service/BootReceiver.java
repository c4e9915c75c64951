package com.garmeren.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;

/**
 * Starts the cache and location services with their stored modes when the device has booted, as
 * MainActivity does, if the "boot up" setting is on.
 */
public class BootReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		if (!SettingDao.getRootUp(context)) {
			return;
		}
		Intent it = new Intent(context, CacheService.class);
		it.putExtra("command", "set_mode");
		it.putExtra("mode", SettingDao.getSmartCache(context));
		context.startService(it);

		Intent alarmIntent = new Intent(context, LocationService.class);
		alarmIntent.putExtra("udid", CommonDao.getInstance(context).getDevice_id());
		alarmIntent.putExtra("mode", SettingDao.getKeyPower(context));
		alarmIntent.putExtra("alarmMessage", "");
		context.startService(alarmIntent);
	}
}
