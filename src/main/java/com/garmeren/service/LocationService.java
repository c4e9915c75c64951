package com.garmeren.service;

import android.app.Service;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.IBinder;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.SettingDao;

import java.util.List;

/**
 * Keeps the device's location fresh while the location setting is on. Each start carries "mode"
 * (on/off) and may carry "udid" (the device id). While on, it listens to the GPS and network
 * providers; every fix is kept in CommonDao (lat/log) and SettingDao (location_lat, location_log,
 * location_geo_time). The first fix of a run, and then at most one fix every REPORT_MINUTES, is
 * turned into an address (MapDao.getAddressByGeocode, kept in CommonDao and SettingDao with
 * location_update_time) and reported to the server with CommonDao.putData, on a background
 * thread. Turning the mode off, or stopping the service, removes the updates.
 */
public class LocationService extends Service implements LocationListener {
	private static final long UPDATE_INTERVAL = 60 * 1000L;
	private static final float UPDATE_DISTANCE = 50f;
	/**
	 * Minutes between two reports of the location to the server; sent as putData's minute.
	 */
	private static final int REPORT_MINUTES = 15;

	private LocationManager locationManager;
	private long lastReportTime = 0;

	@Override
	public void onCreate() {
		super.onCreate();
		locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Bundle b = intent != null ? intent.getExtras() : null;
		if (b != null) {
			String udid = b.getString("udid");
			if (udid != null && CommonDao.getInstance().getDevice_id() == null) {
				CommonDao.getInstance().setDevice_id(udid);
			}
			if (b.getBoolean("mode")) {
				requestUpdates();
			} else {
				locationManager.removeUpdates(this);
			}
		} else if (intent == null && SettingDao.getKeyPower(this)) {
			// A sticky restart by the system carries no intent: the stored setting decides.
			requestUpdates();
		}
		return START_STICKY;
	}

	private void requestUpdates() {
		locationManager.removeUpdates(this);
		List<String> providers = locationManager.getAllProviders();
		String[] wanted = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : wanted) {
			if (providers.contains(provider)) {
				try {
					locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL, UPDATE_DISTANCE, this);
				} catch (SecurityException e) {
					// location permission not granted: this provider stays off
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onLocationChanged(Location location) {
		final double lat = location.getLatitude();
		final double log = location.getLongitude();
		long now = System.currentTimeMillis();

		CommonDao.getInstance().setLat(lat);
		CommonDao.getInstance().setLog(log);
		SettingDao.setLocationLat(this, String.valueOf(lat));
		SettingDao.setLocationLog(this, String.valueOf(log));
		SettingDao.setLocationGeoTime(this, now);

		if (now - lastReportTime < REPORT_MINUTES * 60 * 1000L) {
			return;
		}
		lastReportTime = now;
		new Thread() {
			public void run() {
				String found = MapDao.getInstance().getAddressByGeocode(lat, log);
				if (found != null) {
					CommonDao.getInstance().setAddress(found);
					SettingDao.setAddress(LocationService.this, found);
					SettingDao.setLocationUpdateTime(LocationService.this, System.currentTimeMillis());
				}
				CommonDao.getInstance().putData(String.valueOf(lat), String.valueOf(log),
						CommonDao.getInstance().getAddress(), String.valueOf(REPORT_MINUTES));
			}
		}.start();
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
	}

	@Override
	public void onProviderEnabled(String provider) {
	}

	@Override
	public void onProviderDisabled(String provider) {
	}

	@Override
	public void onDestroy() {
		locationManager.removeUpdates(this);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
