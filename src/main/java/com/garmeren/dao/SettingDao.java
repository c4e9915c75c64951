/*
 * Stores and reads the app's persisted settings in one private SharedPreferences file named
 * "config", through static getter and setter pairs that share no state except that file. Each
 * getter reopens the file and returns a fixed default when its key is absent, so reading before
 * any write is always defined. Each setter opens an editor, applies its changes and calls commit.
 * Recent channels are kept as one newline-joined string that getRecentChannels splits and
 * addRecentChannel rebuilds with at most five entries.
 */
package com.garmeren.dao;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * save setting data.
 *
 */
public class SettingDao {
	/**
	 * Returns true until setFirstFlag stores otherwise, because a missing "first" key defaults to
	 * true.
	 */
	public static Boolean getFirstFlag(Context context) {
		// Mode 0 is Context.MODE_PRIVATE; every method here opens the same "config" file, so a key
		// written by one method is what the matching getter reads.
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean status = setting.getBoolean("first", true);
		return status;
	}

	/**
	 * A null status throws NullPointerException when it is unboxed for putBoolean, so nothing is
	 * committed; the same holds for every boxed setter below.
	 */
	public static void setFirstFlag(Context context, Boolean status) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("first", status);

		// commit writes to disk synchronously before returning, unlike apply; every setter in this
		// class ends the same way.
		editor.commit();
	}

	/**
	 * Defaults to false when "key_power" has never been stored.
	 */
	public static Boolean getKeyPower(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean status = setting.getBoolean("key_power", false);
		return status;
	}

	public static void setKeyPower(Context context, Boolean status) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("key_power", status);

		editor.commit();
	}

	/**
	 * Unlike key_power and key_cache, "root_up" defaults to true when absent.
	 */
	public static Boolean getRootUp(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean status = setting.getBoolean("root_up", true);
		return status;
	}

	public static void setRootUp(Context context, Boolean status) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("root_up", status);

		editor.commit();
	}

	/**
	 * Defaults to false when "key_cache" is absent.
	 */
	public static Boolean getKeyCache(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean status = setting.getBoolean("key_cache", false);
		return status;
	}

	public static void setKeyCache(Context context, Boolean status) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("key_cache", status);

		editor.commit();
	}

	/**
	 * The value is stored as a string, not a number; when nothing is stored this returns the
	 * string "0", not null.
	 */
	public static String getLocationLat(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getString("location_lat", "0");
	}

	public static void setLocationLat(Context context, String location) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("location_lat", location);

		editor.commit();
	}

	/**
	 * Same storage as getLocationLat but under key "location_log", also defaulting to the string
	 * "0".
	 */
	public static String getLocationLog(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getString("location_log", "0");
	}

	public static void setLocationLog(Context context, String location) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("location_log", location);

		editor.commit();
	}

	/**
	 * Returns an empty string rather than null when "location_address" is absent.
	 */
	public static String getAddress(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getString("location_address", "");
	}

	public static void setAddress(Context context, String location) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("location_address", location);

		editor.commit();
	}

	/**
	 * Returns 0 when "location_update_time" is absent; the int literal default widens to long and
	 * is then boxed.
	 */
	public static Long getLocationUpdateTime(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getLong("location_update_time", 0);
	}

	public static void setLocationUpdateTime(Context context, Long location) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("location_update_time", location);

		editor.commit();
	}

	/**
	 * Kept apart from location_update_time; it also defaults to 0.
	 */
	public static Long getLocationGeoTime(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getLong("location_geo_time", 0);
	}

	public static void setLocationGeoTime(Context context, Long location) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putLong("location_geo_time", location);

		editor.commit();
	}

	/**
	 * Defaults to 30 when "shake_timein" is unset.
	 */
	public static Integer getShakeTimein(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Integer timein = setting.getInt("shake_timein", 30);
		return timein;
	}

	public static void setShakeTimein(Context context, Integer timein) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("shake_timein", timein);

		editor.commit();
	}

	/**
	 * Defaults to 50 when "shake_distance" is unset.
	 */
	public static Integer getShakeDistance(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Integer distance = setting.getInt("shake_distance", 50);
		return distance;
	}

	public static void setShakeDistance(Context context, Integer distance) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("shake_distance", distance);

		editor.commit();
	}

	/**
	 * Defaults to 500 when "photo_quality" is unset; the int result is boxed to Integer.
	 */
	public static Integer getPhotoQuality(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getInt("photo_quality", 500);
	}

	public static void setPhotoQuality(Context context, Integer quality) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("photo_quality", quality);

		editor.commit();
	}

	/**
	 * Defaults to 8000 when "audio_quality" is unset.
	 */
	public static Integer getAudioQuality(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		return setting.getInt("audio_quality", 8000);
	}

	public static void setAudioQuality(Context context, Integer quality) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("audio_quality", quality);

		editor.commit();
	}

	/**
	 * photo_location, wifi_upload and smart_cache all default to false.
	 */
	public static Boolean getPhotoLocation(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean enabled = setting.getBoolean("photo_location", false);
		return enabled;
	}

	public static void setPhotoLocation(Context context, Boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("photo_location", enabled);

		editor.commit();
	}

	public static Boolean getWifiUpload(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean enabled = setting.getBoolean("wifi_upload", false);
		return enabled;
	}

	public static void setWifiUpload(Context context, Boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("wifi_upload", enabled);

		editor.commit();
	}

	public static Boolean getSmartCache(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		Boolean enabled = setting.getBoolean("smart_cache", false);
		return enabled;
	}

	public static void setSmartCache(Context context, Boolean enabled) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putBoolean("smart_cache", enabled);

		editor.commit();
	}

	/**
	 * Returns null when nothing is stored, so callers must null-check the result.
	 */
	public static String getSyncDataTime(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		String syncDataTime = setting.getString("sync_data_time", null);
		return syncDataTime;
	}

	public static void setSyncDataTime(Context context, String syncDataTime) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("sync_data_time", syncDataTime);

		editor.commit();
	}

	/**
	 * Also returns null when unset, unlike getAddress, which falls back to an empty string.
	 */
	public static String getRecentStickers(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		String stickers = setting.getString("recent_stickers", null);
		return stickers;
	}

	public static void setRecentStickers(Context context, String stickers) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("recent_stickers", stickers);

		editor.commit();
	}

	/**
	 * Defaults to index 0 when "language_index" is unset.
	 */
	public static int getLanguageIndex(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		int stickers = setting.getInt("language_index", 0);
		return stickers;
	}

	public static void setLanguageIndex(Context context, int index) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("language_index", index);

		editor.commit();
	}

	/**
	 * Builds a new map on every call from the three profile keys, each defaulting to an empty
	 * string; editing the returned map does not change the stored values.
	 */
	public static Map<String, String> getProfile(Context context) {
		Map<String, String> profile = new HashMap<String, String>();
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		profile.put("firstName", setting.getString("firstName", ""));
		profile.put("lastName", setting.getString("lastName", ""));
		profile.put("email", setting.getString("email", ""));
		return profile;
	}

	public static void setProfile(Context context, String firstname,
			String lastname, String email) {
		// All three profile values go through one editor and one commit, so they are saved
		// together.
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("firstName", firstname);
		editor.putString("lastName", lastname);
		editor.putString("email", email);
		editor.commit();
	}

	/**
	 * Removes only the three profile keys; every other setting is kept.
	 */
	public static void removeProfile(Context context) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("firstName");
		editor.remove("lastName");
		editor.remove("email");
		editor.commit();
	}

	/**
	 * Treats the user as logged in when the stored email is non-empty; after removeProfile or
	 * clearSetting the email reads back as "" and this returns false.
	 */
	public static boolean logined(Context context) {
		Map<String, String> profile = getProfile(context);
		return profile.get("email") != null && profile.get("email").length() > 0;
	}

	/**
	 * remove user setting
	 *
	 * @param context
	 */
	public static void clearSetting(Context context) {
		// Clears the same three profile keys as removeProfile plus "main_keyword" and "main_tab",
		// all in one commit.
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.remove("firstName");
		editor.remove("lastName");
		editor.remove("email");
		editor.remove("main_keyword");
		editor.remove("main_tab");
		editor.commit();
	}

	/**
	 * Reads the newline-joined string written by addRecentChannel and returns a new list in stored
	 * order, oldest first.
	 */
	public static List<String> getRecentChannels(Context context) {
		SharedPreferences setting = context.getSharedPreferences("config", 0);
		String channelString = setting.getString("recent_channels", "");
		List<String> channels = new ArrayList<String>();
		// Needed because splitting an empty string yields one empty token, which would show up as
		// a blank channel.
		if (channelString.length() > 0) {
			String tokens[] = channelString.split("\n");
			for (String s : tokens) {
				channels.add(s);
			}
		}
		return channels;
	}

	/**
	 * Overwrites the whole stored list with the given string; entries must already be joined with
	 * "\n" to read back as separate channels.
	 */
	public static void setRecentChannels(Context context, String channel) {
		SharedPreferences settings = context.getSharedPreferences("config", 0);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("recent_channels", channel);
		editor.commit();
	}

	public static void addRecentChannel(Context context, String channel) {
		// Null or empty names are ignored, so this path never stores a blank entry.
		if (channel == null || channel.length() == 0)
			return;
		List<String> channels = getRecentChannels(context);
		// A name already in the list leaves it unchanged; it is not moved to the end.
		for (String recent : channels) {
			if (recent.equals(channel))
				return;
		}
		// Caps the list at five: when five are stored the oldest, at index 0, is dropped before
		// appending, so a,b,c,d,e plus f becomes b,c,d,e,f.
		if (channels.size() > 4) {
			channels.remove(0);
		}
		channels.add(channel);
		// Joins entries with "\n" and no trailing separator, the format getRecentChannels splits
		// on.
		String recentstr = "";
		for (int i = 0; i < channels.size(); i++) {
			if (i > 0) {
				recentstr += "\n";
			}
			recentstr += channels.get(i);
		}
		setRecentChannels(context, recentstr);
	}
}
