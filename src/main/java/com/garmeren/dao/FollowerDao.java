/*
 * Fetches follower data from the web service, and runs single follower actions such as add, delete
 * and forward. The list call caches each raw JSON response in DatabaseManager, keyed by request
 * URL. It falls back to that cache when the network call raises InternetException, or reads it
 * directly in local mode. Each follower in the list is also stored as a friend. The lookup by
 * follower ID reads only that cached list, so it finds a follower only after a remote fetch has
 * stored one. The remaining calls send an "action" parameter to the same endpoint and read a
 * single field from the JSON reply.
 */
package com.garmeren.dao;

import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.CodeUtils;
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

public class FollowerDao {
	private static FollowerDao meDao;
	/**
	 * Assigned in getInstance right after construction, so every method here may use it.
	 */
	private DatabaseManager dbMgr;

	private FollowerDao() {
	}

	public static FollowerDao getInstance() {
		if (meDao == null) {
			meDao = new FollowerDao();
			meDao.dbMgr = DatabaseManager.getInstance();
		}
		return meDao;
	}

	public List<DeviceLocationInfo> getFollower(Boolean remoteFlag, String id) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "getFollower"));
		paras.add(new BasicNameValuePair("id", id));
		ResponseResult result = new ResponseResult();
		JSONObject json;
		// Remote mode parses the response before inserting it, so a reply that isn't valid JSON
		// throws and is never cached. On InternetException the cached response for the same URL is
		// used.
		if (remoteFlag) {
			try {
				result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
				json = new JSONObject(result.getResponse());
				dbMgr.insert(result.getUrl(), result.getResponse());
			} catch (InternetException e) {
				result.setResponse(dbMgr.select(e.getUrl()).getResponse());
				json = new JSONObject(result.getResponse());
			}

		} else {
			// Local mode builds the same URL the remote call would use, so that it hits the cache
			// key the remote call stored.
			result.setUrl(HttpClientManager.parseUrl("http://www.service.example/prg/webservice", paras));
			result.setResponse(dbMgr.select(result.getUrl()).getResponse());
			json = new JSONObject(result.getResponse());
		}
		JSONArray array = json.getJSONArray("follow");
		List<DeviceLocationInfo> resultList = new ArrayList<DeviceLocationInfo>();
		for (int i = 0; i < array.length(); i++) {
			DeviceLocationInfo info = ReflectUtils.generateModel(DeviceLocationInfo.class, array.getJSONObject(i));
			resultList.add(info);
			// Each parsed follower is also saved as a friend, with its account ID and a name built
			// by CodeUtils.getUserName.
			dbMgr.saveFriend(info.getAccountID(),
					CodeUtils.getUserName(info.getFirstName(), info.getLastName()));
		}
		return resultList;
	}

	public DeviceLocationInfo getFollower(String eventId, Integer followerId) {
		// Null and 0 both mean no follower. Negative IDs are matched by their absolute value, so
		// -42 finds account ID "42".
		if (followerId == null || followerId == 0) {
			return null;
		}
		followerId = Math.abs(followerId);
		List<DeviceLocationInfo> followerList;
		try {
			// Reads only the cached list (remoteFlag false); any exception, including a missing
			// cache entry, gives null.
			followerList = getFollower(false, eventId);
			if (followerList != null) {
				for (DeviceLocationInfo info : followerList) {
					if (followerId.toString().equals(info.getAccountID())) {
						return info;
					}
				}
			}
		} catch (Exception e) {
			return null;
		}

		return null;
	}

	public OperationResult addFollower(String id, String email, String phone) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "addFollower"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("email", email));
		paras.add(new BasicNameValuePair("phone", phone));
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
			// Success here means the "error" field equals "None"; the error text is passed on
			// either way.
			OperationResult obj = new OperationResult("None".equals(json.getString("error")), json.getString("error"));

			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new OperationResult(false, "Unknow Error!");

	}

	public OperationResult deleteFollow(String rid) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "deleteFollow"));
		paras.add(new BasicNameValuePair("rid", rid));
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());

			// Unlike addFollower, success comes from the "ret" flag, not from the "error" text.
			OperationResult obj = new OperationResult(json.getBoolean("ret"), json.getString("error"));
			return obj;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return new OperationResult(false, "Unknow Error!");
	}

	public Boolean forwardFollower(String id, String targetid) {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "forwardFollower"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("targetid", targetid));
		try {
			ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
			// Returns false when the request, the parsing or a missing "ret" field fails.
			return json.getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Like the three calls below, it returns the raw "content" string and lets network and JSON
	 * exceptions reach the caller.
	 */
	public String timeline(String id, String fid) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "Timeline"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("fid", fid));
		ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getString("content");
	}

	public String domainReport(String id, Byte report) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "DomainReport"));
		paras.add(new BasicNameValuePair("id", id));
		// The Byte is sent as its decimal text, e.g. 3 becomes "3"; a null report throws before
		// any request.
		paras.add(new BasicNameValuePair("report", report.toString()));
		ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getString("content");
	}

	public String userProfile(String aid, String email) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "UserProfile"));
		paras.add(new BasicNameValuePair("aid", aid));
		paras.add(new BasicNameValuePair("email", email));
		ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getString("content");
	}

	public String photoComment(String pid) throws Exception {
		List<NameValuePair> paras = new ArrayList<NameValuePair>();
		paras.add(new BasicNameValuePair("action", "PhotoComment"));
		paras.add(new BasicNameValuePair("pid", pid));
		ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
		JSONObject json = new JSONObject(result.getResponse());
		return json.getString("content");
	}
}
