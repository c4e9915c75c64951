/*
 * Loads, caches and edits the photos of an event through a remote webservice, with DatabaseManager
 * as the local cache. getAllPhoto joins three sources: locally stored temp photos, the server list
 * from getPhotoList, and stored auto-response items. getPhotoList sends the last sync time so the
 * server returns only changes. parseAllJson merges those changes into the cached full response,
 * and the merged text is cached again under a key that leaves out the sync time. The write methods
 * send one "action" request each and read its "ret" flag; all methods share the single instance's
 * dbMgr.
 */
package com.garmeren.dao;

import com.garmeren.model.AutoResponse;
import com.garmeren.model.Chat;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.imageload.DataSyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PhotoDao {
	/**
	 * Created on the first getInstance call and reused afterwards; dbMgr is set there too, so
	 * every instance method relies on getInstance having run.
	 */
	private static PhotoDao meDao = null;
	private DatabaseManager dbMgr;

	private PhotoDao() {
	}

	public static PhotoDao getInstance() {
		if (meDao == null) {
			meDao = new PhotoDao();
			meDao.dbMgr = DatabaseManager.getInstance();
		}
		return meDao;
	}

	/**
	 * Stamps each stored temp photo with the event id and the current account's id and names, so
	 * it looks like the user's own server photo; returns a new list, empty if nothing is stored.
	 */
	public List<Photo> getTempPhotos(Integer id) {
		List<Photo> photoList = new ArrayList<Photo>();
		List<Photo> paths = DatabaseManager.getInstance().queryTempPhotoByEvent(id);
		for (Photo photo : paths) {
			photo.setFollowingID(id);
			photo.setAccountID(CommonDao.getInstance().getAccountId());
			photo.setM_FirstName(CommonDao.getInstance().getFirstName());
			photo.setM_LastName(CommonDao.getInstance().getLastName());
			photoList.add(photo);
		}
		return photoList;
	}

	/**
	 * Each stored item's JSON is turned into a Photo and its URLs parsed; an item that fails is
	 * logged and skipped, so the list may be shorter than the stored items.
	 */
	public List<Photo> getAutoList(Integer eventId)
	{
		List<Photo> photos=new ArrayList<Photo>();

		List<AutoResponse> autoItems=dbMgr.queryAutoItems(eventId,0);
		for(AutoResponse item:autoItems)
		{
			try{
				JSONObject jsonObject=new JSONObject(item.json);
				Photo photo=ReflectUtils.generateModel(Photo.class, jsonObject);
				photo.parseUrl();
				photos.add(photo);
			}catch(Exception jsone)
			{
				jsone.printStackTrace();
			}
		}
		return photos;
	}

	/**
	 * Uses the same parameters as getPhotoList without "lastdatetime"; returns null if building
	 * the URL throws. index and maxcount must be non-null.
	 */
	public String getPhotoListUrl(String id, Integer index, Integer maxcount, String pid) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getPhotoList"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("index", index.toString()));
		paras.add(new BasicNameValuePair("maxcount", maxcount.toString()));
		paras.add(new BasicNameValuePair("pid", pid));
		String s = null;
		try {
			s = HttpClientManager.parseUrl("http://www.photoservice.example/prg/webservice", paras);
		} catch (Exception e) {
		}
		return s;
	}

	/**
	 * Order is temp photos, then the first 100 list entries from index 0, then auto items;
	 * duplicates across sources are kept.
	 */
	public List<Photo> getAllPhoto(Boolean remoteFlag, Integer eventId) {
		List<Photo> allPhotos = new ArrayList<Photo>();
		allPhotos.addAll(getTempPhotos(eventId));
		allPhotos.addAll(getPhotoList(remoteFlag, eventId, 0, 100, null));
		allPhotos.addAll(getAutoList(eventId));
		return allPhotos;
	}

	public List<Photo> getPhotoList(Boolean remoteFlag, Integer id, Integer index, Integer maxcount, String pid) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getPhotoList"));
		paras.add(new BasicNameValuePair("id", id.toString()));
		paras.add(new BasicNameValuePair("index", index.toString()));
		paras.add(new BasicNameValuePair("maxcount", maxcount.toString()));
		paras.add(new BasicNameValuePair("pid", pid));
		// Computed before "lastdatetime" is added, so remote and offline calls read and write the
		// same cache entry.
		String urlId = HttpClientManager.parseUrlId("http://www.photoservice.example/prg/webservice", paras);
		// A null value means no earlier sync or a reset after a failure; then the response is
		// taken as a full list and no merge is done.
		String syncTime = dbMgr.getEventSyncTime(id, "photoSyncTime");
		// the cache key is computed without the sync time, which only asks for changes
		BasicNameValuePair timePair = new BasicNameValuePair("lastdatetime", syncTime);
		paras.add(timePair);
		ResponseResult result = new ResponseResult();
		List<Photo> resultList = new ArrayList<Photo>();
		if (remoteFlag) {
			try {
				result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
				JSONObject jsonObject = new JSONObject(result.getResponse());
				// With a sync time the response holds only changes, so it is merged with the
				// cached full response; a null merge result means a JSON error that already
				// cleared the sync time, and an empty list is returned without caching.
				if (syncTime != null) {
					try {
						String resultJson = parseAllJson(id, dbMgr.select(urlId).getResponse(), result.getResponse());
						if (resultJson == null)
							return resultList;
						result.setResponse(resultJson);
					} catch (DataSyncException dse) {
						// Some unchanged entry was not in the cache, so the request is repeated
						// without "lastdatetime" to get the full list; jsonObject and result then
						// both hold that full response.
						paras.remove(timePair);
						result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
						jsonObject = new JSONObject(result.getResponse());
					}
				}
				String act = jsonObject.getString("action");
				// The new sync time is the text after the first '-' of "action"; for "x-abc" it is
				// "abc", and without a '-' indexOf gives -1, so the whole value is kept.
				act = act.substring(act.indexOf("-") + 1);
				dbMgr.saveEventSyncTime(id, "photoSyncTime", act);

				parsePhotoList(resultList, result.getResponse());
				
				// The merged or full response replaces the cache entry, so the next incremental
				// call merges against it.
				dbMgr.insert(urlId, result.getResponse());
				dbMgr.saveUpdate(id, "photoUpdateTime", DataCache.eventCache.get(id).getLatestPhotoTime());
			} catch (Exception e) {
				e.printStackTrace();
				dbMgr.saveEventSyncTime(id, "photoSyncTime", null);
				if (result == null)
					result = new ResponseResult();
				result.setUrl(HttpClientManager.parseUrl("http://www.photoservice.example/prg/webservice", paras));
				result.setResponse(dbMgr.select(urlId).getResponse());
				resultList.clear();
				parsePhotoList(resultList, result.getResponse());
			}
		} else {
			// Offline path: only the cached response for urlId is parsed.
			result.setUrl(HttpClientManager.parseUrl("http://www.photoservice.example/prg/webservice", paras));
			result.setResponse(dbMgr.select(urlId).getResponse());
			parsePhotoList(resultList, result.getResponse());
		}
		return resultList;
	}

	// Merges an incremental response into the cached one: entries without "FollowingID"
	// are unchanged and taken from the cache; a missing cached entry forces a full reload.
	public String parseAllJson(Integer eventId, String oldString, String newString) throws DataSyncException {
		String s = null;
		try {
			// Keyed by "ID"; if the cache holds an ID twice, the later entry wins.
			Map<Integer, JSONObject> oldMap = new HashMap<Integer, JSONObject>();
			JSONObject oldObject = new JSONObject(oldString);
			if (oldObject.has("follow")) {
				JSONArray oldArray = oldObject.getJSONArray("follow");
				for (int i = 0; i < oldArray.length(); i++)
					oldMap.put(oldArray.getJSONObject(i).getInt("ID"), oldArray.getJSONObject(i));
			}

			JSONObject newObject = new JSONObject(newString);
			JSONObject resultObject = new JSONObject();
			JSONArray resultArray = new JSONArray();
			if (newObject.has("follow")) {
				JSONArray newArray = newObject.getJSONArray("follow");
				// The output keeps the order of the new array, and cached entries absent from it
				// are dropped. Example: cached IDs 1, 2, 3 and new entries {ID 2} and {ID 4 with
				// FollowingID} give [cached 2, new 4]; a new {ID 5} without FollowingID and no
				// cached 5 throws DataSyncException.
				for (int i = 0; i < newArray.length(); i++) {
					JSONObject newObj = newArray.getJSONObject(i);
					Integer objId = newObj.getInt("ID");
					if (newObj.has("FollowingID")) {
						resultArray.put(newObj);
					} else {
						if (!oldMap.containsKey(objId))
							throw new DataSyncException();
						JSONObject oldO = oldMap.get(objId);
						resultArray.put(oldO);
					}
				}
				resultObject.put("follow", resultArray);
			}
			// A missing "action" throws JSONException, so the method returns null.
			resultObject.put("action", newObject.getString("action"));
			s = resultObject.toString();
		} catch (JSONException jse) {
			jse.printStackTrace();
			dbMgr.saveEventSyncTime(eventId, "photoSyncTime", null);
		}
		catch (DataSyncException dse) {
			dbMgr.saveEventSyncTime(eventId, "photoSyncTime", null);
			throw dse;
		}
		return s;
	}

	/**
	 * Appends to the given list and returns that same list; null or unparsable input leaves it
	 * unchanged, and a bad entry is logged and skipped.
	 */
	public List<Photo> parsePhotoList(List<Photo> resultList, String jsonString)
	{
		if (jsonString != null) {
			try {
				JSONObject json = new JSONObject(jsonString);

				if (json.has("follow")) {
					JSONArray array = json.getJSONArray("follow");
					Map<String, String> userMap = new HashMap<String, String>();
					for (int i = 0; i < array.length(); i++) {
						try {
							Photo info = ReflectUtils.generateModel(Photo.class, array.getJSONObject(i));
							// Duration is filled only when an audio URL is present.
							if (info.getAudioUrl() != null)
								info.setDuration(CodeUtils.parseDuration(info.getAudioUrl()));
							info.parseUrl();
							resultList.add(info);
							// Collects display names of accounts other than the owner; an account
							// seen more than once keeps its last name, and each account is saved
							// once after the loop.
							if (!CommonDao.getInstance().isOwner(null, info.getAccountID()) && (info.getM_FirstName() != null || info.getM_LastName() != null))
								userMap.put(info.getAccountID(),
										CodeUtils.getUserName(info.getM_FirstName(), info.getM_LastName()));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					for (String key : userMap.keySet()) {
						String value = userMap.get(key);
						dbMgr.saveUser(key, value);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return resultList;
	}

	/**
	 * Returns "total" only when "error" equals "None", otherwise 0; network and JSON errors reach
	 * the caller.
	 */
	public Integer getPhotoTotal(String id) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getPhotoTotal"));
		paras.add(new BasicNameValuePair("id", id));
		ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		String successFlag = json.getString("error");
		return "None".equals(successFlag) ? json.getInt("total") : 0;
	}

	/**
	 * "to" is sent only when non-empty; every other field is always sent, and type must be
	 * non-null.
	 */
	public OperationResult addPhoto(String id, String url, String address, Byte type, String pageurl, String width, String height, String geocode, String takentime,
			String title, String to,String timer,String description) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "addPhoto"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("url", url));
		paras.add(new BasicNameValuePair("takentime", takentime));
		paras.add(new BasicNameValuePair("address", address));
		paras.add(new BasicNameValuePair("geocode", geocode));
		paras.add(new BasicNameValuePair("type", type.toString()));
		paras.add(new BasicNameValuePair("pageurl", pageurl));
		paras.add(new BasicNameValuePair("width", width));
		paras.add(new BasicNameValuePair("height", height));
		paras.add(new BasicNameValuePair("title", title));
		paras.add(new BasicNameValuePair("description",description));
		if (to != null && to.length() > 0)
			paras.add(new BasicNameValuePair("to", to));
		paras.add(new BasicNameValuePair("timer", timer));
		OperationResult obj = new OperationResult();
		try {
			ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			obj.setParams(new HashMap<String, String>());
			try {
				// On success the new photo's ID is returned in params under "id"; a missing "item"
				// is logged while ret stays true.
				if (obj.getRet()) {
					JSONObject itemJson = json.getJSONObject("item");
					obj.getParams().put("id", "" + itemJson.getInt("ID"));
				}
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any network or parse failure gives ret false, and error may then be left unset.
			obj.setRet(false);
		}
		return obj;
	}

	/**
	 * Returns the updated Photo built from "item" when ret is true, or null on false or any
	 * failure; unlike parsePhotoList it does not call parseUrl.
	 */
	public Photo updatePhoto(String id, String pid, String title, String index, String pageurl, String price, String discount, String defaultPhoto, String audioUrl,
			String allowPin, String points, String fromId, String geocode, String address, String to,String description) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "updatePhoto"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("title", title));
		paras.add(new BasicNameValuePair("description", description));
		paras.add(new BasicNameValuePair("indexnumber", index));
		paras.add(new BasicNameValuePair("defaultphoto", defaultPhoto));
		paras.add(new BasicNameValuePair("pageurl", pageurl));
		paras.add(new BasicNameValuePair("price", price));
		paras.add(new BasicNameValuePair("discount", discount));
		paras.add(new BasicNameValuePair("pid", pid));
		paras.add(new BasicNameValuePair("audiourl", audioUrl));
		paras.add(new BasicNameValuePair("allowpin", allowPin));
		paras.add(new BasicNameValuePair("points", points));
		paras.add(new BasicNameValuePair("fromid", fromId));
		paras.add(new BasicNameValuePair("geocode", geocode));
		paras.add(new BasicNameValuePair("address", address));
		paras.add(new BasicNameValuePair("to", to));
		Photo photo = null;
		try {
			ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
			if (json.getBoolean("ret")) {
				JSONObject obj = json.getJSONObject("item");
				photo = ReflectUtils.generateModel(Photo.class, obj);
				if (photo.getAudioUrl() != null)
					photo.setDuration(CodeUtils.parseDuration(photo.getAudioUrl()));
			}
		} catch (Exception e) {
			e.printStackTrace();
			photo = null;
		}
		return photo;
	}

	/**
	 * Returns the server's "ret" flag; network and JSON errors reach the caller.
	 */
	public Boolean forwardPhoto(String id, String pid, String timer, String selection, String link) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "forwardPhoto"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("pid", pid));
		paras.add(new BasicNameValuePair("timer", timer));
		paras.add(new BasicNameValuePair("selection", selection));
		paras.add(new BasicNameValuePair("linkto", link));
		ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getBoolean("ret");
	}

	/**
	 * Same pattern as forwardPhoto: "ret" is returned and any error is thrown.
	 */
	public Boolean addPhotoComment(String id, String pid, String comment) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "addPhotoComment"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("pid", pid));
		paras.add(new BasicNameValuePair("comment", comment));
		ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getBoolean("ret");
	}

	public List<Chat> getCommentList(String pid) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getCommentList"));
		paras.add(new BasicNameValuePair("pid", pid));
		ResponseResult result = new ResponseResult();
		try {
			result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
			// A successful response is cached under its own URL; on InternetException the cached
			// response for the exception's URL is used. Other exceptions, and a missing "chat"
			// array, are thrown to the caller.
			dbMgr.insert(result.getUrl(), result.getResponse());
		} catch (InternetException ie) {
			result.setResponse(dbMgr.select(ie.getUrl()).getResponse());
		}
		JSONObject json = new JSONObject(result.getResponse());
		JSONArray array = json.getJSONArray("chat");
		List<Chat> resultList = new ArrayList<Chat>();
		for (int i = 0; i < array.length(); i++) {
			Chat info = ReflectUtils.generateModel(Chat.class, array.getJSONObject(i));
			resultList.add(info);
		}
		return resultList;
	}

	/**
	 * Returns "ret", or false on any network or parse failure.
	 */
	public Boolean deletePhoto(String eid, String pid, String selection) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "deletePhoto"));
		paras.add(new BasicNameValuePair("id", eid));
		paras.add(new BasicNameValuePair("pid", pid));
		paras.add(new BasicNameValuePair("selection", selection));
		Boolean b = false;
		try {
			ResponseResult result = HttpClientManager.get("http://www.photoservice.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
			b = json.getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
			b = false;
		}
		return b;
	}

	/**
	 * Returns the first entry whose ID equals id; null for null input, no match, or any parse
	 * error, and since the catch surrounds the loop, one bad entry ends the search.
	 */
	public Photo findInJson(String jsonData, Integer id) {
		if (jsonData != null) {
			try {
				JSONObject json = new JSONObject(jsonData);
				if (json.has("follow")) {
					JSONArray array = json.getJSONArray("follow");
					for (int i = 0; i < array.length(); i++) {
						Photo photo = ReflectUtils.generateModel(Photo.class, array.getJSONObject(i));
						if (photo.getID().equals(id)) {
							return photo;
						}
					}
				}
			} catch (Exception e) {
			}
		}
		return null;
	}
}
