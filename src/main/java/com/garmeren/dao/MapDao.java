/*
 * Builds the list of map pins (GeoInfo) for an event from three sources: local add-pin operations
 * not yet sent, the web service's map list cached under a per-request key, and locally stored auto
 * items. getMapList keeps a per-event "mapSyncTime" so later requests ask only for what changed,
 * and parseAllJson merges such a partial answer into the cached full one. Every failure in that
 * sync path clears the sync time, so the next remote call asks for the full list again. The other
 * methods each send one web-service action and read its JSON reply, and getAddressByGeocode turns
 * coordinates into an address through a public geocoding endpoint.
 */
package com.garmeren.dao;

import android.content.res.Configuration;

import com.garmeren.ApplicationContext;
import com.garmeren.model.AutoResponse;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.imageload.DataSyncException;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MapDao {
	/**
	 * Assigned in getInstance right after construction rather than in the constructor, so it is
	 * set only on instances obtained through getInstance.
	 */
	private DatabaseManager dbMgr;

	private static MapDao meDao = null;

	private MapDao() {
	}

	/**
	 * Creates the single instance on first call and attaches the DatabaseManager before returning
	 * it; later calls return the same object.
	 */
	public static MapDao getInstance() {
		if (meDao == null) {
			meDao = new MapDao();
			meDao.dbMgr = DatabaseManager.getInstance();
		}

		return meDao;
	}
	
	/**
	 * Results keep source order: unsent local pins, then up to 100 server pins of any type, then
	 * auto items; the same pin appearing in two sources is not merged.
	 */
	public List<GeoInfo> getAllMap(Boolean remoteFlag, Integer id) {
		List<GeoInfo> allMaps=new ArrayList<GeoInfo>();
		
		allMaps.addAll(getTempMapList(id));
		allMaps.addAll(getMapList(remoteFlag, id, null, 100));
		allMaps.addAll(getAutoList(id));
		return allMaps;
	}
	
	public List<GeoInfo> getAutoList(Integer eventId) {
		List<GeoInfo> geos=new ArrayList<GeoInfo>();
		// Each stored item holds one GeoInfo as JSON; an item whose JSON cannot be parsed or
		// mapped is skipped and the rest are still returned.
		List<AutoResponse> autoItems=dbMgr.queryAutoItems(eventId,2);
		for (AutoResponse item : autoItems) {
			try {
				Class<GeoInfo> c = GeoInfo.class;
				JSONObject jsonObject = new JSONObject(item.json);
				GeoInfo geo=ReflectUtils.generateModel(c, jsonObject);
				geo.parseUrl();
				geos.add(geo);
			} catch (Exception jsone) {
				jsone.printStackTrace();
			}
		}
		return geos;
	}
	
	public List<GeoInfo> getTempMapList(Integer id) {
		List<GeoInfo> resultList = new ArrayList<GeoInfo>();
		// These pins exist only as queued operations, so the current user's name and account are
		// filled in locally because no server copy supplies them.
		List<Operation> pinOperas= dbMgr.queryTempByEvent(id, Operation.ACTION_ADD_PIN);
		for (Operation pin : pinOperas) {
			GeoInfo info = new GeoInfo();
			info.setID(pin.getId());
			info.setTakenTime(pin.getTime());
			info.setCreateDate(DateUtils.parseDateString(pin.getTime(), null));
			info.setM_FirstName(CommonDao.getInstance().getFirstName());
			info.setM_LastName(CommonDao.getInstance().getLastName());
			info.setAccountID(CommonDao.getInstance().getAccountId());
			info.setFollowingID(id);
			info.setModifyDate(DateUtils.parseDateString(pin.getTime(), null));
			// Only operations with a positive item id get these three fields; for zero or negative
			// ids they stay at GeoInfo's defaults.
			if (pin.getItemId()>0) {
				info.setFromID(-2);
				info.setOriginalID(-3);
				info.setPoints(pin.getItemId());
			}
            try {
                JSONObject json=new JSONObject(pin.getParas());
                info.setTitle(CodeUtils.getFromJson(json, "title"));
                info.setDescription(CodeUtils.getFromJson(json, "description"));
                info.setAddress(CodeUtils.getFromJson(json, "address"));
                // The geocode text is "lat,lng[,radius]"; for example "31.2,121.5,200" gives lat
                // 31.2, log 121.5 and radius 200, while a value with fewer than two parts throws
                // and the pin is dropped.
                String geocodes[]=CodeUtils.getFromJson(json, "geocode").split(",");
                info.setLat(Double.parseDouble(geocodes[0]));
                info.setLog(Double.parseDouble(geocodes[1]));
                if (geocodes.length>2) {
                    info.setRadius(Double.parseDouble(geocodes[2]));
                }
                // Added only after every field parsed, so a partly filled pin is never returned.
                resultList.add(info);
            } catch (Exception jsone) {
                jsone.printStackTrace();
            }
		}
		return resultList;
	}
	
	public List<GeoInfo> getMapList(Boolean remoteFlag, Integer id,
			String type, Integer maxcount) {
		List<GeoInfo> resultList = new ArrayList<GeoInfo>();
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getMapList"));
		paras.add(new BasicNameValuePair("id", id.toString()));
		paras.add(new BasicNameValuePair("type", type));
		paras.add(new BasicNameValuePair("maxcount", maxcount.toString()));

		// The cache key is built before lastdatetime is added, so the same key finds the cached
		// answer whatever the sync time is.
		String urlId = HttpClientManager.parseUrlId("http://www.mapservice.example/prg/webservice", paras);
		
		// Null when the event has never synced or the time was cleared after a failure.
		String syncTime = dbMgr.getEventSyncTime(id, "mapSyncTime");
		
		BasicNameValuePair timePair = new BasicNameValuePair(
				"lastdatetime", syncTime);
		paras.add(timePair);

		JSONObject json = null;
		ResponseResult result = new ResponseResult();
		boolean fromCache = false;
		try {
			// Cache-only path: any failure reading or parsing the cached answer clears the sync
			// time and returns an empty list.
			if (!remoteFlag) {
				result.setUrl(HttpClientManager.parseUrl("http://www.mapservice.example/prg/webservice", paras));
				result.setResponse(dbMgr.select(urlId).getResponse());
				json = new JSONObject(result.getResponse());
				fromCache = true;
			}
		} catch (Exception e) {
			dbMgr.saveEventSyncTime(id, "mapSyncTime", null);
			return resultList;
		}

		if (!fromCache) {
			try {
				result = HttpClientManager.get(
						"http://www.mapservice.example/prg/webservice", paras);
				json = new JSONObject(result.getResponse());
				// With a sync time the server answer may list unchanged items by ID only, so it is
				// merged with the cached full answer; a null merge result means the JSON could not
				// be read and an empty list is returned.
				if (syncTime != null) {
					try{
						String resultJson = parseAllJson(id,dbMgr.select(urlId).getResponse(),result.getResponse());
						if(resultJson==null){
							return resultList;
						} else {
							result.setResponse(resultJson);
							json = new JSONObject(result.getResponse());
						}
					}catch (DataSyncException dse){
						// cached items are incomplete, so fetch the full list again
						paras.remove(timePair);
						
						result = HttpClientManager.get(
								"http://www.mapservice.example/prg/webservice", paras);
						json = new JSONObject(result.getResponse());
					}
				}
				
				// The new sync time is whatever follows the first '-' in "action"; "abc-123"
				// yields "123", and with no '-' indexOf gives -1 so the whole value is kept.
				String act = json.getString("action");
				act = act.substring(act.indexOf("-") + 1);
				dbMgr.saveEventSyncTime(id, "mapSyncTime", act);
				
				// The merged, complete answer is what gets cached, so the next incremental merge
				// again has every item to draw on.
				dbMgr.insert(urlId, result.getResponse());
				dbMgr.saveUpdate(id, "mapUpdateTime", DataCache.eventCache.get(id).getLatestMapTime());
			} catch (Exception e) {
				// On any network or parse failure the cached answer is used instead and the sync
				// time is cleared; if that also fails the result is an empty list.
				try {
					e.printStackTrace();
					dbMgr.saveEventSyncTime(id, "mapSyncTime", null);
					
					if (result == null) {
						result = new ResponseResult();
					}
					
					result.setUrl(HttpClientManager.parseUrl("http://www.mapservice.example/prg/webservice", paras));
					result.setResponse(dbMgr.select(urlId).getResponse());
					json = new JSONObject(result.getResponse());
				} catch (Exception e1) {
					dbMgr.saveEventSyncTime(id, "mapSyncTime", null);
					return resultList;
				}
			}
		}

		try {
			// Entries without an ID are skipped; for the rest a duration is derived from the audio
			// URL when one exists and URLs are parsed before the pin is returned.
			if (json.has("follow")) {
				JSONArray array = json.getJSONArray("follow");
				Map<String,String> userMap = new HashMap<String,String>();
				for(int i = 0; i < array.length(); i++){
	                Class<GeoInfo> c = GeoInfo.class;
	                JSONObject obj = array.getJSONObject(i);
					GeoInfo info = ReflectUtils.generateModel(c, obj);
					if(info.getID()!=null) {
	                    if (info.getAudioUrl()!=null) {
	                        info.setDuration(CodeUtils.parseDuration(info.getAudioUrl()));                
	                    }
	                    info.parseUrl();
	                    resultList.add(info);
	                    // Names of accounts the current user does not own are collected by account
	                    // id, so each user is saved once and a repeated id keeps its last name.
	                    if (!CommonDao.getInstance().isOwner(null, info.getAccountID())) {
	                        userMap.put(info.getAccountID(), info.getM_FirstName()+" "+info.getM_LastName());
	                    }
					}
				}
				
				for (String key : userMap.keySet()) {
					String value = userMap.get(key);
					dbMgr.saveUser(key, value);
				}
			}
		} catch (Exception jsone) {
			jsone.printStackTrace();
		}

		return resultList;
	}
	
	/**
	 * Merges an incremental response with the cached one: items without
	 * "FollowingID" are taken from the cache by their ID.
	 */
	public String parseAllJson(Integer eventId, String oldString, String newString) throws DataSyncException {		
		String s ;
		try {
			Map<Integer,JSONObject> oldMap = new HashMap<Integer,JSONObject>();
			
			if (oldString!=null) {
				JSONObject oldObject=new JSONObject(oldString);
				if(oldObject.has("follow")) {
					JSONArray oldArray=oldObject.getJSONArray("follow");
					for (int i=0; i<oldArray.length(); i++) {
						// Old items are keyed by ID; if the cache holds the same ID twice the
						// later entry wins.
						oldMap.put(oldArray.getJSONObject(i).getInt("ID"), oldArray.getJSONObject(i));
					}
				}
			}

			JSONObject newObject=new JSONObject(newString);
			JSONObject resultObject=new JSONObject();
			JSONArray resultArray=new JSONArray();
			if(newObject.has("follow")) {
				JSONArray newArray=newObject.getJSONArray("follow");
				for (int i=0; i<newArray.length(); i++) {
					JSONObject newO=newArray.getJSONObject(i);
					Integer objId=newO.getInt("ID");
					// For example, with cached IDs 5 and 7 and a new list of {ID 5} and {ID 9 with
					// FollowingID}, the result is the cached 5 followed by the new 9; ID 7 is
					// dropped because the new list no longer names it.
					if (newO.has("FollowingID")) {
						resultArray.put(newO);
					} else {
						if (oldMap.containsKey(objId)) {
							JSONObject oldO=oldMap.get(objId);
							resultArray.put(oldO);
						} else {
							throw new DataSyncException();
						}
					}
				}
				resultObject.put("follow", resultArray);
			}
			
			// The action value is kept so the caller can read the new sync time from the merged
			// answer.
			resultObject.put("action", newObject.getString("action"));
			s=resultObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			s = null;
			dbMgr.saveEventSyncTime(eventId, "mapSyncTime", null);
		} catch (DataSyncException dse) {
			dbMgr.saveEventSyncTime(eventId, "mapSyncTime", null);
			throw dse;
		}
		
		return s;
	}
	
	/**
	 * Any network or JSON failure, including a reply without "ret", propagates to the caller
	 * instead of becoming false.
	 */
	public Boolean forwardMap(String id, String mid,String timer, String selection, String link) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "forwardMap"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("mid", mid));
		paras.add(new BasicNameValuePair("timer",timer));
		paras.add(new BasicNameValuePair("selection", selection));
		paras.add(new BasicNameValuePair("linkto", link));
		ResponseResult result = HttpClientManager.get(
				"http://www.mapservice.example/prg/webservice", paras);
		JSONObject json=new JSONObject(result.getResponse());
		return json.getBoolean("ret");
	}
	
	public String checkIn(String id, String hour, String minute,
			String checkintime, String checkouttime, String followerid) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "checkIn"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("hour", hour));
		paras.add(new BasicNameValuePair("minute", minute));
		paras.add(new BasicNameValuePair("checkintime", checkintime));
		paras.add(new BasicNameValuePair("checkouttime", checkouttime));
		paras.add(new BasicNameValuePair("followerid", followerid));
		ResponseResult result = HttpClientManager.get(
				"http://www.mapservice.example/prg/webservice", paras);
		JSONObject json=new JSONObject(result.getResponse());
		// Returns the server's "error" text as is; a reply without that key throws JSONException.
		String successFlag = json.getString("error");
		return successFlag;
	}
	
	public OperationResult addMap(String id, String mid, String title, String description,
				String geocode, String address, String type, String takentime, String audiourl, String timer,String to) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "addMap"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("mid", mid));
		paras.add(new BasicNameValuePair("title", title));
		paras.add(new BasicNameValuePair("description", description));
		paras.add(new BasicNameValuePair("geocode", geocode));
		paras.add(new BasicNameValuePair("address", address));
		paras.add(new BasicNameValuePair("takentime", takentime));
		paras.add(new BasicNameValuePair("type", type));
		paras.add(new BasicNameValuePair("audiourl", audiourl));
		paras.add(new BasicNameValuePair("timer", timer));
		// "to" is sent only when it is non-null and non-empty; the other parameters are always
		// sent.
		if(to!=null&&to.length()>0) {
			paras.add(new BasicNameValuePair("to", to));
		}
		OperationResult obj = new OperationResult();
		try {
			ResponseResult result = HttpClientManager.get(
					"http://www.mapservice.example/prg/webservice", paras);
			
			JSONObject json=new JSONObject(result.getResponse());
			// A reply missing "ret" or "error" falls to the outer catch, which forces ret to false
			// even if it was already set to true.
			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			
			obj.setParams(new HashMap<String, String>());
			// On success the new item's ID is stored as text under "id"; a reply without a usable
			// item only leaves params empty and does not change ret.
			try {
				if(obj.getRet()) {
					JSONObject itemJson=json.getJSONObject("item");
					obj.getParams().put("id", ""+itemJson.getInt("ID"));
				}
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			obj.setRet(false);
		} 
		
		return obj;
	}
	
	/**
	 * Starts as true but any network or parse failure, or a reply without "ret", yields false.
	 */
	public boolean deleteGeoMap(String id,String gid,String selection) {
		boolean isSuccess = true;
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "deleteMap"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("gid", gid));
		paras.add(new BasicNameValuePair("selection", selection));
		try {
			ResponseResult result = HttpClientManager.get(
					"http://www.mapservice.example/prg/webservice", paras);
			JSONObject json=new JSONObject(result.getResponse());
			isSuccess=json.getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
			isSuccess = false;
		} 
		
		return isSuccess;
	}
	
	public String getAddressByGeocode(Double lat, Double log) {
    	Configuration cf = ApplicationContext.getInstance().getResources().getConfiguration();//获取设置的配置信息
        String language="";
    	// The locale must match exactly, so zh_CN gives "zh-CN" and zh_TW gives "zh-TW", while
    	// other Chinese locales such as zh_HK fall back to "en-US".
    	if (cf.locale.equals(Locale.SIMPLIFIED_CHINESE)) {
            language="zh-CN";
    	} else if (cf.locale.equals(Locale.TRADITIONAL_CHINESE)) {
            language="zh-TW";
    	} else {
            language="en-US";
    	}
    	
    	String address=null;
    	// Invalid coordinates skip the request and return null.
    	if (CommonDao.getInstance().validateLocation(lat, log)){
        	String url="http://maps.googleapis.com/maps/api/geocode/json?latlng="+lat+","+log+"&sensor=false&language="+language;
        	try {
    				ResponseResult result = HttpClientManager.getWithNoEncode(url);
    				Gson gson=new Gson();
    				// Gson fills only "status" and each result's "formatted_address"; other keys
    				// in the reply are ignored.
    				ListModel list = gson.fromJson(result.getResponse(), ListModel.class);
    				// ZERO_RESULTS leaves the address null; any other failure, such as an empty
    				// results list or a bad reply, is swallowed and also yields null.
    				if (list.getStatus().equals("ZERO_RESULTS")) {
    					// do nothing
    				} else {
    					address = list.getResults().get(0).getFormatted_address();
    				}
    	  		} catch (Exception je) {
    	  		}
    	}
        return address;
	}
	
	 /**
	  * Gson target for the geocoding reply; the field names status and results must match the JSON
	  * keys because Gson maps by field name, not through the setters.
	  */
	 public class ListModel {
 	        private String status;
 	 
 	        private List<ResultModel> results = new ArrayList<ResultModel>();
 	 
 	        public ListModel() {
 	        }
 	 
 	        public ListModel(String status, List<ResultModel> lm) {
 	            this.status = status;
 	            this.results = lm;
 	        }
 	 
 	        public String getStatus() {
 	            return status;
 	        }
 	 
 	        public void setStatus(String status) {
 	            this.status = status;
 	        }
 	 
 	        public List<ResultModel> getResults() {
 	            return results;
 	        }
 	 
 	        public void setResult(List<ResultModel> results) {
 	            this.results = results;
 	        }
 	    }
	 
 	    /**
 	     * The field name must stay formatted_address to match the geocoding reply's key.
 	     */
 	    public class ResultModel {
 	        private String formatted_address;
 	 
 	        public ResultModel() {
 	        }
 	 
 	        public ResultModel(String f) {
 	            this.formatted_address = f;
 	        }
 	 
 	        public String getFormatted_address() {
 	            return formatted_address;
 	        }
 	 
 	        public void setFormatted_address(String formatted_address) {
 	            this.formatted_address = formatted_address;
 	        }
 	    }
}
