/*
 * Keeps one shared instance that holds the app's session state: the device id, the signed-in
 * user's details, the last known location, screen measurements and the Android system services
 * that init fetches once. It also routes background notifications. Messages posted to the trigger
 * handler carry a "target" key and are passed on to whichever refresh handlers the screens have
 * registered. The other methods do three kinds of work: call the web service with name-value pairs
 * and an "action" parameter, then read a JSON "ret" flag; open detail screens with ids in a
 * bundle; and answer device questions such as connectivity, foreground state and shake detection.
 * getInstance(Context) must run before any method that uses the system services or ctx.
 */
package com.garmeren.dao;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.service.CacheService;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.Constants;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.ResponseResult;
import com.garmeren.view.BrowserActivity;
import com.garmeren.view.ChatDetailActivity;
import com.garmeren.view.LikeDetailActivity;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.QuizDetailActivity;
import com.garmeren.view.handler.AddEventHandler;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class CommonDao {
	/**
	 * Context from the latest getInstance(Context) call; getHisLat, getHisLog and dealCache (when
	 * given a null context) read it.
	 */
	public static Context ctx;
	public static CommonDao meDao = null;
	/**
	 * Zero in lat or log means no position is known; distanceBetween, getHisLat and getHisLog
	 * treat a zero on either axis as missing.
	 */
	private double lat = 0D;
	private double log = 0D;
	private String address = "";

	/**
	 * MD5 of the Wi-Fi MAC address joined with a fixed suffix, set in init; isHost and isGuest
	 * compare against it.
	 */
	public String device_id = null;
	private int device_width = 0;
	private int device_height = 0;
	private float device_width_inch = 0;
	public String device_email = null;
        public String accountId=null;
        public Long expireDate=null;

	/**
	 * These defaults are restored by clearUserInfo, so keep both places in step when one changes.
	 */
	public Integer totalPoint=0;
	public String firstName="I";
	public String lastName="";
	private Long syncTime=0L;
	
	private String navigate = "";
	
	private RefreshHandler photoRefreshHandler;
	private RefreshHandler chatRefreshHandler;
	 
	private String lastestLat;
	private String lastestLog;
	private String lastestAddress;
	
	private String lastestTitle;
	private String lastestVisitPhotoUrl;
	private String lastestVisitAudioUrl;
	
	private Handler triggerHandler;
	
	private RefreshHandler homeRefreshHandler;
	private RefreshHandler mainRefreshHandler;
	
	/**
	 * 当前activity的刷新handler
	 */
	private RefreshHandler currentHandler;
	
	private ActivityManager am;
	private ConnectivityManager cm;
	private PowerManager pm;
	private AudioManager streamManager;
	
	private SensorManager sensorMgr;
	private Vibrator vibrate;
	
	/**
	 * Time in milliseconds of the last accepted shake; checkSensor uses it to allow at most one
	 * shake per 3000 ms.
	 */
	private long last;
	
	private int tileWidth;
	private String packageName;
	
	/**
	 * 是否有用户登录的静态标识
	 */
	public static boolean running =  false;
	public static Alert alert;
	
	
	private CommonDao() {
	}
	
	/**
	 * The instance is built and init runs only on the first call; later calls just replace ctx. If
	 * getInstance() made the instance first, init never runs, and the system-service fields stay
	 * null.
	 */
	public static CommonDao getInstance(Context context){
		if(meDao == null){
			meDao = new CommonDao();
			meDao.init(context);
		}
		ctx = context;
		return meDao;
	}
	
	/**
	 * Returns the shared instance without touching ctx. An instance created here has no system
	 * services, so callers that need connectivity, sensors, audio or vibration must have called
	 * getInstance(Context) first.
	 */
	public static CommonDao getInstance(){
		if(meDao == null){
			meDao = new CommonDao();
		}
		return meDao;
	}
	
	
	private void init(Context context){
		// Each system service is fetched once and cached in a field, so the methods below read the
		// cached field instead of calling getSystemService on each use.
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		
		am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		pm = (PowerManager ) context.getSystemService(Context.POWER_SERVICE);
		
		streamManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		
		sensorMgr = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		vibrate = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
		
		String WifiMac = wm.getConnectionInfo().getMacAddress(); 
		// When no MAC address is available, the current time stands in as the seed, so the
		// resulting id differs on each fresh start.
		if(WifiMac == null || WifiMac.length()==0){
			WifiMac = ""+System.currentTimeMillis();
		}
		setDevice_id(CodeUtils.getEncodedMD5(WifiMac+"garmeren"));
		
		// Sets up the database manager with the same context, so it exists before any screen asks
		// for it.
		DatabaseManager.getInstance(context);
		
		packageName = context.getPackageName();
		// new Handler() binds to the Looper of the thread running init, so init must run on a
		// thread that has one, normally the main thread. Every refresh then runs on that thread,
		// whichever thread posts the message.
		triggerHandler = new android.os.Handler(){
			@Override
			public void handleMessage(Message msg) {
				Bundle b = msg.getData();
				// For "event", the optional "flag" says new data arrived. The main, home, photo
				// and chat handlers refresh only when it is true. The current screen's handler is
				// always called and is told the flag value, so it can decide for itself.
				if("event".equals(b.getString("target"))){
					boolean newMessage = false;
					if(b.containsKey("flag")){
						newMessage = b.getBoolean("flag");
					}
					
					if(mainRefreshHandler!=null && newMessage){
						mainRefreshHandler.refresh();
					}
					
					if(homeRefreshHandler!=null && newMessage){
						homeRefreshHandler.refresh();
					}
					if(currentHandler!=null){
						currentHandler.refresh(newMessage);
					}
					
					if(photoRefreshHandler!=null && newMessage){
						photoRefreshHandler.refresh();
					}
					
					if(chatRefreshHandler!=null && newMessage){
						chatRefreshHandler.refresh();
					}
					
				}else if("photo".equals(b.getString("target"))){
					if(photoRefreshHandler!=null){
						photoRefreshHandler.refresh();
					}
				}else if("file".equals(b.getString("target"))){
					
					if(chatRefreshHandler!=null){
						chatRefreshHandler.refresh();
					}
					if(currentHandler!=null){
						if(b.containsKey("eventId")){
							currentHandler.refresh(true,b.getInt("eventId"));
						}else{
							currentHandler.refresh(true);
						}

					}
				}else if("addEvent".equals(b.getString("target"))){
					if(currentHandler!=null && currentHandler instanceof AddEventHandler ){
						AddEventHandler handler = (AddEventHandler)currentHandler;
						handler.setEventId(b.getInt("localId"), b.getInt("eventId"));
					}
					
					if(photoRefreshHandler!=null){
						AddEventHandler handler = (AddEventHandler)photoRefreshHandler;
						handler.setEventId(b.getInt("localId"), b.getInt("eventId"));
					}
					if(chatRefreshHandler!=null){
						AddEventHandler handler = (AddEventHandler)chatRefreshHandler;
						handler.setEventId(b.getInt("localId"), b.getInt("eventId"));
					}
				}
			}
		};
	}
	
	
	  

	public String getNavigate() {
		return navigate;
	}
	public void setNavigate(String navigate) {
		this.navigate = navigate;
	}
	/**
	 * Used on sign-out. The email and account id become empty strings rather than null, so isLogin
	 * returns false and isOwner's account-id test is skipped.
	 */
	public void clearUserInfo(){
            device_email="";
            accountId="";
            expireDate=null;
            totalPoint=0;
            firstName="I";
            lastName="";
	}
	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}
	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}
	
	public String getLastestVisitPhotoUrl() {
		return lastestVisitPhotoUrl;
	}
	public void setLastestVisitPhotoUrl(String lastestVisitPhotoUrl) {
		this.lastestVisitPhotoUrl = lastestVisitPhotoUrl;
	}
	
	public String getLastestVisitAudioUrl() {
		return lastestVisitAudioUrl;
	}
	public void setLastestVisitAudioUrl(String lastestVisitAudioUrl) {
		this.lastestVisitAudioUrl = lastestVisitAudioUrl;
	}
	public void setMainRefreshHandler(RefreshHandler mainRefreshHandler) {
		this.mainRefreshHandler = mainRefreshHandler;
	}
	public void setHomeRefreshHandler(RefreshHandler homeRefreshHandler) {
		this.homeRefreshHandler = homeRefreshHandler;
	}

	public Handler getTriggerHandler() {
		return triggerHandler;
	}
	public void setTriggerHandler(Handler triggerHandler) {
		this.triggerHandler = triggerHandler;
	}
	
	public void setChatRefreshHandler(RefreshHandler chatRefreshHandler) {
		this.chatRefreshHandler = chatRefreshHandler;
	}
	public RefreshHandler getPhotoRefreshHandler() {
		return photoRefreshHandler;
	}
	public void setPhotoRefreshHandler(RefreshHandler photoRefreshHandler) {
		this.photoRefreshHandler = photoRefreshHandler;
	}
	public String getDevice_id() {
		return device_id;
	}
	public void setDevice_id(String device_id) {
		this.device_id = device_id;
	}
	public int getDevice_width() {
		
		return device_width;
	}
	public int getDevice_height() {
		
		return device_height;
	}
	
	public float getDeviceWidthInch(){
		return device_width_inch;
	}
	
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	
	
	/**
	 * Measures from the stored position to the given point, so it returns -1 until a non-zero
	 * position has been set.
	 */
	public double distanceBetween(double latitude, double longitude){
		return distanceBetween(this.lat,this.log,latitude,longitude);
	}
	
	/**
	 * Returns the distance in meters from Location.distanceBetween, or -1 when either point is out
	 * of range or has a zero coordinate. For example, (10, 20) to (100, 20) returns -1 because
	 * latitude 100 exceeds 90. Points on the equator or the prime meridian are also treated as
	 * unknown.
	 */
	public double distanceBetween(double latitude1,double longitude1, double latitude2, double longitude2){
		if(latitude1<-90D || latitude1>90D)
			return -1;
		if(longitude1<-180D || longitude1>180D)
			return -1;
		if(latitude1==0 || longitude1==0)
			return -1;
		if(latitude2<-90D || latitude2>90D)
			return -1;
		if(longitude2<-180D || longitude2>180D)
			return -1;
		if(latitude2==0 || longitude2==0)
			return -1;
		
		float[] f = new float[1];
		Location.distanceBetween(latitude1, longitude1, latitude2, longitude2, f);
		return f[0];
	}
	
	
	public Integer getTotalPoint() {
		return totalPoint;
	}
	public void setTotalPoint(Integer totalPoint) {
		this.totalPoint = totalPoint;
	}
	public String getDevice_email() {
		return device_email;
	}
	public void setDevice_email(String device_email) {
		this.device_email = device_email;
	}
	public Long getSyncTime() {
		return syncTime;
	}
	public void setSyncTime(Long syncTime) {
		this.syncTime = syncTime;
	}
	/**
	 * True when the account id is set, is not "0" and equals the given id, or when the stored
	 * email matches the given email ignoring case. Either condition alone is enough.
	 */
	public boolean isOwner(String email,String accountId){
		if((getAccountId()!=null && !getAccountId().equals("") && !getAccountId().equals("0") && getAccountId().equals(accountId)) || (getDevice_email()!=null && getDevice_email().equalsIgnoreCase(email))){
			return true;
		}
		return false;
	}
	/**
	 * Treats adminCode as a sum of entries from Constants.ADMINCODES, taken in list order. Each
	 * step divides by the code to see whether that code is present, then keeps the remainder for
	 * the next step. With codes listed largest first, such as 4, 2, 1, an adminCode of 6 contains
	 * 4 (remainder 2) and then 2 (remainder 0), so authCode 4 or 2 returns true and 1 returns
	 * false. A null adminCode throws on unboxing.
	 */
	public boolean isAdmin(Integer adminCode,Integer authCode){

		Integer l ;
		Integer b ;
		boolean result = false;
		int a = adminCode;
		for(int c:Constants.ADMINCODES){
			l = new Integer(c);

			b= a/l;
			if(b>0){
				if(l.equals(authCode)){
					result = true;
					break;
				}
			}
			a=a%l;
		}
		return result;
	}
	/**
	 * Compares the device id with the owners value; a null device id gives false.
	 */
	public boolean isHost(String owners) {
		if(getDevice_id()!=null && getDevice_id().equals(owners)){
                    return true;
		}
		return false;
	}

        public Long getExpireDate() {
            return expireDate;
        }

        public void setExpireDate(Long expireDate) {
            this.expireDate = expireDate;
        }

        /**
         * expireDate is an epoch time in milliseconds, and the account counts as premium until
         * that moment. A null date means not premium.
         */
        public Boolean isPremium() {
            return getInstance().getExpireDate()!=null &&  getInstance().getExpireDate()>=System.currentTimeMillis();
        }

        /**
         * Returns the server's short URL when "ret" is true, otherwise the input URL unchanged.
         * Network and JSON errors are thrown to the caller.
         */
        public String getShortUrl(String longurl) throws Exception{
            List<NameValuePair> paras = new ArrayList<>();
            paras.add(new BasicNameValuePair("action","getShortUrl"));
            paras.add(new BasicNameValuePair("longurl",longurl));
            String url = "https://www.garmeren.com/prg/webservice";
            ResponseResult sr = HttpClientManager.get(url,paras);
            JSONObject jsr = new JSONObject(sr.getResponse());
            if(jsr.getBoolean("ret")){
                return jsr.getString("shorturl");
            }
            return longurl;
        }

        /**
         * Any failure, whether network, missing field or bad JSON, returns false, so callers
         * cannot tell a refusal from an error. shareflag is sent only when it is non-null.
         */
        public Boolean shareToFriend(String id,String rid,Integer shareflag,String to) {
            List<NameValuePair> paras = new ArrayList<>();
            paras.add(new BasicNameValuePair("action","shareToFriend"));
            paras.add(new BasicNameValuePair("id",id));
            paras.add(new BasicNameValuePair("rid",rid));
            paras.add(new BasicNameValuePair("to",to));
            if (shareflag!=null)paras.add(new BasicNameValuePair("shareflag",shareflag.toString()));
            String url = "https://www.garmeren.com/prg/webservice";
            try{
                ResponseResult sr = HttpClientManager.get(url,paras);
                JSONObject jsr = new JSONObject(sr.getResponse());
                return jsr.getBoolean("ret");
            }catch(Exception e){
            }
            return false;
        }
        
		/**
		 * The response must contain "ret", "shorturl", "cid" and "md5"; if any is missing,
		 * getBoolean or getString throws a JSONException, and no partial map is returned.
		 */
		public Map<String, Object> sendShare(String id, String pid, String eventtype, String type, String exp,String report,String message, String destid, String followers, String followerType) throws Exception {
			List<NameValuePair> paras = new ArrayList<>();
			paras.add(new BasicNameValuePair("action","sendShare"));
			paras.add(new BasicNameValuePair("id",id));
			paras.add(new BasicNameValuePair("pid",pid));
			paras.add(new BasicNameValuePair("exp",exp));
			paras.add(new BasicNameValuePair("report",report));
			paras.add(new BasicNameValuePair("type",type));
			paras.add(new BasicNameValuePair("eventtype",eventtype));
			paras.add(new BasicNameValuePair("message",message));
			paras.add(new BasicNameValuePair("destid",destid));
			paras.add(new BasicNameValuePair("followers",followers));
			paras.add(new BasicNameValuePair("followertype",followerType));
			String url = "https://www.garmeren.com/prg/webservice";
			ResponseResult sr = HttpClientManager.get(url,paras);
			JSONObject jsr = new JSONObject(sr.getResponse());

			Map<String, Object> ret = new HashMap<>();
			ret.put("ret",jsr.getBoolean("ret"));
			ret.put("shorturl",jsr.getString("shorturl"));
			ret.put("cid",jsr.getString("cid"));
			ret.put("md5",jsr.getString("md5"));
			return ret;
		}
		/**
		 * Reports success as long as the request does not throw; the response body is not read.
		 */
		public Boolean shareToSocialNetwork(String id) {
			List<NameValuePair> paras = new ArrayList<>();
			paras.add(new BasicNameValuePair("action","link"));
			paras.add(new BasicNameValuePair("id",id));
			String url = "https://www.garmeren.com/Mobile";
			try {
				HttpClientManager.get(url,paras);
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}
			return true;
		}
		/**
		 * Opens the URL that CodeUtils builds from the prefix and suffix in whatever external app
		 * handles ACTION_VIEW.
		 */
		public void gotoBrowser(Context act,String prefix,String suffix){
			String update_url = CodeUtils.getSigatureUrl(prefix,suffix);
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(update_url));
			act.startActivity(it);
		}
        
        /**
         * eventId must be non-null, because toString is called on it. Errors reach the caller,
         * unlike shareToFriend and promoteItemToEvent.
         */
        public Boolean feed(Integer eventId, String domain) throws Exception {
            List<NameValuePair> paras = new ArrayList<>();
            paras.add(new BasicNameValuePair("action","addFeed"));
            paras.add(new BasicNameValuePair("id",eventId.toString()));
            paras.add(new BasicNameValuePair("domain",domain));
            String url = "https://www.garmeren.com/prg/webservice";
                ResponseResult sr = HttpClientManager.get(url,paras);
                JSONObject jsr = new JSONObject(sr.getResponse());
                return jsr.getBoolean("ret");
        }


            /**
             * Failures print a stack trace and return false instead of throwing.
             */
            public Boolean promoteItemToEvent(String fromid,String fromtype,String fromeventid,String toid) {
                List<NameValuePair> paras = new ArrayList<>();
                paras.add(new BasicNameValuePair("action","promoteItemToEvent"));
                paras.add(new BasicNameValuePair("fromid",fromid));
		paras.add(new BasicNameValuePair("fromtype",fromtype));
		paras.add(new BasicNameValuePair("fromeventid",fromeventid));
		paras.add(new BasicNameValuePair("toid",toid));
                String url = "https://www.garmeren.com/prg/webservice";
                try{
                    ResponseResult sr = HttpClientManager.get(url,paras);
                    JSONObject jsr = new JSONObject(sr.getResponse());
                    return jsr.getBoolean("ret");
                }catch(Exception e){
                    e.printStackTrace();
                }
                return false;
            }
        
        /**
         * Same request shape as feed, with the "addGraph" action; a null eventId throws.
         */
        public Boolean addGraph(Integer eventId, String domain) throws Exception {
            List<NameValuePair> paras = new ArrayList<>();
            paras.add(new BasicNameValuePair("action","addGraph"));
            paras.add(new BasicNameValuePair("id",eventId.toString()));
            paras.add(new BasicNameValuePair("domain",domain));
            String url = "https://www.garmeren.com/prg/webservice";
                ResponseResult sr = HttpClientManager.get(url,paras);
                JSONObject jsr = new JSONObject(sr.getResponse());
                return jsr.getBoolean("ret");
        }
        
		/**
		 * Fire and forget: the response is never read, and a failed request only prints a stack
		 * trace.
		 */
		public void putData(String lat, String log, String address,String minute) {
			List<NameValuePair> paras = new ArrayList<>();
			paras.add(new BasicNameValuePair("action","putData"));
			paras.add(new BasicNameValuePair("lat",lat));
			paras.add(new BasicNameValuePair("log",log));
            paras.add(new BasicNameValuePair("address",address));
            paras.add(new BasicNameValuePair("minute",minute));
    		String url = "https://www.garmeren.com/prg/webservice";
    		ResponseResult sr = new ResponseResult();
    		try {
    			sr = HttpClientManager.get(url,paras);
    		} catch (InternetException e) {
    			e.printStackTrace();
    		}
		}
		
		
	/**
	 * 位置信息
	 * @return
	 */
	public double getLat() {
		
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLog() {
		return log;
	}
	public void setLog(double log) {
		this.log = log;
	}
	/**
	 * Returns the stored latitude only if the location time saved in SettingDao is under 15
	 * minutes (900000 ms) old and both coordinates are non-zero; otherwise 0. With a fix saved 10
	 * minutes ago it returns lat; at 16 minutes it returns 0. ctx must already be set.
	 */
	public double getHisLat(){
		long hisTime = SettingDao.getLocationGeoTime(ctx);
		if(lat == 0 || log == 0){
			return 0D;
		}
		if((System.currentTimeMillis()-hisTime)<15*60*1000){
			return lat;
		}else{
			return 0D;
		}
	}
	
	/**
	 * Same freshness test as getHisLat, so the two values are either both returned or both zero,
	 * unless the saved time crosses the 15-minute mark between the two calls.
	 */
	public double getHisLog(){
		long hisTime = SettingDao.getLocationGeoTime(ctx);
		if(lat == 0 || log == 0){
			return 0D;
		}
		if((System.currentTimeMillis()-hisTime)<15*60*1000){
			return log;
		}else{
			return 0D;
		}
	}
	
	
	public String getAddress() {
		return address;
	}
	public void setAddress(String address) {
		this.address = address;
	}

	//是否网络连接
	public boolean hasConnectInternet(){
		// Needs the ConnectivityManager from init. A null active network, such as in airplane
		// mode, gives false.
		NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
		if (activeNetworkInfo != null && activeNetworkInfo.isAvailable()) {
			return true;
		}
		return false;
	}
	
	//是否wifi在线状态
	public boolean isWifi(){
		// Looks only at the active network, so with both Wi-Fi and mobile data connected, the
		// answer depends on which one the system currently routes through.
		NetworkInfo wifiNetworkInfo = cm.getActiveNetworkInfo();
		if(wifiNetworkInfo!=null && wifiNetworkInfo.getType()==ConnectivityManager.TYPE_WIFI){
			return true;
		}
		return false;
	}
	
	//APP是否在前台
	public boolean isAppOnForeground() {
        String pkgName = packageName; 
        if(am == null){
        	am = (ActivityManager)ApplicationContext.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        }
        List<ActivityManager.RunningAppProcessInfo> appProcesses = am
                .getRunningAppProcesses();
        if (appProcesses == null)
            return false;
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            // The name of the process that this object is associated with.
            if (appProcess.processName.equals(pkgName)
                    && appProcess.importance  == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                return true;
            }
        }
        return false;
	}
	
	//屏幕是否打开
	public boolean isScreenOpen(){
		 return pm.isScreenOn();
	}
	
	
	/**
	 * Registers for accelerometer events at normal rate. Callers should pair each call with
	 * unregisterSensor on the same listener, or updates keep arriving. Exceptions are swallowed,
	 * and with no sensor manager nothing is registered.
	 */
	public void registerSensor(SensorEventListener sel){
		try{
			if(sensorMgr!=null){
				sensorMgr.registerListener(sel, sensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),
						SensorManager.SENSOR_DELAY_NORMAL);
			}
		}catch(Exception ex){
			
		}
	}
	
	public void unregisterSensor(SensorEventListener sel){
		try{
			if(sensorMgr!=null){
				sensorMgr.unregisterListener(sel);
			}
		}catch(Exception ex){
			
		}
	}
	
	/**
	 * 是否是摇动动作，3000毫秒的短时间只能触发1次
	 * @param se
	 * @return
	 */
	public Boolean checkSensor(SensorEvent se){
		Boolean bool = false;
		int sensorType = se.sensor.getType();
		float[] values = se.values;
		if (sensorType == Sensor.TYPE_ACCELEROMETER) {
			if (   (Math.abs(values[0]) > 15)
				|| (Math.abs(values[1]) > 15)
				|| (Math.abs(values[2]) > 15) ) {
				long now = System.currentTimeMillis();
				if((now-3000)>last){
					last = now;
					bool = true;
				}
			}
		}
		return bool;
	}
	
	public void setCurrentHandler(RefreshHandler currentHandler) {
		this.currentHandler = currentHandler;
	}
	
	/**
	 * Vibrates once for 500 ms; this needs the Vibrator from init.
	 */
	public void vibrate(){
		vibrate.vibrate(500L);
	}
	
	/**
	 * 处理Cache章节
	 * @param context
	 * @param command
	 * @param values
	 */
	public void dealCache(Context context,String command,Object... values){
		if (context==null) context = ctx;
		Intent intent = new Intent(context, CacheService.class);
		Bundle b = new Bundle();
		b.putString("command",command);
		if(values!=null&&values.length>0){
			b.putBoolean("create", (Boolean)values[0]);
		}
		intent.putExtras(b);
		context.startService(intent);
	}

	public void setAudioSpeaker(boolean b){
		streamManager.setSpeakerphoneOn(b);
	}

	public boolean isWireHeadSetOn(){
		return streamManager.isWiredHeadsetOn();
	}
	public int getTileWidth(){
		return tileWidth;
	}
	public void setTileWidth(int tileWidth) {
		this.tileWidth = tileWidth;
	}

	
	/**
	 * Reads the live display metrics and caches the width, so getDevice_width returns 0 until this
	 * has been called once.
	 */
	public int getDeviceWidthPx(Activity ac){
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		device_width = dm.widthPixels;
		return dm.widthPixels;
	}
	
	public int getDeviceHeightPx(Activity ac){
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		device_height = dm.heightPixels;
		return dm.heightPixels;
	}

	/**
	 * Width in inches is pixels divided by density; for example, 1080 px at 480 dpi gives 2.25.
	 * The result is cached for getDeviceWidthInch().
	 */
	public float getDeviceWidthInch(Activity ac){
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
	
		float width = (float)dm.widthPixels/dm.densityDpi;
		device_width_inch = width;
		return width;
	}

	/**
	 * Unlike the width method, this result is not cached in a field.
	 */
	public float getDeviceHeightInch(Activity ac){
		DisplayMetrics dm = new DisplayMetrics();
		ac.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		float height = (float)dm.heightPixels/dm.densityDpi;
		return height;
	}
	/**
	 * Picks the grid column count from the physical screen width. Under 3.5 inches gives 2, and
	 * each band up to 12 inches adds one, so 2.25 inches gives 2 and 6 inches gives 4. Anything 12
	 * inches or wider falls through to the default of 8.
	 */
	public int getColumn(Activity ac) {
		int column = 8;
		float width = getDeviceWidthInch(ac);
		if(width<3.5){
			column = 2;
		}else if(width>=3.5 && width<5){
			column = 3;
		}else if(width >=5 && width <7){
			column = 4;
		}else if(width >=7 && width <9){
			column = 5;
		}else if(width >=9 && width <12){
			column = 6;
		}
		return column;
	}
	
	/**
	 * Shows one timeline column on screens narrower than 3.5 inches and two otherwise.
	 */
	public int getTimelineColumn(Activity ac) {
		int column = 2;
		float width = getDeviceWidthInch(ac);
		if(width<3.5){
			column = 1;
		}
		return column;
	}
	
	/**
	 * Opens the in-app browser rather than an external one. The title extra is added only when
	 * non-null, so the activity must handle its absence.
	 */
	public void goBrowser(Context context,String url,String title){
		Intent it = new Intent(context,BrowserActivity.class);
		Bundle b = new Bundle();
		b.putString("url",url);
		if(title!=null){
			b.putString("title", title);
		}
		it.putExtras(b);
		context.startActivity(it);	
	}
	
	/**
	 * Uses the view's window token, so the view must be attached to a window for the keyboard to
	 * close.
	 */
	public void hideSoftKeyboard(TextView txv){
		InputMethodManager imm =(InputMethodManager)txv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(txv.getWindowToken(),0);
	}
	
	public void showSoftKeyboard(TextView txv){
		InputMethodManager imm =(InputMethodManager)txv.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.showSoftInput(txv, 0);
	}
	/**
	 * 登录判断
	 * @return
	 */
	public boolean isLogin(){
		if(getDevice_email()==null || getDevice_email().length()==0){
			return false;
		}else{
			 return true;
		}
	}
    /**
     * A guest account is recognized by an email that contains the device id.
     */
    public boolean isGuest(){
        return device_email!=null && device_email.contains(device_id);
    }
	/**
	 * 定向到活动
	 */
	
	public void goPhotoItem(Context context, Integer id,Integer photoId) {
		Intent intent = new Intent(context,PhotoDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("photoId",photoId);
		b.putInt("id",id);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/**
	 * The chat screen expects the event id under "eventId", not "id" as the photo, map and like
	 * screens do.
	 */
	public void goChatItem(Context context, Integer id,Integer chatId) {
		Intent intent = new Intent(context,ChatDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("chatId",chatId);
		b.putInt("eventId",id);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	public void goMapItem(Context context, Integer id,Integer itemId){
		Intent intent = new Intent(context,MapDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("itemId",itemId);
		b.putInt("id",id);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	public void goLikeItem(Context context, Integer id,Integer likeId) {
		Intent intent = new Intent(context,LikeDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("likeId",likeId);
		b.putInt("id",id);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	/**
	 * Like goChatItem, the event id goes under "eventId" for the quiz screen.
	 */
	public void goQuizItem(Context context, Integer id,Integer quizId) {
		Intent intent = new Intent(context,QuizDetailActivity.class);
		Bundle b = new Bundle();
		b.putInt("quizId",quizId);
		b.putInt("eventId",id);
		intent.putExtras(b);
		context.startActivity(intent);
	}
	
	public String getLastestLat() {
		return lastestLat;
	}
	public void setLastestLat(String lastestLat) {
		this.lastestLat = lastestLat;
	}
	public String getLastestLog() {
		return lastestLog;
	}
	public void setLastestLog(String lastestLog) {
		this.lastestLog = lastestLog;
	}
	public String getLastestAddress() {
		return lastestAddress;
	}
	public void setLastestAddress(String lastestAddress) {
		this.lastestAddress = lastestAddress;
	}
	
	public String getLastestTitle() {
		return lastestTitle;
	}
	public void setLastestTitle(String lastestTitle) {
		this.lastestTitle = lastestTitle;
	}
	
	/**
	 * 判断该点经纬度是否合理
	 * @param lt
	 * @param lg
	 * @return
	 */
	
	public boolean validateLocation(Double lt,Double lg){
		if(lt==null || lg==null){
			return false;
		}
		if(lt<-90D || lt>90D)
			return false;
		if(lg<-180D || lg>180D)
			return false;
		if(lt==0 || lg==0)
			return false;
        
		return true;
		
	}
}
