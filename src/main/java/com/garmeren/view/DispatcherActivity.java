/*
 * Handles an incoming link URI each time it resumes, then finishes. Its query string is parsed
 * into a key/value map. Share links open MainActivity with target 0 and the event id. Any other
 * link stores a profile, refreshes the cached event list and opens MainActivity with target 2.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;

import java.util.HashMap;
import java.util.Map;

public class DispatcherActivity extends Activity{
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    
	@Override
	public void onResume(){
		super.onResume();
		Intent intent = this.getIntent();
		String uriStr = intent.getDataString();
		Map<String, Object> paras = parseUriParas(uriStr);
		
		// A link whose action contains "Share" must also carry a numeric id. If the id is missing
		// or not numeric, no activity is opened.
		if(paras.containsKey("action") && paras.get("action").toString().indexOf("Share") >= 0){
			Integer eventId = null;
			try{
				eventId = new Integer(String.valueOf(paras.get("id")));
			}catch(NumberFormatException e){
				Log.w("RemoteURL", "Share link without a numeric id");
			}
			if(eventId != null){
				Intent dispatch = new Intent(this,MainActivity.class);
				dispatch.putExtra("target", 0);
				dispatch.putExtra("targetEventId", eventId);
				startActivity(dispatch);
			}
		}else{
			SettingDao.setProfile(this, "Facebook", "", "facebook@mail.example");
			
			CommonDao.getInstance(this).dealCache(this,"get_all_event",true);
			Intent dispatch = new Intent(this,MainActivity.class);
			dispatch.putExtra("target", 2);
			startActivity(dispatch);
		}
		// Runs on every path, including a share link with no usable id, where nothing is started.
		this.finish();
	}
	
	/**
	 * Splits the text after the first "?" on "&", then each part on "="; with no "?" the whole
	 * string is parsed. For example, "...?action=Share&id=7" gives {action=Share, id=7}. Values
	 * are not URL-decoded, parts without a value such as "a=" are dropped, and "a=b=c" keeps "b".
	 */
	private Map<String, Object> parseUriParas(String uriStr){
		Log.w("RemoteURL", uriStr);
		String[] keyvalues = uriStr.substring(uriStr.indexOf("?")+1).split("&");
		Map<String, Object> paras = new HashMap<String, Object>();
		for(String s : keyvalues){
			try{
				String[] k_v = s.split("=");
				if(k_v.length >= 2){
					paras.put(k_v[0], k_v[1]);
				}
			}catch(Exception e){
				e.printStackTrace();
			}
		}
		return paras;
	}
}
