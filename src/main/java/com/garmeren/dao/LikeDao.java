/*
 * Loads the likes of an event from a remote web service, keeps a local cached copy, and also sends
 * add, forward and delete requests for likes. getLikeList builds the request, takes a cache key
 * from it, and then either calls the service or reads the cache. On an incremental sync,
 * parseAllJson merges the partial entries with the cached copy, and getLikeList falls back to a
 * full fetch when that merge fails. The parsed entries become Like models, named accounts are
 * stored as users, and locally stored auto items are added at the end. One shared instance holds
 * the DatabaseManager that stores cached responses, sync times and users.
 */
package com.garmeren.dao;

import android.content.Context;

import com.garmeren.model.AutoResponse;
import com.garmeren.model.Entity;
import com.garmeren.model.Like;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.InternetException;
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

public class LikeDao {
    /**
     * Created lazily by whichever getInstance runs first, so the DatabaseManager bound then is
     * kept; later calls with a different Context do not rebind it.
     */
    private static LikeDao dao;
    private DatabaseManager dbMgr;

    public static LikeDao getInstance() {
        if (dao == null) {
            dao = new LikeDao();
            dao.dbMgr = DatabaseManager.getInstance();
        }
        return dao;
    }

    /**
     * The context is used only when no instance exists yet; otherwise the existing instance is
     * returned unchanged.
     */
    public static LikeDao getInstance(Context context) {
        if (dao == null) {
            dao = new LikeDao();
            dao.dbMgr = DatabaseManager.getInstance(context);
        }
        return dao;
    }

    private LikeDao() {
    }

    /**
     * When remoteFlag is true, the service is called and the cache is used if the network fails;
     * when false, only the cache is read, and null is returned if nothing is cached. Any other
     * failure also returns null rather than a partial list.
     */
    public List<Like> getLikeList(Boolean remoteFlag, Integer id, String index, String maxcount) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "getLikeList"));
        paras.add(new BasicNameValuePair("id", id.toString()));
        paras.add(new BasicNameValuePair("index", index));
        paras.add(new BasicNameValuePair("maxcount", maxcount));
        // The cache key is taken before lastdatetime is appended, so every sync for the same id,
        // index and maxcount reads and overwrites one cache entry whatever the sync time.
        String urlId = HttpClientManager.parseUrlId("http://www.service-host.example/prg/webservice", paras);
        String syncTime = dbMgr.getEventSyncTime(id,
                "likeSyncTime");
        BasicNameValuePair timePair = new BasicNameValuePair("lastdatetime", syncTime);
        paras.add(timePair);
        List<Like> resultList = new ArrayList<Like>();
        ResponseResult result = new ResponseResult();
        JSONObject json;
        try {
            if (remoteFlag) {
                try {
                    result = HttpClientManager.get("http://www.service-host.example/prg/webservice", paras);
                    json = new JSONObject(result.getResponse());
                    // A stored sync time means the reply is incremental: entries without full data
                    // must be filled from the cached response.
                    if (syncTime != null) {
                        try {
                            String resultJson = parseAllJson(id, dbMgr.select(urlId).getResponse(), result.getResponse());
                            // Null means the JSON could not be parsed; the sync time has already
                            // been cleared, and an empty list is returned without auto items.
                            if (resultJson == null) {
                                return resultList;
                            } else {
                                result.setResponse(resultJson);
                                json = new JSONObject(result.getResponse());
                            }
                        } catch (DataSyncException e) {
                            paras.remove(timePair);
                            result = HttpClientManager.get("http://www.service-host.example/prg/webservice", paras);
                            json = new JSONObject(result.getResponse());
                        }
                    }
                    // The next sync time is the text after the first "-" of action, e.g. "a-b"
                    // gives "b"; with no "-", indexOf is -1 and the whole string is kept.
                    String act = json.getString("action");
                    act = act.substring(act.indexOf("-") + 1);
                    dbMgr.saveEventSyncTime(id, "likeSyncTime", act);
                    // The merged or full response replaces the cache, so the next incremental
                    // merge works from this complete list.
                    dbMgr.insert(urlId, result.getResponse());
                    // Needs the event to be in DataCache.eventCache; if it is missing, the failure
                    // reaches the outer catch and the method returns null.
                    dbMgr.saveUpdate(id, "likeUpdateTime", DataCache.eventCache.get(id).getLatestLikeTime());
                } catch (InternetException e) {
                    if (result == null) result = new ResponseResult();
                    // Offline fallback to the last cached response; failures here, such as nothing
                    // being cached, also end in the outer catch.
                    result.setResponse(dbMgr.select(urlId).getResponse());
                    json = new JSONObject(result.getResponse());
                }
            } else {
                result = dbMgr.select(urlId);
                if (result.getResponse() == null) return null;
                json = new JSONObject(result.getResponse());
            }
            // With no "follow" array, only the locally stored auto items are returned.
            if (json.has("follow")) {
                JSONArray array = json.getJSONArray("follow");
                // Keyed by account id, so repeated accounts are saved once, with the last name
                // seen; users are saved after the loop.
                Map<String, String> userMap = new HashMap<String, String>();
                for (int i = 0; i < array.length(); i++) {
                    Like info = ReflectUtils.generateModel(Like.class, array.getJSONObject(i));
                    if (info.getAudioUrl() != null) {
                        info.setDuration(CodeUtils.parseDuration(info.getAudioUrl()));
                    }
                    info.parseUrl();
                    resultList.add(info);
                    // The owner's own account is skipped, and an account is stored only when at
                    // least one name part is present.
                    if (!CommonDao.getInstance().isOwner(null, info.getAccountID()) &&
                            (info.getM_FirstName() != null || info.getM_LastName() != null)) {
                        userMap.put(info.getAccountID(), CodeUtils.getUserName(info.getM_FirstName(), info.getM_LastName()));
                    }
                }
                for (String key : userMap.keySet()) {
                    String value = userMap.get(key);
                    dbMgr.saveUser(key, value);
                }
            }
            // Auto items always come after the server entries, in cache-only mode as well.
            resultList.addAll(getAutoList(id));
        } catch (Exception e) {
            resultList = null;
        }
        return resultList;
    }

    /**
     * Reads the stored auto items of kind 3 for the event and turns each one into a Like; an item
     * that fails to parse is skipped and the rest are kept.
     */
    public List<Like> getAutoList(Integer eventId) {
        List<Like> likes = new ArrayList<Like>();
        List<AutoResponse> autoItems = dbMgr.queryAutoItems(eventId, 3);
        for (AutoResponse item : autoItems) {
            try {
                JSONObject jsonObject = new JSONObject(item.json);
                Like like = ReflectUtils.generateModel(Like.class, jsonObject);
                like.parseUrl();
                likes.add(like);
            } catch (Exception jsone) {
                jsone.printStackTrace();
            }
        }
        return likes;
    }

    /**
     * Maps the cached entries by ID, then walks the new "follow" array in order, keeping entries
     * that carry FollowingID and replacing the others with the cached entry of the same ID.
     * Example: cached IDs 5 and 7, new [{ID:7}, {ID:9, FollowingID}] gives [cached 7, new 9];
     * cached 5 is dropped. Both failure paths clear the sync time so the next call does a full
     * fetch.
     */
    public String parseAllJson(Integer eventId, String oldString, String newString) throws DataSyncException {
        try {
            Map<Integer, JSONObject> oldMap = new HashMap<Integer, JSONObject>();
            if (oldString != null) {
                JSONObject oldObject = new JSONObject(oldString);
                if (oldObject.has("follow")) {
                    JSONArray oldArray = oldObject.getJSONArray("follow");
                    for (int i = 0; i < oldArray.length(); i++) {
                        // If an ID appears more than once, the later cached entry wins.
                        oldMap.put(oldArray.getJSONObject(i).getInt("ID"), oldArray.getJSONObject(i));
                    }
                }
            }
            JSONObject newObject = new JSONObject(newString);
            JSONObject resultObject = new JSONObject();
            JSONArray resultArray = new JSONArray();
            if (newObject.has("follow")) {
                JSONArray newArray = newObject.getJSONArray("follow");
                for (int i = 0; i < newArray.length(); i++) {
                    JSONObject newObj = newArray.getJSONObject(i);
                    Integer objId = newObj.getInt("ID");
                    // Entries without full data are taken from the cached response
                    if (newObj.has("FollowingID")) {
                        resultArray.put(newObj);
                    } else if (oldMap.containsKey(objId)) {
                        JSONObject oldO = oldMap.get(objId);
                        resultArray.put(oldO);
                    } else {
                        // Neither full data nor a cached copy exists for this ID, so the merge
                        // cannot be completed.
                        throw new DataSyncException();
                    }
                }
                // If the new response has no "follow", the result holds only action and all cached
                // entries are dropped.
                resultObject.put("follow", resultArray);
            }
            // action is copied so the caller can still read the next sync time from the merged
            // result.
            resultObject.put("action", newObject.getString("action"));
            return resultObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            dbMgr.saveEventSyncTime(eventId, "likeSyncTime", null);
            return null;
        } catch (DataSyncException dse) {
            dbMgr.saveEventSyncTime(eventId, "likeSyncTime", null);
            throw dse;
        }
    }

    /**
     * Sends every field as a request parameter and returns the service's "ret" value; a network
     * error, bad JSON or a missing "ret" all give false.
     */
    public Boolean addLike(String id, String lid, String title, String type,
                           String url, String content, String points,
                           String audiourl, String fromId) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "addLike"));
        paras.add(new BasicNameValuePair("id", id));
        paras.add(new BasicNameValuePair("lid", lid));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("type", type));
        paras.add(new BasicNameValuePair("url", url));
        paras.add(new BasicNameValuePair("content", content));
        paras.add(new BasicNameValuePair("points", points));
        paras.add(new BasicNameValuePair("audiourl", audiourl));
        paras.add(new BasicNameValuePair("fromid", fromId));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service-host.example/prg/webservice",
                    paras);
            JSONObject json = new JSONObject(result.getResponse());
            return json.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The link argument is sent as the "linkto" parameter; the result is the service's "ret"
     * value, or false on any failure.
     */
    public Boolean forwardLike(String id, String lid, String timer,
                               String selection, String link) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "forwardLike"));
        paras.add(new BasicNameValuePair("id", id));
        paras.add(new BasicNameValuePair("lid", lid));
        paras.add(new BasicNameValuePair("timer", timer));
        paras.add(new BasicNameValuePair("selection", selection));
        paras.add(new BasicNameValuePair("linkto", link));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service-host.example/prg/webservice",
                    paras);
            JSONObject json = new JSONObject(result.getResponse());
            return json.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Deletes by like id alone, giving "ret", or false on any failure.
     */
    public Boolean deleteLike(String lid) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "deleteLike"));
        paras.add(new BasicNameValuePair("lid", lid));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service-host.example/prg/webservice",
                    paras);
            JSONObject json = new JSONObject(result.getResponse());
            return json.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * The array is read from the key named by what when it is now, follow, event_list or browser,
     * and from "event" for any other value. Any failure, including a null what or a missing key,
     * returns an empty list.
     */
    public List<Entity> getJustForYouList(String what) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "getJustForYouList"));
        paras.add(new BasicNameValuePair("what", what));
        ResponseResult result = new ResponseResult();
        List<Entity> entityList = new ArrayList<Entity>();
        try {
            result = HttpClientManager.get("http://www.service-host.example/prg/webservice", paras);
            JSONObject json = new JSONObject(result.getResponse());
            JSONArray array;
            String fieldName = "event";
            if (what.equals("now") || what.equals("follow")
                    || what.equals("event_list") || what.equals("browser")) {
                fieldName = what;
            }
            array = json.getJSONArray(fieldName);
            entityList = parseJFY(array);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return entityList;
    }

    /**
     * Converts each array element to an Entity; elements that fail are skipped, so the list can be
     * shorter than the array.
     */
    public List<Entity> parseJFY(JSONArray array) {
        List<Entity> entities = new ArrayList<Entity>();
        for (int i = 0; i < array.length(); i++) {
            try {
                Entity entity = ReflectUtils.generateModel(Entity.class, array.getJSONObject(i));
                entities.add(entity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return entities;
    }
}
