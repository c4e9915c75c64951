/*
 * Fetches the following and expired lists from the web service and sends confirm and delete
 * requests to the same endpoint. Each call builds "action" parameters, makes a GET through
 * HttpClientManager and reads fields from the JSON reply. Only the expired list caches its
 * response in DatabaseManager, keyed by URL, and reads it back when the network fails. Its items
 * are flagged and handed to DataCache. The confirm and delete methods never throw; they return an
 * OperationResult with "Unknow Error" when the request or the parsing fails.
 */
package com.garmeren.dao;

import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class FollowingDao {
	private static FollowingDao dao;
	private DatabaseManager dbMgr;

	private FollowingDao() {

	}

	public static FollowingDao getInstance() {
		if (dao == null) {
			dao = new FollowingDao();
			// Assigned right after construction so that getExpiredList can always reach the cache.
			dao.dbMgr = DatabaseManager.getInstance();
		}
		return dao;
	}

	public List<DeviceLocationInfo> getFollowing(String confirm, String sourceid) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getFollowing"));
		paras.add(new BasicNameValuePair("confirm", confirm));
		paras.add(new BasicNameValuePair("sourceid", sourceid));
		ResponseResult result = new ResponseResult();
		try {
			result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		} catch (InternetException e) {
			e.printStackTrace();
			result.setUrl(e.getUrl());
		}

		JSONObject json = new JSONObject(result.getResponse());
		JSONArray array = json.getJSONArray("follow");
		List<DeviceLocationInfo> resultList = new ArrayList<DeviceLocationInfo>();
		for (int i = 0; i < array.length(); i++) {
			DeviceLocationInfo info = ReflectUtils.generateModel(DeviceLocationInfo.class, array.getJSONObject(i));
			resultList.add(info);
			
		}
		return resultList;

	}

	public List<DeviceLocationInfo> getExpiredList() throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getExpiredList"));
		ResponseResult result = new ResponseResult();
		JSONObject json;
		try {
			result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			json = new JSONObject(result.getResponse());
			// The response is cached under its URL only after it parses; on InternetException the
			// earlier cached response for the same URL is reused.
			dbMgr.insert(result.getUrl(), result.getResponse());
		} catch (InternetException e) {
			e.printStackTrace();
			result = dbMgr.select(e.getUrl());
			json = new JSONObject(result.getResponse());
		}

		JSONArray array = json.getJSONArray("event");
		List<DeviceLocationInfo> resultList = new ArrayList<DeviceLocationInfo>();
		for (int i = 0; i < array.length(); i++) {
			DeviceLocationInfo info = ReflectUtils.generateModel(DeviceLocationInfo.class, array.getJSONObject(i));
			// Every expired item gets UI flag 8 before the list is given to
			// DataCache.assembleNewList.
			info.getUiFlags().add(8);
			resultList.add(info);
		}
		DataCache.assembleNewList(resultList);
		return resultList;

	}

	public OperationResult confirmFollow(String confirm, Integer id) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "confirmFollow"));
		// id must be non-null, because toString runs before the try and so a null throws instead
		// of giving "Unknow Error".
		paras.add(new BasicNameValuePair("id", id.toString()));
		paras.add(new BasicNameValuePair("confirm", confirm));
		OperationResult obj = new OperationResult();
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());

			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		obj.setRet(false);
		obj.setError("Unknow Error");

		return obj;
	}

	public OperationResult confirmFollowMulti(String confirm, String ids) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "confirmFollow"));
		// Uses the same confirmFollow action but sends the IDs string as "selection" in place of a
		// single "id".
		paras.add(new BasicNameValuePair("selection", ids));
		paras.add(new BasicNameValuePair("confirm", confirm));
		OperationResult obj = new OperationResult();
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());

			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		obj.setRet(false);
		obj.setError("Unknow Error");

		return obj;
	}

	public OperationResult deleteFollow(String rid) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "deleteFollow"));
		paras.add(new BasicNameValuePair("rid", rid));
		OperationResult obj = new OperationResult();
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());

			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		obj.setRet(false);
		obj.setError("Unknow Error");

		return obj;
	}
	
	
	
	public String addDomainFollow(String domain) throws Exception{
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "addDomainFollow"));
		paras.add(new BasicNameValuePair("domain", domain));
		
		ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		
		JSONObject json = new JSONObject(result.getResponse());

		// Returns the raw "error" field as the outcome; network and JSON exceptions reach the
		// caller.
		String successFlag = json.getString("error");
		return successFlag;
	}
}
