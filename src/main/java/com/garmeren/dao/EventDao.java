/*
 * Loads the user's event lists from a web service, merges incremental responses with a response
 * cached in the local database, and turns the JSON into DeviceLocationInfo models held in
 * DataCache, together with per-category counters and UI flags. getAllEventList drives the main
 * path: it fetches or reads the cached response and may merge it through parseAllJson. It then
 * runs parseEventList, which calls parseEvent and in turn checkUpdate and configCategory for each
 * entry, and finally appends pending locally created events and channels. Database writes are
 * queued in saveUpdateEventIds, userCache and saveCacheItemIds during parsing, and ExHandler
 * flushes them later on a background task. The other public methods each send one action to the
 * same endpoint and read its "ret" flag, while getDiscoverList keeps its own 15-minute database
 * cache.
 */
package com.garmeren.dao;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;

import com.garmeren.ApplicationContext;
import com.garmeren.model.CacheItem;
import com.garmeren.model.Channel;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.DiscoverResult;
import com.garmeren.model.Operation;
import com.garmeren.model.Portlat;
import com.garmeren.model.Shake;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.Constants;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.imageload.DataSyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventDao {

    private final static String WEB_SERVICE_URL = "https://www.service.example/prg/webservice";

    /**
     * Parallel to JSON_LIST_INDEXES: the list under each name is parsed with the UI flag at the
     * same position, so "discover1" uses 4, "me" 2, "invites" 0 and "follow" 1. The discover list
     * comes first, so DataCache.catagorys is already replaced when the later lists count their
     * rank-100+ events into it. Reordering would change which category list receives those counts.
     */
    private final static String[] JSON_LIST_NAMES = {"discover1", "me", "invites", "follow"};
    private final static Integer[] JSON_LIST_INDEXES = {4, 2, 0, 1};

    /**
     * Single shared instance, null until getInstance(Context) runs; the no-argument getInstance
     * returns null before that.
     */
    private static EventDao dao;
    /**
     * Wall-clock millis of the last completed getAllEventList parse; it holds 1000 until the first
     * one finishes.
     */
    private Long refreshTime;
    /**
     * IDs with no stored update row, collected by getUpdate and written with -1 times by
     * ExHandler.
     */
    private List<Integer> saveUpdateEventIds;
    /**
     * Events parsed by parseEvent, queued for ExHandler to reconcile each one's photo-list cache
     * row.
     */
    private List<DeviceLocationInfo> saveCacheItemIds;
    /**
     * Account ID to display name, filled during parsing and written to the database by ExHandler,
     * which then empties it.
     */
    private Map<String, String> userCache;
    /**
     * Collects IDs while getAllEventList parses the lists and is null at other times. parseEvent
     * adds to it for UI flags 1 and 2, so those flags must only be parsed inside that window.
     */
    private Set<Integer> reos;

    private ExHandler updateHandler;
    private Context context;

    private DatabaseManager dbMgr;

    /**
     * The database handle comes from the first context only; later getInstance calls replace
     * context but keep dbMgr. ExHandler is an Android Handler created here, so it binds to the
     * looper of the thread that creates the first instance, and that thread must have one.
     */
    private EventDao(Context context) {
        refreshTime = 1000l;
        saveUpdateEventIds = new ArrayList<Integer>();
        saveCacheItemIds = new ArrayList<DeviceLocationInfo>();
        userCache = new HashMap<String, String>();
        reos = null;
        dbMgr = DatabaseManager.getInstance(context);
        this.context = context;
        updateHandler = new ExHandler();
    }

    public static EventDao getInstance(Context context) {
        if (dao == null) {
            dao = new EventDao(context);
        }
        // The context is refreshed on every call, so SettingDao calls and the handler's saveUser
        // use the most recent caller's context.
        dao.context = context;
        return dao;
    }

    public static EventDao getInstance() {
        return dao;
    }

    /**
     * Returns true when parseAllJson reports that the lists changed, or when DataCache.eventCache
     * was empty, so there is something new to show. Network and JSON errors are printed and return
     * the flag reached so far, normally false. With remoteFlag false it only re-parses the cached
     * response, and a null syncDataTime skips the merge step.
     */
    public boolean getAllEventList(Boolean remoteFlag, String syncDataTime) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "getAllEventList"));
        // The cache key is taken before lastdatetime and the device fields are added, so full and
        // incremental responses share one database row under this key.
        String urlId = HttpClientManager.parseUrlId(WEB_SERVICE_URL, paras);
        paras.add(new BasicNameValuePair("lastdatetime", syncDataTime));
        paras.add(new BasicNameValuePair("devicename", "My Android"));
        paras.add(new BasicNameValuePair("phonetype", DeviceLocationInfo.WEEKFLAG_ANDROID.toString()));
        ResponseResult result = new ResponseResult();
        OperationResult opResult = new OperationResult();
        opResult.setRet(false);

        JSONObject json;
        try {
            if (remoteFlag) {
                result = HttpClientManager.get(WEB_SERVICE_URL, paras);

                if (result.getResponse() == null) {
                    return false;
                }

                // The previously stored full response is the base onto which the delta is merged.
                String cacheString = dbMgr.select(urlId).getResponse();

                json = new JSONObject(result.getResponse());
                if (syncDataTime != null) {
                    try {
                        // A null from parseAllJson means the cached or new JSON could not be read.
                        // parseAllJson has already cleared the sync time, so returning false
                        // leaves the next call to fetch everything.
                        opResult = parseAllJson(cacheString, result.getResponse());
                        if (opResult == null || opResult.getResult() == null) {
                            return false;
                        }

                        // Replacing the response with the merged JSON makes the merged document,
                        // not the delta, the one stored below.
                        result.setResponse(opResult.getResult());
                        json = new JSONObject(opResult.getResult());
                    } catch (DataSyncException e) {
                        // The delta named an ID missing from the cache, so the request is repeated
                        // without lastdatetime. BasicNameValuePair compares name and value, so
                        // this removes exactly the pair added earlier.
                        paras.remove(new BasicNameValuePair("lastdatetime", syncDataTime));
                        result = HttpClientManager.get(WEB_SERVICE_URL, paras);
                        if (result.getResponse() == null) {
                            return false;
                        }
                        json = new JSONObject(result.getResponse());
                        if (DataCache.eventCache.size() == 0) {
                            opResult.setRet(true);
                        }
                    }
                } else if (DataCache.eventCache.size() == 0) {
                    opResult.setRet(true);
                }

                // Stored under urlId, so the next incremental call and the offline branch both
                // start from this full document.
                dbMgr.insert(urlId, result.getResponse());

                // The action field carries a prefix up to its first hyphen, and the text after it
                // is saved as the next sync time. With no hyphen, indexOf gives -1 and the whole
                // string is kept.
                String act = json.getString("action");
                act = act.substring(act.indexOf("-") + 1);
                SettingDao.setSyncDataTime(context, act);
            } else {
                result = dbMgr.select(urlId);
                if (result.getResponse() == null) {
                    return false;
                }
                json = new JSONObject(result.getResponse());
                if (DataCache.eventCache.size() == 0) {
                    opResult.setRet(true);
                }
            }

            // Counters and the cached lists for UI flags 0, 1, 2, 4 and 5 are reset before
            // re-parsing, because configCategory and getTempEventList only ever increment the
            // counters.
            DataCache.clearCount();
            DataCache.clearCache(new Integer[]{0, 1, 2, 4, 5});

            // This must be non-null before parsing, because parseEvent adds to it for the "me" and
            // "follow" lists.
            reos = new HashSet<Integer>();

            for (int i = 0; i < JSON_LIST_NAMES.length; i++) {
                JSONArray arr = json.getJSONArray(JSON_LIST_NAMES[i]);
                parseEventList(arr, JSON_LIST_INDEXES[i]);
            }

            // Published to DataCache, then set back to null to close the window parseEvent relies
            // on.
            DataCache.reoIds = reos;
            reos = null;

            // Pending locally created events are appended after the server lists and after the
            // counters were cleared, so their startup counts are included.
            for (DeviceLocationInfo event : getTempEventList()) {
                DataCache.addItem(event);
            }

            JSONArray channels = json.getJSONArray("channel");
            parseChannel(channels);

            // Starts the background flush of the queues filled during parsing; this is reached
            // only when no exception occurred.
            updateHandler.sendEmptyMessage(0);

            refreshTime = System.currentTimeMillis();
        } catch (InternetException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return opResult != null ? opResult.getRet() : false;
    }

    // Merges an incremental response into the cached one: entries without "DeviceName" are taken from the cache.
    private OperationResult parseAllJson(String oldJson, String newJson) throws DataSyncException {
        // ret becomes true when at least one entry arrives in full or a cached entry is no longer
        // referenced, meaning the lists changed.
        OperationResult result = new OperationResult();
        result.setRet(false);
        try {
            // Every cached entry from the four lists, keyed by ID; an ID found in several lists
            // keeps the object from the last list read.
            Map<Integer, JSONObject> oldMap = new HashMap<Integer, JSONObject>();
            JSONObject oldObject = new JSONObject(oldJson);
            JSONObject newObject = new JSONObject(newJson);
            for (int i = 0; i < JSON_LIST_NAMES.length; i++) {
                String listName = JSON_LIST_NAMES[i];
                JSONArray jsonArray = oldObject.getJSONArray(listName);
                for (int j = 0; j < jsonArray.length(); j++) {
                    JSONObject obj = jsonArray.getJSONObject(j);
                    oldMap.put(obj.getInt("ID"), obj);
                }
            }

            JSONObject resultObject = new JSONObject();
            for (int i = 0; i < JSON_LIST_NAMES.length; i++) {
                String listName = JSON_LIST_NAMES[i];
                JSONArray resultArray = new JSONArray();
                JSONArray newArray = newObject.getJSONArray(listName);

                for (int j = 0; j < newArray.length(); j++) {
                    JSONObject newO = newArray.getJSONObject(j);
                    Integer objId = newO.getInt("ID");
                    // Example: with cached IDs 5 and 7, the delta list
                    // [{ID:5},{ID:9,DeviceName:...}] keeps the cached 5, takes 9 as sent and sets
                    // ret. An entry {ID:8} with no DeviceName and no cached 8 throws
                    // DataSyncException instead.
                    if (newO.has("DeviceName")) {
                        resultArray.put(newO);
                        if (!result.getRet()) {
                            result.setRet(true);
                        }
                    } else if (oldMap.containsKey(objId)) {
                        JSONObject oldO = oldMap.get(objId);
                        resultArray.put(oldO);
                        // The marker stays in the merged JSON that gets stored. parseEvent strips
                        // it before building the model, and the check below uses it to find cached
                        // entries the delta no longer lists.
                        oldO.put("syncFlag", true);
                    } else {
                        throw new DataSyncException();
                    }
                }

                resultObject.put(listName, resultArray);
            }

            // With no full entries, any cached entry left unmarked was dropped by the server,
            // which also counts as a change.
            if (!result.getRet()) {
                for (JSONObject oldo : oldMap.values()) {
                    if (!oldo.has("syncFlag")) {
                        result.setRet(true);
                        break;
                    }
                }
            }

            // Channels come only from the cached document, while the action comes from the new
            // one, so the caller saves the new sync time.
            resultObject.put("channel", oldObject.getJSONArray("channel"));
            resultObject.put("action", newObject.getString("action"));

            result.setResult(resultObject.toString());
        } catch (JSONException e) {
            e.printStackTrace();
            // On unreadable JSON the sync time is cleared and the cached response is handed to
            // dealCache; returning null makes the caller stop with false.
            SettingDao.setSyncDataTime(ApplicationContext.getInstance(), null);
            CommonDao.getInstance().dealCache(ApplicationContext.getInstance(), "get_all_event", true);
            return null;
        } catch (DataSyncException dse) {
            // Clearing the sync time before rethrowing makes later calls full loads, and the
            // caller retries at once without lastdatetime.
            SettingDao.setSyncDataTime(ApplicationContext.getInstance(), null);
            throw dse;
        }

        return result;
    }

    /**
     * True when both strings match from their first comma onward, so the leading field is ignored.
     * A null localJson gives false, and any exception, such as a string without a comma, is
     * printed and also gives false.
     */
    private boolean compareJson(String remoteJson, String localJson) {
        try {
            return localJson != null && remoteJson.substring(remoteJson.indexOf(",")).equals(localJson.substring(localJson.indexOf(",")));
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * Replaces DataCache.channelList with the entries that build and parse. An entry failing
     * reflection or parseUrl is printed and skipped, while an element that is not an object throws
     * JSONException to the caller.
     */
    public void parseChannel(JSONArray array) throws JSONException {
        DataCache.channelList.clear();
        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);
            try {
                Channel c = ReflectUtils.generateModel(Channel.class, obj);
                c.parseUrl();
                DataCache.channelList.add(c);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Parses each entry with parseEvent under one UI flag. For flag 4 it also rebuilds
     * DataCache.catagorys from virtual-startup entries; other flags leave catagorys as it is.
     */
    public void parseEventList(JSONArray array, Integer uiFlag) throws JSONException {
        List<DeviceLocationInfo> catagorys = null;
        if (uiFlag == 4) {
            catagorys = new ArrayList<DeviceLocationInfo>();
        }

        for (int i = 0; i < array.length(); i++) {
            JSONObject obj = array.getJSONObject(i);

            DeviceLocationInfo event = parseEvent(obj, uiFlag);
            // Only ranks whose offset rank - 10 falls below the length of Portlat.VIRTUAL_TYPE_MAP
            // become categories. Rank 12, for example, takes VIRTUAL_TYPE_MAP[2] as its action.
            if (uiFlag == 4 && event != null && event.getStartUp().intValue() == DeviceLocationInfo.STARTUP_VIRTUAL.intValue() && event.getRank() - 10 < Portlat.VIRTUAL_TYPE_MAP.length) {
                catagorys.add(event);
                // Rank 17 categories use their original ID as the action instead of a map entry.
                if (event.getRank() == 17) {
                    event.setAction(event.getOriginalID());
                } else {
                    event.setAction(Portlat.VIRTUAL_TYPE_MAP[event.getRank() - 10]);
                }
            }
        }

        // Assigned only after the loop, so catagorys is swapped as a whole.
        if (catagorys != null) {
            DataCache.catagorys = catagorys;
        }
    }

    /**
     * Adds one to the vote number of every category whose original ID equals the given rank.
     * configCategory calls it for ranks of 100 or more, so voteNumber works as a per-category item
     * count.
     */
    public void setCategoryItemCount(Integer i) {
        for (DeviceLocationInfo category : DataCache.catagorys) {
            if (category.getOriginalID().intValue() == i.intValue()) {
                category.setVoteNumber(category.getVoteNumber() + 1);
            }
        }
    }

    /**
     * Returns null when reflection fails or the entry has no e-mail. Otherwise it returns the
     * shared instance from DataCache.eventCache when the ID is known, so an event listed in
     * several lists collects all their UI flags on one object. Side effects reach the host profile
     * settings, DataCache, the ExHandler queues and the reos set.
     */
    public DeviceLocationInfo parseEvent(JSONObject obj, Integer uiFlag) {
        DeviceLocationInfo event = null;

        try {
            // Merged entries carry the syncFlag marker from parseAllJson, and it is removed before
            // reflection builds the model.
            if (obj.has("syncFlag")) {
                obj.remove("syncFlag");
            }

            event = ReflectUtils.generateModel(DeviceLocationInfo.class, obj);
            if (event == null) {
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        // For a known ID the freshly built model is discarded, and the cached instance is not
        // refreshed from this JSON.
        if (DataCache.eventCache.containsKey(event.getID())) {
            event = DataCache.eventCache.get(event.getID());
        }

        if (event.getEMail() == null || event.getEMail().length() == 0) {
            return null;
        }

        event.getUiFlags().add(uiFlag);

        // Follow entries add their own ID to the reo set, and "me" entries add their rank when it
        // is positive.
        if (uiFlag == 1) {
            reos.add(event.getID());
        }

        if (uiFlag == 2) {
            if (event.getRank() > 0) {
                reos.add(event.getRank());
            }
        }

        // The entry for this device supplies the signed-in profile. It runs before the generic
        // name fallback below, so the host gets its own default name.
        if (CommonDao.getInstance().getDevice_id().equals(event.getDeviceID())) {
            CommonDao.getInstance().setDevice_email(event.getEMail());
            SettingDao.setProfile(context, event.getFirstName(), event.getLastName(), event.getEMail());
            CommonDao.getInstance().setFirstName(event.getFirstName());
            CommonDao.getInstance().setLastName(event.getLastName());
            CommonDao.getInstance().setAccountId(event.getAccountID());
            CommonDao.getInstance().setExpireDate(DateUtils.getTimeZoneMillis(event.getExpireDate()));

            // m_OtherInfo holds the point total as text; anything that cannot be parsed leaves 0.
            Integer totalPoint = Integer.valueOf(0);
            try {
                totalPoint = Integer.parseInt(event.getm_OtherInfo());
            } catch (Exception e) {
            }

            CommonDao.getInstance().setTotalPoint(totalPoint);

            if (event.getDeviceName() == null || event.getDeviceName().length() == 0) {
                event.setDeviceName("My Android");
            }
            DataCache.hostEvent = event;
        }

        if (event.getDeviceName() == null || event.getDeviceName().length() == 0) {
            event.setDeviceName("Untitled");
        }

        // The owner's rank-2 location event becomes myCollection. Its comma-separated info becomes
        // a lower-cased set with empty parts skipped: "News,,Sports" gives {news, sports}.
        if (DeviceLocationInfo.DEVICETYPE_LOCATION.equals(event.getType()) && CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) && event.getRank() == 2) {
            DataCache.myCollection = event;
            event.setChannelSet(new HashSet<String>());
            if (event.getInfo() != null && event.getInfo().length() > 0) {
                String[] channelArr = event.getInfo().split(",");
                for (int i = 0; i < channelArr.length; i++) {
                    if (channelArr[i] != null && channelArr[i].length() > 0) {
                        event.getChannelSet().add(channelArr[i].toLowerCase());
                    }
                }
            }
        }

        // The pinyin spelling is computed after both name fallbacks, so it is built from a
        // non-empty name.
        event.setSpell(CodeUtils.getPingYin(event.getDeviceName()));
        event.parseLastestItem();
        event.parseInfoList();

        DataCache.addItem(event);

        // Queued for ExHandler, which compares the event's photo total with its cached photo-list
        // row.
        saveCacheItemIds.add(event);

        checkUpdate(event);

        configCategory(event, uiFlag);

        // Only events with a first or last name feed the user cache.
        if (event.getFirstName() != null || event.getLastName() != null) {
            userCache.put(event.getAccountID(), CodeUtils.getUserName(event.getFirstName(), event.getLastName()));
        }

        return event;
    }

    /**
     * Assigns derived UI flags and bumps the matching DataCache counters. Because it only
     * increments, the counters are meaningful only after DataCache.clearCount and one full parse.
     */
    public void configCategory(DeviceLocationInfo event, Integer uiFlag) {
        // "Me" entries with a non-zero fromID get flag 15 and count as brief events.
        if (uiFlag == 2 && event.getFromID() != 0) {
            event.getUiFlags().add(15);
            DataCache.briefEventCount++;
        }

        // Ranks of 100 and above double as a category ID: the rank itself becomes a UI flag and
        // the matching category's count goes up.
        if (event.getRank() >= 100) {
            event.getUiFlags().add(event.getRank());
            setCategoryItemCount(event.getRank());
        }

        // Only location events with a positive ID, rank 2 and another owner count as friend
        // events.
        if (event.getID() > 0 && !CommonDao.getInstance().isOwner(event.getEMail(), event.getAccountID()) && DeviceLocationInfo.DEVICETYPE_LOCATION.equals(event.getType()) && event.getRank() == 2) {
            DataCache.friendEventCount++;
        }

        // Invites get flag 0 and no further classification. "Me" and "follow" entries are
        // classified by type, and discover entries by neither.
        if (uiFlag == 0) {
            DataCache.inviteEventCount++;
            event.getUiFlags().add(0);
        } else if (uiFlag == 1 || uiFlag == 2) {

            if (DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event.getType())) {
                DataCache.domainEventCount++;
                event.getUiFlags().add(32);
            } else if (DeviceLocationInfo.DEVICETYPE_MOBILE.equals(event.getType())) {
                if (event.getRank() >= 100) {
                    DataCache.linkEventCount++;
                    event.getUiFlags().add(33);
                } else {
                    DataCache.deviceEventCount++;
                    event.getUiFlags().add(34);
                }
            } else {
                // Other types get a flag for each startup constant they match: photo 27, map 31,
                // activity 28, favourite 29, quiz 30, test 13 and study 14.
                if (DeviceLocationInfo.STARTUP_PHOTO.equals(event.getStartUp())) {
                    DataCache.photoEventCount++;
                    event.getUiFlags().add(27);
                }

                if (DeviceLocationInfo.STARTUP_MAP.equals(event.getStartUp())) {
                    DataCache.mapEventCount++;
                    event.getUiFlags().add(31);
                }

                if (DeviceLocationInfo.STARTUP_ACTIVITY.equals(event.getStartUp())) {
                    DataCache.chatEventCount++;
                    event.getUiFlags().add(28);
                }

                if (DeviceLocationInfo.STARTUP_FAVOIRITE.equals(event.getStartUp())) {
                    DataCache.likeEventCount++;
                    event.getUiFlags().add(29);
                }

                if (DeviceLocationInfo.STARTUP_QUIZ.equals(event.getStartUp())) {
                    DataCache.quizEventCount++;
                    event.getUiFlags().add(30);
                }

                if (DeviceLocationInfo.STARTUP_TEST.equals(event.getStartUp())) {
                    DataCache.testEventCount++;
                    event.getUiFlags().add(13);
                }

                if (DeviceLocationInfo.STARTUP_STUDY.equals(event.getStartUp())) {
                    DataCache.studyEventCount++;
                    event.getUiFlags().add(14);
                }
            }
        }

        // An event created within the last six hours, 6 * 3600 * 1000 = 21,600,000 ms, counts as a
        // calendar event with flag 35.
        if ((uiFlag == 0 || uiFlag == 1 || uiFlag == 2) && event.getm_CreateDate() >= System.currentTimeMillis() - 6 * 3600 * 1000) {
            DataCache.calendarEventCount++;
            event.getUiFlags().add(35);
        }

        // Any positive share-to-friend value adds flag 36.
        if ((uiFlag == 0 || uiFlag == 1 || uiFlag == 2) && event.getm_ShareToFriend() > 0) {
            DataCache.shareEventCount++;
            event.getUiFlags().add(36);
        }
    }

    /**
     * Sets five update flags by comparing each latest time on the event with the stored time from
     * getUpdate. A flag is true when the stored value differs, or when it matches and the latest
     * time is more than an hour (3,600,000 ms) old. It is false only for a matching time within
     * the last hour. For an event with no stored row every stored value is -1, so any other latest
     * time sets the flag.
     */
    public void checkUpdate(DeviceLocationInfo event) {
        if (event == null) {
            return;
        }

        Map<String, Long> map = getUpdate(event.getID());

        // Long.equals compares values, so a null latest time counts as different and sets the flag
        // without reaching the unboxing below.
        if (!map.get(UPDATE_FIELD_PHOTO).equals(event.getLatestPhotoTime())) {
            event.setUpdatePhotoFlag(true);
        } else {
            if (System.currentTimeMillis() - 3600000 > event.getLatestPhotoTime()) {
                event.setUpdatePhotoFlag(true);
            } else {
                event.setUpdatePhotoFlag(false);
            }
        }

        if (!map.get(UPDATE_FIELD_MAP).equals(event.getLatestMapTime())) {
            event.setUpdateMapFlag(true);
        } else {
            if (System.currentTimeMillis() - 3600000 > event.getLatestMapTime()) {
                event.setUpdateMapFlag(true);
            } else {
                event.setUpdateMapFlag(false);
            }
        }

        if (!map.get(UPDATE_FIELD_CHAT).equals(event.getLatestChatTime())) {
            event.setUpdateChatFlag(true);
        } else {
            if (System.currentTimeMillis() - 3600000 > event.getLatestChatTime()) {
                event.setUpdateChatFlag(true);
            } else {
                event.setUpdateChatFlag(false);
            }
        }

        if (!map.get(UPDATE_FIELD_LIKE).equals(event.getLatestLikeTime())) {
            event.setUpdateLikeFlag(true);
        } else {
            if (System.currentTimeMillis() - 3600000 > event.getLatestLikeTime()) {
                event.setUpdateLikeFlag(true);
            } else {
                event.setUpdateLikeFlag(false);
            }
        }

        if (!map.get(UPDATE_FIELD_QUIZ).equals(event.getLatestQuizTime())) {
            event.setUpdateQuizFlag(true);
        } else {
            if (System.currentTimeMillis() - 3600000 > event.getLatestQuizTime()) {
                event.setUpdateQuizFlag(true);
            } else {
                event.setUpdateQuizFlag(false);
            }
        }
    }

    /**
     * Builds events from the add-event operations still queued locally, taking their fields from
     * each operation's saved request parameters. Each event gets UI flag 4, the operation ID as
     * its ID and the current device e-mail. An operation whose parameters fail, such as a weekend,
     * startup, invite or post-photo value that new Byte cannot read, is printed and left out. It
     * relies on DatabaseManager already having an instance.
     */
    public static List<DeviceLocationInfo> getTempEventList() {
        List<DeviceLocationInfo> events = new ArrayList<DeviceLocationInfo>();

        List<Operation> ops = DatabaseManager.getInstance().queryTempEvent(Operation.ACTION_ADD_EVENT);
        if (ops != null) {
            for (Operation op : ops) {
                try {
                    JSONObject json = new JSONObject(op.getParas());
                    DeviceLocationInfo event = new DeviceLocationInfo();
                    event.setID(op.getId());
                    event.setDeviceName(CodeUtils.getFromJson(json, "title"));
                    event.setDescription(CodeUtils.getFromJson(json, "description"));
                    event.setAddress(CodeUtils.getFromJson(json, "address"));
                    event.setFollowers(CodeUtils.getFromJson(json, "followers"));

                    String beginStr = CodeUtils.getFromJson(json, "checkInTime");
                    String endStr = CodeUtils.getFromJson(json, "checkOutTime");

                    // Times are stored as text, and the literal "null" is treated as missing.
                    if (beginStr != null && beginStr.length() > 0 && !"null".equals(beginStr)) {
                        event.setCheckInTime(new Long(beginStr));
                    }

                    if (endStr != null && endStr.length() > 0 && !"null".equals(endStr)) {
                        event.setCheckOutTime(new Long(endStr));
                    }

                    event.setWeekendFlag(new Byte(CodeUtils.getFromJson(json, "weekendFlag")));
                    event.setStartUp(new Byte(CodeUtils.getFromJson(json, "startup")));
                    event.setInviteFlag(new Byte(CodeUtils.getFromJson(json, "inviteFlag")));

                    event.setEMail(CommonDao.getInstance().getDevice_email());
                    event.setm_ShareToFriend(new Byte("0"));

                    // Points are optional, and an unreadable value leaves the model's default.
                    try {
                        event.setPoints(new Integer(CodeUtils.getFromJson(json, "points")));
                    } catch (Exception ex) {
                    }

                    event.setPostPhotoFlag(new Byte(CodeUtils.getFromJson(json, "postPhotoFlag")));

                    event.setType(DeviceLocationInfo.DEVICETYPE_LOCATION);
                    event.getUiFlags().add(4);
                    event.setRetry(op.getRetry());
                    event.setm_CreateDate(op.getTime());

                    // Same startup flags and counters as configCategory, without test and study.
                    if (DeviceLocationInfo.STARTUP_PHOTO.equals(event.getStartUp())) {
                        DataCache.photoEventCount++;
                        event.getUiFlags().add(27);
                    }

                    if (DeviceLocationInfo.STARTUP_MAP.equals(event.getStartUp())) {
                        DataCache.mapEventCount++;
                        event.getUiFlags().add(31);
                    }

                    if (DeviceLocationInfo.STARTUP_ACTIVITY.equals(event.getStartUp())) {
                        DataCache.chatEventCount++;
                        event.getUiFlags().add(28);
                    }

                    if (DeviceLocationInfo.STARTUP_FAVOIRITE.equals(event.getStartUp())) {
                        DataCache.likeEventCount++;
                        event.getUiFlags().add(29);
                    }

                    if (DeviceLocationInfo.STARTUP_QUIZ.equals(event.getStartUp())) {
                        DataCache.quizEventCount++;
                        event.getUiFlags().add(30);
                    }

                    event.setSpell(CodeUtils.getPingYin(event.getDeviceName()));
                    events.add(event);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return events;
    }

    /**
     * Sends a TagItem action and copies the reply's ret and error. A network failure, an
     * unreadable reply or a reply missing either key yields ret false with a generic error.
     */
    public OperationResult addTags(String eventId, String itemId, String itemType,
                                   String selection, String tag) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "TagItem"));
        paras.add(new BasicNameValuePair("id", eventId));
        paras.add(new BasicNameValuePair("itemid", itemId));
        paras.add(new BasicNameValuePair("itemtype", itemType));
        paras.add(new BasicNameValuePair("tag", tag));
        paras.add(new BasicNameValuePair("selection", selection));

        OperationResult obj = new OperationResult();
        try {
            ResponseResult result = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(result.getResponse());

            obj.setRet(json.getBoolean("ret"));
            obj.setError(json.getString("error"));
        } catch (Exception e) {
            e.printStackTrace();
            obj.setRet(false);
            obj.setError("Operation failed.");
        }

        return obj;
    }

    /**
     * The index goes through Constants.ENTITY_CONVERT_FORWARD first, and the converted value
     * selects both the action from ADDITEMS and the ID parameter name from FORWARD_IDS. Any
     * failure during the request or reply parsing returns false.
     */
    public Boolean updateItemSortTime(int index, String id, String itemId, Long takenTime) {
        int i = Constants.ENTITY_CONVERT_FORWARD[index];
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", Constants.ADDITEMS[i]));
        paras.add(new BasicNameValuePair("id", id));
        paras.add(new BasicNameValuePair("takentime", takenTime.toString()));
        paras.add(new BasicNameValuePair(Constants.FORWARD_IDS[i], itemId));

        Boolean b;
        try {
            ResponseResult result = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(result.getResponse());
            b = json.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }

    /**
     * Unlike updateItemSortTime, the index selects from FORWARDS and FORWARD_IDS without
     * conversion. Any failure in the request or reply returns false.
     */
    public Boolean forwardItem(int index, String id, String cid, String timer, String selection,
                               String link, String title, String message, String description, String audioUrl) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", Constants.FORWARDS[index]));
        paras.add(new BasicNameValuePair("id", id));
        paras.add(new BasicNameValuePair(Constants.FORWARD_IDS[index], cid));
        paras.add(new BasicNameValuePair("timer", timer));
        paras.add(new BasicNameValuePair("selection", selection));
        paras.add(new BasicNameValuePair("linkto", link));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("message", message));
        paras.add(new BasicNameValuePair("description", description));
        paras.add(new BasicNameValuePair("audiourl", audioUrl));

        Boolean b;
        try {
            ResponseResult result = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(result.getResponse());
            b = json.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
            b = false;
        }

        return b;
    }

    /**
     * Same request and reply handling as addTags, using the NudgeItem action and sending the
     * duration as timer.
     */
    public OperationResult sendNudge(String title, String to, String eventId,
                                     String itemId, String itemType, String duration, String description, String audioUrl) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "NudgeItem"));
        paras.add(new BasicNameValuePair("id", eventId));
        paras.add(new BasicNameValuePair("itemid", itemId));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("to", to));
        paras.add(new BasicNameValuePair("itemtype", itemType));
        paras.add(new BasicNameValuePair("timer", duration));
        paras.add(new BasicNameValuePair("description", description));
        paras.add(new BasicNameValuePair("audioUrl", audioUrl));

        OperationResult obj = new OperationResult();
        try {
            ResponseResult result = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(result.getResponse());

            obj.setRet(json.getBoolean("ret"));
            obj.setError(json.getString("error"));
        } catch (Exception e) {
            e.printStackTrace();
            obj.setRet(false);
            obj.setError("Operation failed.");
        }

        return obj;
    }

    /**
     * Total is read only when ret is true, and the friend JSON only when total is above zero.
     * Errors are printed and leave the Shake fields at their defaults, so callers must check ret.
     */
    public Shake shake(String eventId,
                       String itemId, String type, String lat, String log, String timein,
                       String distance, String mapgeocode, String passcode, String passcodeonly) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "Shake"));
        paras.add(new BasicNameValuePair("eventid", eventId));
        paras.add(new BasicNameValuePair("itemid", itemId));
        paras.add(new BasicNameValuePair("type", type));
        paras.add(new BasicNameValuePair("mapgeocode", mapgeocode));
        paras.add(new BasicNameValuePair("lat", lat));
        paras.add(new BasicNameValuePair("log", log));
        paras.add(new BasicNameValuePair("timein", timein));
        paras.add(new BasicNameValuePair("distance", distance));
        paras.add(new BasicNameValuePair("passcode", passcode));
        paras.add(new BasicNameValuePair("passcodeonly", passcodeonly));

        Shake shake = new Shake();
        try {
            ResponseResult result = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(result.getResponse());

            shake.ret = json.getBoolean("ret");

            if (shake.ret) {
                shake.total = json.getInt("total");
                if (shake.total > 0) {
                    shake.json = json.getJSONArray("friend").toString();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return shake;
    }

    /**
     * Returns the reply's ret; every failure inside the request, including network errors, is
     * silently turned into false.
     */
    public boolean likeChannel(String keyword, Integer flag) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "likeChannel"));
        paras.add(new BasicNameValuePair("keyword", keyword));
        paras.add(new BasicNameValuePair("flag", flag.toString()));

        boolean result = false;
        try {
            ResponseResult pResult = HttpClientManager.get(WEB_SERVICE_URL, paras);
            JSONObject json = new JSONObject(pResult.getResponse());
            result = json.getBoolean("ret");
        } catch (Exception e) {
        }
        return result;
    }

    public Long getRefreshTime() {
        return refreshTime;
    }

    public void setRefreshTime(Long refreshTime) {
        this.refreshTime = refreshTime;
    }

    /**
     * Reads the stored per-event update times. With no row, the ID is queued for ExHandler to
     * persist and a map holding -1 under all five UPDATE_FIELD keys is returned, so checkUpdate
     * finds every key for new events.
     */
    private Map<String, Long> getUpdate(Integer eventId) {
        Map<String, Long> result = DatabaseManager.getInstance().getUpdate(eventId);
        if (result == null) {
            saveUpdateEventIds.add(eventId);

            result = new HashMap<String, Long>();
            result.put(UPDATE_FIELD_PHOTO, -1l);
            result.put(UPDATE_FIELD_MAP, -1l);
            result.put(UPDATE_FIELD_CHAT, -1l);
            result.put(UPDATE_FIELD_LIKE, -1l);
            result.put(UPDATE_FIELD_QUIZ, -1l);
        }

        return result;
    }

    /**
     * Delegates with no explicit geocode, so the device location is sent when it validates.
     */
    public DiscoverResult getDiscoverList(String discoverflag, String keywords,
                                          boolean refreshFlag) throws Exception {
        return getDiscoverList(discoverflag, keywords, refreshFlag, null);
    }

    /**
     * Serves the discover list from a database cache keyed by the full URL with all parameters. It
     * refetches when there is no entry, the entry is over 15 minutes (900,000 ms) old, or
     * refreshFlag is set, and a network failure falls back to the old entry. Parsed events go into
     * DataCache under UI flag 9 after that slot is cleared, keep their server order in
     * indexInList, and are returned with the response.
     */
    public DiscoverResult getDiscoverList(String discoverflag, String keywords,
                                          boolean refreshFlag, String geocode) throws Exception {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "getDiscoverList"));
        paras.add(new BasicNameValuePair("discoverflag", discoverflag));
        paras.add(new BasicNameValuePair("keywords", keywords));
        if (geocode != null) {
            paras.add(new BasicNameValuePair("geocode", geocode));
        } else if (CommonDao.getInstance().validateLocation(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog())) {
            paras.add(new BasicNameValuePair("geocode", CommonDao.getInstance().getLat() + "," + CommonDao.getInstance().getLog()));
        }

        ResponseResult result = dbMgr.select(HttpClientManager.parseUrl(WEB_SERVICE_URL, paras));
        if (result == null || result.getTime() < System.currentTimeMillis() - 900000 || refreshFlag) {
            ResponseResult oldResult = result;
            try {
                result = HttpClientManager.get(WEB_SERVICE_URL, paras);
                // The old row is deleted before inserting, so one copy per URL is kept.
                dbMgr.delete(result.getUrl());
                dbMgr.insert(result.getUrl(), result.getResponse());
            } catch (InternetException e) {
                e.printStackTrace();
                result = oldResult;
            }
        }

        JSONObject json = new JSONObject(result.getResponse());
        JSONArray array = json.getJSONArray("location");
        // An empty result is removed from the cache, so the next call asks the server again.
        if (array.length() == 0) {
            dbMgr.delete(result.getUrl());
        }

        List<DeviceLocationInfo> resultList = new ArrayList<DeviceLocationInfo>();

        DataCache.clearCacheFriendly(new Integer[]{9});

        for (int i = 0; i < array.length(); i++) {
            // Unlike parseEvent, entries are not merged with eventCache and need no e-mail.
            DeviceLocationInfo info = ReflectUtils.generateModel(DeviceLocationInfo.class, array.getJSONObject(i));
            info.indexInList = i;
            DataCache.insertEvent(info, 9);
            info.parseLastestItem();
            info.parseInfoList();

            if (info.getDeviceName() == null || info.getDeviceName().length() == 0) {
                info.setDeviceName("Untitle");
            }

            info.setSpell(CodeUtils.getPingYin(info.getDeviceName()));
            checkUpdate(info);

            resultList.add(info);
        }

        DiscoverResult discoverResult = new DiscoverResult();
        discoverResult.setEventList(resultList);
        if (json.has("channeltitle")) {
            discoverResult.setChannelTitle(json.getString("channeltitle"));
        }

        discoverResult.setResponseResult(result);
        return discoverResult;
    }

    /**
     * Expands virtual entries of a menu list and hides some of them. Rank 17 without a description
     * becomes every event of its UI type, or only those whose rank matches originalID when
     * originalID is non-zero. Rank 18 stays only when domain events exist, and ranks 14 and 15
     * stay for premium users or when like or quiz events exist. Other virtual entries stay when
     * they have a description and otherwise expand to their UI type. The list is refilled in place
     * from a HashSet, so duplicates drop out and order is lost; a null list is returned as is.
     */
    public List<DeviceLocationInfo> checkEventList(List<DeviceLocationInfo> eventList) {
        Set<DeviceLocationInfo> eventSet = new HashSet<DeviceLocationInfo>();
        if (eventList != null) {
            Iterator<DeviceLocationInfo> it = eventList.iterator();

            while (it.hasNext()) {
                DeviceLocationInfo event = it.next();
                if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()) {
                    if (event.getRank() == 17 && (event.getDescription() == null || event.getDescription().length() == 0)) {
                        if (event.getOriginalID() == 0) {
                            eventSet.addAll(DataCache.getEventByUI(Portlat.convertVirtualType(17)));
                        } else {
                            eventSet.addAll(DataCache.getEventByRank(Portlat.convertVirtualType(17), event.getOriginalID()));
                        }
                    } else if (event.getRank() == 18 && DataCache.domainEventCount > 0) {
                        eventSet.add(event);
                    } else if (event.getRank() == 14) {
                        if (!CommonDao.getInstance().isPremium() && DataCache.likeEventCount <= 0) {
                            continue;
                        }

                        eventSet.add(event);
                    } else if (event.getRank() == 15) {
                        if (!CommonDao.getInstance().isPremium() && DataCache.quizEventCount <= 0) {
                            continue;
                        }

                        eventSet.add(event);
                    } else if (event.getDescription() != null && event.getDescription().length() != 0) {
                        eventSet.add(event);

                    } else {
                        eventSet.addAll(DataCache.getEventByUI(Portlat.convertVirtualType(event.getRank())));
                    }
                } else {
                    eventSet.add(event);
                }
            }

            eventList.clear();
            eventList.addAll(eventSet);
        }

        return eventList;
    }

    /**
     * Runs the deferred database writes on a background task whenever getAllEventList posts a
     * message. isBussing drops messages that arrive while a task runs, and onPostExecute clears it
     * on the main thread once the task ends.
     */
    private class ExHandler extends Handler {

        private boolean isBussing;

        private ExHandler() {
            isBussing = false;
        }

        @Override
        public void handleMessage(Message msg) {
            if (isBussing) {
                return;
            }

            isBussing = true;

            new AsyncTask<Object, Object, Object>() {
                @Override
                protected Object doInBackground(Object... objects) {
                    // Each list queue is swapped for a fresh list before it is drained, so events
                    // queued by a parse during the task go into the new list.
                    List<Integer> eventIds = saveUpdateEventIds;
                    saveUpdateEventIds = new ArrayList<Integer>();
                    for (Integer eventId : eventIds) {
                        DeviceLocationInfo e = DataCache.eventCache.get(eventId);
                        // Only events still in eventCache get their -1 update row written.
                        if (e != null) {
                            dbMgr.saveUpdate(eventId, -1l, -1l, -1l, -1l, -1l);
                        }
                    }

                    eventIds.clear();

                    if (!userCache.isEmpty()) {
                        for (String key : userCache.keySet()) {
                            // The owner's own account is not stored in the user table.
                            if (!CommonDao.getInstance().isOwner(null, key)) {
                                String value = userCache.get(key);
                                DatabaseManager.getInstance(context).saveUser(key, value);
                            }
                        }

                        userCache.clear();
                    }

                    List<DeviceLocationInfo> events = saveCacheItemIds;
                    saveCacheItemIds = new ArrayList<DeviceLocationInfo>();

                    for (DeviceLocationInfo event : events) {
                        // The URL for an event's first 100 photos identifies its cache row. A
                        // changed photo total updates the row and marks it STATUS_NO, and a
                        // missing row is created with the event's first UI flag.
                        String url = PhotoDao.getInstance().getPhotoListUrl(event.getID().toString(), 0, 100, null);
                        List<CacheItem> items = dbMgr.queryCacheItem(null, null, url, null, null);
                        if (items != null && items.size() > 0) {
                            CacheItem old = items.get(0);
                            if (!event.getTotalPhoto().equals(old.getPhotoCount())) {
                                dbMgr.updateCacheItemPhotoCount(old.getId(), event.getTotalPhoto());
                                dbMgr.updateCacheItemStatus(old.getId(), CacheItem.STATUS_NO);
                            }
                        } else {
                            CacheItem item = new CacheItem(CacheItem.TYPE_PHOTO_LIST_URL, url, null, event.getUiFlags().get(0));
                            item.setPhotoCount(event.getTotalPhoto());
                            dbMgr.insertCacheItem(item);
                        }
                    }

                    events.clear();

                    return null;
                }

                @Override
                protected void onPostExecute(Object object) {
                    isBussing = false;
                }
            }.execute();
        }

    }

    /**
     * Prints the part of a sample action string after its first hyphen, the same cut
     * getAllEventList uses for the sync time.
     */
    public static void main(String[] args) {
        String s = "getAllItemList-2012-11-28 19:27:26";
        System.out.println(s.substring(s.indexOf("-") + 1));
    }

    /**
     * Key names for per-feature sync times.
     */
    public static final String SYNC_FIELD_PHOTO = "photoSyncTime";

    public static final String SYNC_FIELD_MAP = "mapSyncTime";

    public static final String SYNC_FIELD_CHAT = "chatSyncTime";

    public static final String SYNC_FIELD_LIKE = "likeSyncTime";

    public static final String SYNC_FIELD_QUIZ = "quizSyncTime";

    /**
     * Keys of the map from getUpdate that checkUpdate compares against the event's latest times.
     */
    public static final String UPDATE_FIELD_PHOTO = "photoUpdateTime";

    public static final String UPDATE_FIELD_MAP = "mapUpdateTime";

    public static final String UPDATE_FIELD_CHAT = "chatUpdateTime";

    public static final String UPDATE_FIELD_LIKE = "likeUpdateTime";

    public static final String UPDATE_FIELD_QUIZ = "quizUpdateTime";

}
