/*
 * A singleton client for a remote web service that handles events, domain follows and the account
 * session. Each method builds a parameter list whose "action" value names the operation, sends it
 * with HttpClientManager.get to a fixed endpoint, and reads the JSON reply. Failures are reported
 * in different ways: some methods throw, some return null or 0, and the OperationResult methods
 * set ret to false. getEventList also writes the matching device's profile into CommonDao,
 * SettingDao and DataCache. For that step it uses the Context stored by the most recent
 * getInstance(Context) call.
 */
package com.garmeren.dao;

import android.content.Context;

import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.SubmitException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MeDao {
	/**
	 * Created lazily by whichever getInstance overload runs first; both overloads then share it.
	 */
	private static MeDao meDao;
	private DatabaseManager dbMgr;
	/**
	 * Only getInstance(Context) writes this field, and each such call replaces the previous value;
	 * getEventList passes it to SettingDao.setProfile.
	 */
	private Context context;

	private MeDao() {
	}
	
	/**
	 * Binds dbMgr without a Context and leaves context untouched, so context stays null unless
	 * getInstance(Context) was called at some point.
	 */
	public static MeDao getInstance(){
		if(meDao == null){
			meDao = new MeDao();
			meDao.dbMgr = DatabaseManager.getInstance();
		}
	
		return meDao;
	}
	
	/**
	 * dbMgr is bound only when the instance is first created, so a Context passed in a later call
	 * affects only the context field.
	 */
	public static MeDao getInstance(Context ctx){
		if(meDao == null){
			meDao = new MeDao();
			meDao.dbMgr = DatabaseManager.getInstance(ctx);
		}
		// Runs on every call, including when the instance already exists.
		meDao.context = ctx;
		return meDao;
	}

	/**
	 * Returns null when no response arrives. Otherwise it returns a list, and a response with no
	 * usable entries still yields a list, not null. A null phonetype throws NullPointerException
	 * before any request is sent; a value of 2 is sent as "2".
	 */
	public List<DeviceLocationInfo> getEventList(Byte phonetype, String deviceName) throws Exception {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "getEventList"));
		params.add(new BasicNameValuePair("phonetype", phonetype.toString()));
		params.add(new BasicNameValuePair("devicename", deviceName));
		ResponseResult responseResult = new ResponseResult();
		try {
			responseResult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
			if(responseResult.getResponse() == null){
				// This exception is caught right below only to print its stack trace, after which
				// control reaches the null check.
				throw new InternetException(responseResult.getUrl());//get event error
			}
		} catch (InternetException e) {
			e.printStackTrace();
		}
		
		// A null return marks a failed request, which callers can tell apart from an empty list.
		if (responseResult.getResponse() == null) {//get event error
			return null;
		}

		// Unparseable JSON or a missing "location" array propagates as JSONException through the
		// method's throws clause.
		JSONObject json = new JSONObject(responseResult.getResponse());
		JSONArray array = json.getJSONArray("location");
		List<DeviceLocationInfo> listDeviceLocation = new ArrayList<DeviceLocationInfo>();
		// Only the entry of this device is used, to refresh the cached profile; the returned list stays empty
		for (int i = 0; i < array.length(); i++) {
			DeviceLocationInfo deviceItem = ReflectUtils.generateModel(DeviceLocationInfo.class, array.getJSONObject(i));
			// The current device id is read on each pass; if it is null, the equals call throws
			// NullPointerException.
			String id = CommonDao.getInstance().getDevice_id();
			// When several entries match, each one overwrites the cached values, so the last match
			// wins.
			if(id.equals(deviceItem.getDeviceID())){
				CommonDao.getInstance().setDevice_email(deviceItem.getEMail());
				CommonDao.getInstance().setFirstName(deviceItem.getFirstName());	
				CommonDao.getInstance().setLastName(deviceItem.getLastName());
				CommonDao.getInstance().setAccountId(deviceItem.getAccountID());
				// The server's expire date is passed through DateUtils.getTimeZoneMillis before it
				// is stored.
				CommonDao.getInstance().setExpireDate(DateUtils.getTimeZoneMillis((deviceItem.getExpireDate())));
				SettingDao.setProfile(context, deviceItem.getFirstName(), deviceItem.getLastName(), deviceItem.getEMail());
				DataCache.hostEvent = deviceItem;
			}
		}

		return listDeviceLocation;
	}
	
	/**
	 * Any error text other than "None" becomes a SubmitException carrying that text, and
	 * InternetException from the request propagates. On success the server's id is returned.
	 */
	public Integer createEvent(String inviteflag, String postphotoflag,
			String checkintime, String checkouttime, String weekendflag,
			String startup, String followers, String createdate) throws InternetException, JSONException, SubmitException {

		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "addEvent"));
		params.add(new BasicNameValuePair("inviteflag", inviteflag));
		params.add(new BasicNameValuePair("postphotoflag", postphotoflag));
		// A null or empty time is sent as "0": "" becomes "0", while "930" is sent unchanged.
		params.add(new BasicNameValuePair("checkintime2", checkintime!=null&&checkintime.length()>0?checkintime:"0"));
		params.add(new BasicNameValuePair("checkouttime2", checkouttime!=null&&checkouttime.length()>0?checkouttime:"0"));
		params.add(new BasicNameValuePair("weekendflag", weekendflag));
		params.add(new BasicNameValuePair("startup", startup));
		params.add(new BasicNameValuePair("followers", followers));
		params.add(new BasicNameValuePair("createdate", createdate));

		ResponseResult responseResult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
		// parse json result
		JSONObject json = new JSONObject(responseResult.getResponse());
		String error = json.getString("error");
		// The comparison is exact and case-sensitive, so a reply of "none" is treated as an error.
		if(!error.equals("None")){
			throw new SubmitException(error);
		}

		// The id is parsed from a string; "12" gives 12, and non-numeric text throws
		// NumberFormatException.
		Integer eventID = new Integer(json.getString("id"));
		return eventID;
	}
	
	/**
	 * Returns 0 on any exception or on any error value other than "None", so a server id of 0
	 * cannot be told apart from a failure.
	 */
	public Integer addDomainFollow(String domain){
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "addDomainFollow"));
		params.add(new BasicNameValuePair("domain", domain));

		Integer eventID = 0;
		try {
			ResponseResult responseResult = HttpClientManager.get(
					"http://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			String error = json.getString("error");
			if (!error.equals("None")) {
				return 0;
			}

			eventID = new Integer(json.getString("id"));
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return eventID;
	}
	
	/**
	 * Sends the same "addEvent" action as createEvent but adds id, title, address and the other
	 * event fields; score is sent under the key "points".
	 */
	public Integer saveOrUpdateEvent(String eventid, String title, String address,
			String description, String inviteflag, String postphotoflag,
			String geocode, String expireday, String checkintime,
			String checkouttime, String weekendflag, String shareflag,
			String startup, String score, String followers, String createdate) throws JSONException, SubmitException {
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "addEvent"));
		params.add(new BasicNameValuePair("id", eventid));
		params.add(new BasicNameValuePair("title", title));
		params.add(new BasicNameValuePair("address", address));
		params.add(new BasicNameValuePair("description", description));
		params.add(new BasicNameValuePair("inviteflag", inviteflag));
		params.add(new BasicNameValuePair("postphotoflag", postphotoflag));
		params.add(new BasicNameValuePair("geocode", geocode));
		params.add(new BasicNameValuePair("expireday", expireday));
		params.add(new BasicNameValuePair("checkintime2", checkintime!=null&&checkintime.length()>0?checkintime:"0"));
		params.add(new BasicNameValuePair("checkouttime2", checkouttime!=null&&checkouttime.length()>0?checkouttime:"0"));
		params.add(new BasicNameValuePair("weekendflag", weekendflag));
		params.add(new BasicNameValuePair("shareflag", shareflag));
		params.add(new BasicNameValuePair("startup", startup));
		params.add(new BasicNameValuePair("points", score));
		params.add(new BasicNameValuePair("followers", followers));
		params.add(new BasicNameValuePair("createdate", createdate));

		Integer eventid2 = null;
		// Only InternetException is caught, and it leaves the result null; SubmitException,
		// JSONException and NumberFormatException still reach the caller.
		try {
			ResponseResult responseResult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			String error = json.getString("error");
			if(!error.equals("None")){
				throw new SubmitException(error);
			}

			eventid2 = new Integer(json.getString("id"));
		} catch (InternetException e) {
		}
		return eventid2;
	}
	
	/**
	 * Unlike signIn, this method reads "ret" as a boolean. On any exception ret becomes false and
	 * error keeps its initial value.
	 */
	public OperationResult deleteEvent(String eventid){
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "deleteEvent"));
		params.add(new BasicNameValuePair("id", eventid));

		OperationResult obj = new OperationResult();
		try {
			ResponseResult responseResult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
		} catch (Exception e) {
			e.printStackTrace();
			obj.setRet(false);
		}
		return obj;
	}

	/**
	 * Uses the https endpoint, as signUp does, while the other calls use http.
	 */
	public OperationResult signIn(String email,String pwd, String username) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "SignIn"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", pwd));
		params.add(new BasicNameValuePair("username", username));

		OperationResult obj = new OperationResult();
		try {
			ResponseResult responseResult = HttpClientManager.get("https://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			// A ret of 0 means success: 0 gives true, and 1 gives false.
			obj.setRet(0 == json.getInt("ret"));
			obj.setError(json.getString("error"));

			// Only a successful reply carries a profile; a missing or incomplete profile is caught
			// here, leaving params unset while ret stays true.
			try {
				if (obj.getRet()) { // sign in successfully
					obj.setParams(parseProfile(json.getJSONObject("profile")));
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
	 * Follows the same reply handling as signIn, sending first and last name in place of username.
	 */
	public OperationResult signUp(String email, String pwd, String firstName, String lastName) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "SignUp"));
		params.add(new BasicNameValuePair("email", email));
		params.add(new BasicNameValuePair("password", pwd));
		params.add(new BasicNameValuePair("firstname", firstName));
		params.add(new BasicNameValuePair("lastname", lastName));

		OperationResult obj = new OperationResult();
		try {
			ResponseResult responseResult = HttpClientManager.get("https://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			obj.setRet(0 == json.getInt("ret"));
			obj.setError(json.getString("error"));

			try {
				if (obj.getRet()) { // sign up successfully
					obj.setParams(parseProfile(json.getJSONObject("profile")));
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
	 * Sends no fields beyond the action; the reply is read with the same ret-of-0 convention as
	 * signIn.
	 */
	public OperationResult logout() {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("action", "Logout"));

		OperationResult obj = new OperationResult();
		try {
			ResponseResult responseResult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
			// parse json result
			JSONObject json = new JSONObject(responseResult.getResponse());
			obj.setRet(0 == json.getInt("ret"));
			obj.setError(json.getString("error"));
		} catch (Exception e) {
			e.printStackTrace();
			obj.setRet(false);
		}
		return obj;
	}
	
	/**
	 * Copies eight fields under the same key names. Any missing key throws JSONException, and the
	 * callers' inner catch then discards the whole map.
	 */
	private Map<String, String> parseProfile(JSONObject item)throws JSONException {
		Map<String, String> profile = new HashMap<String, String>();
		profile.put("ID", item.getString("ID"));
		profile.put("UserID", item.getString("UserID"));
		profile.put("Password", item.getString("Password"));
		profile.put("FirstName", item.getString("FirstName"));
		profile.put("LastName", item.getString("LastName"));
		profile.put("Type", item.getString("Type"));
		profile.put("ExpiredDate", item.getString("ExpiredDate"));
		profile.put("CreateDate", item.getString("CreateDate"));
		return profile;
	}
	
	
}
