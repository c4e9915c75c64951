/*
 * Wraps a remote chat web service for one event, combining three sources into chat lists:
 * operations still queued in the local database, the server's chat list (fetched incrementally and
 * merged with a cached copy), and stored auto-responses. getAllChat joins these through
 * getTempChatsByEventId, getChatList and getAutoList, while getChatList relies on parseAllJson to
 * merge a partial server reply into the cached full reply. A per-event "chatSyncTime" value in the
 * database drives incremental fetching and is cleared to null whenever parsing or merging fails,
 * so the next fetch asks for the full list. The add, update, delete and forward methods each send
 * one request and read the "ret" flag of the JSON reply.
 */
package com.garmeren.dao;

import android.content.Context;

import com.garmeren.model.AutoResponse;
import com.garmeren.model.Chat;
import com.garmeren.model.Operation;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.utils.OperationResult;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;
import com.garmeren.utils.imageload.DataSyncException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Single shared instance; all state lives in the DatabaseManager it holds.
 */
public class ChatDao {
	private static ChatDao dao = null;
	private DatabaseManager dbMgr;

	private ChatDao() {

	}

	/**
	 * The first getInstance call creates the instance and picks which DatabaseManager factory is
	 * used; later calls, with or without a Context, return that same instance unchanged.
	 */
	public static ChatDao getInstance() {
		if (dao == null) {
			dao = new ChatDao();
			dao.dbMgr = DatabaseManager.getInstance();
		}
		return dao;
	}

	/**
	 * Same as getInstance(), but a Context is only passed to DatabaseManager when no instance
	 * exists yet; once created, ctx is ignored.
	 */
	public static ChatDao getInstance(Context ctx) {
		if (dao == null) {
			dao = new ChatDao();
			dao.dbMgr = DatabaseManager.getInstance(ctx);
		}
		return dao;
	}

	/**
	 * Turns locally queued text and voice operations for the event into Chat objects, so messages
	 * not yet confirmed by the server can be shown. Text entries come first, then voice entries,
	 * each in the order the database query returns them. Author fields are filled from the current
	 * account in CommonDao.
	 */
	public List<Chat> getTempChatsByEventId(Integer eventId) {
		List<Chat> list = new ArrayList<Chat>();
		List<Operation> list2 = dbMgr.queryTempByEvent(eventId,
				Operation.ACTION_ADD_TEXT);
		for (Operation operation : list2) {
			Chat chat = new Chat();
			chat.setCreateDate(DateUtils.parseDateString(operation.getTime(),
					"yyyy-MM-dd HH:mm:ss"));
			chat.setTakenTime(operation.getTime());
			chat.setID(operation.getId());
			chat.setAccountID(CommonDao.getInstance().getAccountId());
			chat.setM_FirstName(CommonDao.getInstance().getFirstName());
			chat.setM_LastName(CommonDao.getInstance().getLastName());
			chat.setModifyDate(DateUtils.parseDateString(operation.getTime(),
					null));

			// Applied only when the operation has a positive item id, which is copied into points;
			// a null or zero item id leaves these fields unset.
			if (operation.getItemId() != null && operation.getItemId() > 0) {
				chat.setOriginalID(-3);
				chat.setFromID(-2);
				chat.setPoints(operation.getItemId());
			}
			// The chat is added only if its stored JSON parses and holds numeric "id" and "type";
			// a bad or missing value throws, and that operation is skipped with no entry in the
			// list.
			try {
				JSONObject json = new JSONObject(operation.getParas());
				chat.setFollowingID(new Integer(CodeUtils.getFromJson(json,
						"id")));
				chat.setType(new Byte(CodeUtils.getFromJson(json, "type")));
				chat.setMessage(CodeUtils.getFromJson(json, "message"));
				chat.setTitle(CodeUtils.getFromJson(json, "title"));
				list.add(chat);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Voice operations carry no JSON parameters, so their fields come straight from the
		// Operation row and the chat type is fixed to 3.
		list2 = dbMgr
				.queryTempByEvent(eventId, Operation.ACTION_ADD_VOICE);
		for (Operation operation : list2) {
			try {
				Chat chat = new Chat();
				chat.setID(operation.getId());
				chat.setAccountID(CommonDao.getInstance().getAccountId());
				chat.setFollowingID(operation.getEventId());
				chat.setType(new Byte("3"));
				// The label falls back to this fixed text when the address is null or empty, and
				// the duration is appended in seconds: an empty address and duration 12 give
				// "Voice Message (12sec)".
				String voiceMsg = "Voice Message ";
				if (operation.getAddress() != null
						&& operation.getAddress().length() > 0) {
					voiceMsg = operation.getAddress();
				}
				chat.setMessage(voiceMsg + "(" + operation.getDuration()
						+ "sec)");
				chat.setAudioUrl(operation.getLocalPath());
				chat.setDuration(CodeUtils.parseDuration(operation
						.getLocalPath()));

				chat.setSubType(0);
				chat.setM_FirstName(CommonDao.getInstance().getFirstName());
				chat.setM_LastName(CommonDao.getInstance().getLastName());
				chat.setCreateDate(DateUtils.parseDateString(
						operation.getTime(), "yyyy-MM-dd HH:mm:ss"));
				chat.setTakenTime(operation.getTime());
				chat.setModifyDate(DateUtils.parseDateString(operation.getTime(), null));
				if (operation.getItemId() != null && operation.getItemId() > 0) {
					chat.setOriginalID(-3);
					chat.setFromID(-2);
					chat.setPoints(operation.getItemId());
				}
				list.add(chat);
			} catch (Exception e) {

				e.printStackTrace();
			}
		}
		return list;
	}

	/**
	 * Order of the result is local pending chats, then up to 100 server or cached chats, then
	 * auto-responses. refresh is passed to getChatList as its incremental flag, so false reads
	 * only the cache.
	 */
	public List<Chat> getAllChat(Boolean refresh, Integer id, String type) {
		List<Chat> all = new ArrayList<Chat>();
		all.addAll(getTempChatsByEventId(id));
		all.addAll(getChatList(refresh, id, type, 100));
		all.addAll(getAutoList(id));
		return all;

	}

	/**
	 * Rebuilds Chat objects from stored auto-response JSON for the event, passing 1, the same
	 * value addChat stores for entries from the reply's "chat" array. An entry whose JSON fails to
	 * parse or map is skipped.
	 */
	public List<Chat> getAutoList(Integer eventId) {
		List<Chat> autoList = new ArrayList<Chat>();
		List<AutoResponse> list = dbMgr.queryAutoItems(eventId, 1);
		for (AutoResponse ar : list) {
			try {
				JSONObject obj = new JSONObject(ar.json);
				Chat response = ReflectUtils
						.generateModel(Chat.class, obj);
				response.parseUrl();
				autoList.add(response);
			} catch (Exception jsone) {
				jsone.printStackTrace();
			}
		}
		return autoList;
	}

	/**
	 * Returns the event's chats either from a network fetch merged with the cache (IsIncremental
	 * true) or from the cached reply only (false). Any failure clears chatSyncTime so the next
	 * incremental call fetches everything. Usernames of chat authors other than the owner are
	 * saved to the database as a side effect.
	 */
	public List<Chat> getChatList(Boolean IsIncremental, Integer ID,
			String UserID, Integer MaxCount) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "getChatList"));
		pairs.add(new BasicNameValuePair("id", ID.toString()));
		pairs.add(new BasicNameValuePair("type", UserID));
		pairs.add(new BasicNameValuePair("maxcount", MaxCount.toString()));
		List<Chat> result = new ArrayList<Chat>();
		ResponseResult netRet = new ResponseResult();
		JSONObject json = null;
		// The cache key url is built before "lastdatetime" is appended, so it stays the same
		// across incremental calls whatever the sync time is.
		String url = HttpClientManager.parseUrlId(
				"http://www.chat-service.example/prg/webservice", pairs);
		// A null value here means no earlier successful sync, and the request then asks the server
		// for the full list.
		String lastTime = dbMgr.getEventSyncTime(ID, "chatSyncTime");
		BasicNameValuePair lastPair = new BasicNameValuePair("lastdatetime",
				lastTime);
		pairs.add(lastPair);
		if (IsIncremental) {
			try {
				netRet = HttpClientManager.get("http://www.chat-service.example/prg/webservice",
						pairs);
				json = new JSONObject(netRet.getResponse());
				// With a sync point the server reply is partial, so it is merged with the cached
				// full reply; a null merge result (malformed JSON) makes this return an empty list
				// without touching the cache.
				if (lastTime != null) {// has last sync point
					try {
						ResponseResult currentRet = dbMgr.select(url);
						String newResponse = parseAllJson(ID,
								currentRet.getResponse(), netRet.getResponse());
						if (newResponse != null) {
							netRet.setResponse(newResponse);
							json = new JSONObject(netRet.getResponse());
						} else {
							return result;
						}
					} catch (DataSyncException dse) {
						// The merge found a reference to a chat missing from the cache, so the
						// request is repeated without "lastdatetime" to get the full list instead.
						pairs.remove(lastPair);
						netRet = HttpClientManager.get(
								"http://www.chat-service.example/prg/webservice", pairs);
						json = new JSONObject(netRet.getResponse());
					}
				}
				try {
					String s = json.getString("action");
					// The new sync time is the text after the first '-' in the reply's "action"
					// value: "abc-xyz" gives "xyz", and with no '-' indexOf returns -1 so
					// substring(0) keeps the whole string.
					int z = s.indexOf("-");
					s = s.substring(z + 1);
					dbMgr.saveEventSyncTime(ID, "chatSyncTime", s);
					// The merged or full reply replaces the cached one under the sync-independent
					// key, so the next incremental merge starts from it.
					dbMgr.insert(url, netRet.getResponse());
					dbMgr.saveUpdate(ID, "chatUpdateTime",
							DataCache.eventCache.get(ID).getLatestChatTime());
				} catch (Exception jsone1) {
					throw jsone1;
				}
			} catch (Exception e) {
				e.printStackTrace();
				// On any network, parse or save failure the sync point is cleared and the last
				// cached reply is used instead, so the user still sees the earlier list.
				dbMgr.saveEventSyncTime(ID, "chatSyncTime", null);
				if (netRet == null) {
					netRet = new ResponseResult();
				}
				netRet.setUrl(HttpClientManager.parseUrl(
						"http://www.chat-service.example/prg/webservice", pairs));
				netRet.setResponse(dbMgr.select(url).getResponse());
				try {
					json = new JSONObject(netRet.getResponse());
				} catch (Exception jsone) {
					jsone.printStackTrace();
				}
			}
		} else {
			// Non-incremental mode never contacts the server; json stays null when nothing is
			// cached, which yields an empty list.
			try {
				netRet.setUrl(HttpClientManager.parseUrl("http://www.chat-service.example/prg/webservice", pairs));
				netRet.setResponse(dbMgr.select(url).getResponse());
				if (netRet.getResponse() != null) {
					json = new JSONObject(netRet.getResponse());
				}
			} catch (Exception je) {
				je.printStackTrace();
				dbMgr.saveEventSyncTime(ID, "chatSyncTime", null);
			}

		}
		try {
			// Every "follow" item is mapped to a Chat by reflection, has its audio duration parsed
			// when an audio URL is set, and is added to the result before the owner check, so the
			// owner's own chats are still returned.
			if (json != null && json.has("follow")) {
				JSONArray datas = json.getJSONArray("follow");
				Map<String, String> userMap = new HashMap<String, String>();
				for (int i = 0; i < datas.length(); i++) {
					Chat response = ReflectUtils.generateModel(
							Chat.class, datas.getJSONObject(i));
					if (response.getAudioUrl() != null) {
						response.setDuration(CodeUtils.parseDuration(response.getAudioUrl()));
					}
					response.parseUrl();
					result.add(response);
					if (CommonDao.getInstance().isOwner(null,
							response.getAccountID())) {
						continue;
					}
					// Only chats with at least one name part feed the map; keying by account ID
					// keeps one entry per author, the last chat seen winning.
					if (response.getM_FirstName() != null
							|| response.getM_LastName() != null) {
						String userName = CodeUtils.getUserName(
								response.getM_FirstName(),
								response.getM_LastName());
						userMap.put(response.getAccountID(), userName);
					}

				}
				// Names are saved after the loop so each author is written once instead of once
				// per message.
				Iterator<String> it = userMap.keySet().iterator();
				while (it.hasNext()) {
					String key = it.next();
					String userName = userMap.get(key);
					dbMgr.saveUser(key, userName);
				}
			}
		} catch (Exception e) {
			dbMgr.saveEventSyncTime(ID, "chatSyncTime", null);
			e.printStackTrace();
		}

		return result;
	}
	/**
	 * Merges a partial server reply into the cached full reply and returns the merged JSON text
	 * with the reply's "action". Returned items holding "FollowingID" are taken as new, while
	 * items without it are replaced by the cached object with the same "ID". The order follows the
	 * returned array and cached items it does not list are dropped: cache IDs 5 and 6 with a reply
	 * of [{ID:7, FollowingID:...}, {ID:5}] give [reply item 7, cached item 5].
	 */
	public String parseAllJson(Integer eventId,String curResult, String returnResult)
			throws DataSyncException {
		String s = null;
		try {
			Map<Integer, JSONObject> currentMap = new HashMap<Integer, JSONObject>();
			JSONObject currentJson = new JSONObject(curResult);
			JSONObject returnJson = new JSONObject(returnResult);
			// A cache with no "follow" array leaves the map empty, so any returned item lacking
			// "FollowingID" will throw below.
			if(currentJson.has("follow")){
				JSONArray currentArray = currentJson.getJSONArray("follow");
				for (int i = 0; i < currentArray.length(); i++) {
					currentMap.put(currentArray.getJSONObject(i).getInt("ID"),
							currentArray.getJSONObject(i));
				}
			}
			JSONObject finalJson = new JSONObject();
			JSONArray finalArray = new JSONArray();
			if(returnJson.has("follow")){
				JSONArray returnArray = returnJson.getJSONArray("follow");
				for (int i = 0; i < returnArray.length(); i++) {
					JSONObject returnObj = returnArray.getJSONObject(i);
					Integer orginId = returnObj.getInt("ID");
					if (returnObj.has("FollowingID")) {
						finalArray.put(returnObj);
					} else {
						if (currentMap.containsKey(orginId)) {
							JSONObject currentObj = currentMap.get(orginId);
							finalArray.put(currentObj);
						} else {
							// A referenced ID absent from the cache means the cache cannot be
							// trusted; the exception clears the sync time and is rethrown so
							// getChatList repeats the request without a sync point.
							throw new DataSyncException();
						}
					}
				}
				finalJson.put("follow", finalArray);
			}
			finalJson.put("action",
					returnJson.getString("action"));
			s = finalJson.toString();
		} catch (JSONException e) {
			e.printStackTrace();
			dbMgr.saveEventSyncTime(eventId, "chatSyncTime", null);
		} catch (DataSyncException dse) {
			dbMgr.saveEventSyncTime(eventId, "chatSyncTime", null);
			throw dse;
		}

		return s;
	}

	/**
	 * Posts a new text chat and returns ret, error and, on success, the new chat's id under "id"
	 * in params. Auto-responses in the reply are stored per event with the sent message, the raw
	 * item JSON, a category code and the current time.
	 */
	public OperationResult addChat(String ID, String Message, String Type,
			String TakenTime, String GeoCode, String Address, String to,
			String timer, String title) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "addChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("message", Message));
		pairs.add(new BasicNameValuePair("type", Type));
		pairs.add(new BasicNameValuePair("takentime", TakenTime));
		pairs.add(new BasicNameValuePair("geocode", GeoCode));
		pairs.add(new BasicNameValuePair("address", Address));
		pairs.add(new BasicNameValuePair("title", title));
		// "to" is sent only when non-empty; every other parameter is always added, null or not.
		if (to != null && to.length() > 0) {
			pairs.add(new BasicNameValuePair("to", to));
		}
		pairs.add(new BasicNameValuePair("timer", timer));
		OperationResult obj = new OperationResult();
		try {
			ResponseResult netRet = HttpClientManager.get(
					"http://www.chat-service.example/prg/webservice", pairs);
			JSONObject json = new JSONObject(netRet.getResponse());
			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			// Once ret and error are set, a JSON failure below is caught inside, so the server's
			// answer is still returned, just without the id or some auto-responses.
			obj.setParams(new HashMap<String, String>());
			try {
				if (obj.getRet()) {
					JSONObject cust = json.getJSONObject("item");
					if (cust != null && cust.has("ID")) {
						obj.getParams().put("id", "" + cust.getInt("ID"));
					}
					Integer currentEventId = Integer.parseInt(ID);
					// Each array under "auto" is stored under its own category code: photo 0, chat
					// 1, map 2, like 3, quiz 4. An item lacking "ID" throws and ends processing of
					// the rest.
					if (json.has("auto")) {
						JSONObject auto = json.getJSONObject("auto");
						if (auto.has("photo")) {
							JSONArray photo = auto.getJSONArray("photo");
							if (photo.length() > 0) {
								for (int i = 0; i < photo.length(); i++) {
									JSONObject imgObj = photo.getJSONObject(i);
									Integer imgId = imgObj.getInt("ID");
									AutoResponse ar = new AutoResponse(
											currentEventId, imgId, Message,
											imgObj.toString(), 0,
											System.currentTimeMillis());
									dbMgr.saveOrUpdateAutoItem(ar);
								}
							}
						}
						if (auto.has("chat")) {
							JSONArray photo = auto.getJSONArray("chat");
							if (photo.length() > 0) {
								for (int i = 0; i < photo.length(); i++) {
									JSONObject imgObj = photo.getJSONObject(i);
									Integer imgId = imgObj.getInt("ID");
									AutoResponse ar = new AutoResponse(
											currentEventId, imgId, Message,
											imgObj.toString(), 1,
											System.currentTimeMillis());
									dbMgr.saveOrUpdateAutoItem(ar);
								}
							}
						}
						if (auto.has("map")) {
							JSONArray photo = auto.getJSONArray("map");
							if (photo.length() > 0) {
								for (int i = 0; i < photo.length(); i++) {
									JSONObject imgObj = photo.getJSONObject(i);
									Integer imgId = imgObj.getInt("ID");
									AutoResponse ar = new AutoResponse(
											currentEventId, imgId, Message,
											imgObj.toString(), 2,
											System.currentTimeMillis());
									dbMgr.saveOrUpdateAutoItem(ar);
								}
							}
						}
						if (auto.has("like")) {
							JSONArray photo = auto.getJSONArray("like");
							if (photo.length() > 0) {
								for (int i = 0; i < photo.length(); i++) {
									JSONObject imgObj = photo.getJSONObject(i);
									Integer imgId = imgObj.getInt("ID");
									AutoResponse ar = new AutoResponse(
											currentEventId, imgId, Message,
											imgObj.toString(), 3,
											System.currentTimeMillis());
									dbMgr.saveOrUpdateAutoItem(ar);
								}
							}
						}
						if (auto.has("quiz")) {
							JSONArray photo = auto.getJSONArray("quiz");
							if (photo.length() > 0) {
								for (int i = 0; i < photo.length(); i++) {
									JSONObject imgObj = photo.getJSONObject(i);
									Integer imgId = imgObj.getInt("ID");
									AutoResponse ar = new AutoResponse(
											currentEventId, imgId, Message,
											imgObj.toString(), 4,
											System.currentTimeMillis());
									dbMgr.saveOrUpdateAutoItem(ar);
								}
							}
						}
					}
				}
			} catch (JSONException jsone) {
				jsone.printStackTrace();
			}
		} catch (Exception e) {
			e.printStackTrace();
			dbMgr.updateAutoItemTime(Integer.parseInt(ID), Message);
			obj.setRet(false);
		}

		return obj;
	}

	/**
	 * Sends a voice chat with the audio URL through the same "addChat" action and returns ret,
	 * error and, on success, the new id; unlike addChat, any auto-responses in the reply are
	 * ignored.
	 */
	public OperationResult addVoice(String ID, String Type, String Message,
			String audioUrl, String TakenTime, String GeoCode, String Address,
			String timer, String to) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "addChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("audiourl", audioUrl));
		pairs.add(new BasicNameValuePair("type", Type));
		pairs.add(new BasicNameValuePair("message", Message));
		pairs.add(new BasicNameValuePair("takentime", TakenTime));
		pairs.add(new BasicNameValuePair("geocode", GeoCode));
		pairs.add(new BasicNameValuePair("address", Address));
		pairs.add(new BasicNameValuePair("timer", timer));
		if (to != null && to.length() > 0) {
			pairs.add(new BasicNameValuePair("to", to));
		}
		OperationResult obj = new OperationResult();
		try {
			ResponseResult netRet = HttpClientManager.get(
					"http://www.chat-service.example/prg/webservice", pairs);
			JSONObject json = new JSONObject(netRet.getResponse());
			obj.setRet(json.getBoolean("ret"));
			obj.setError(json.getString("error"));
			obj.setParams(new HashMap<String, String>());
			try {
				if (obj.getRet()) {
					JSONObject cust = json.getJSONObject("item");
					obj.getParams().put("id", "" + cust.getInt("ID"));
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
	 * Edits an existing chat, identified by cID, through the "addChat" action; returns the Chat
	 * built from the reply's "item", or null when ret is false or any step fails.
	 */
	public Chat updateChat(String ID, String cID, String Message, String Type,
			String TakenTime, String GeoCode, String Address, String PageUrl,
			String Points, String AllowPin, String FromID, String audiourl,
			String to) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "addChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("message", Message));
		pairs.add(new BasicNameValuePair("type", Type));
		pairs.add(new BasicNameValuePair("takentime", TakenTime));
		pairs.add(new BasicNameValuePair("cid", cID));
		pairs.add(new BasicNameValuePair("geocode", GeoCode));
		pairs.add(new BasicNameValuePair("address", Address));
		pairs.add(new BasicNameValuePair("pageurl", PageUrl));
		pairs.add(new BasicNameValuePair("points", Points));
		pairs.add(new BasicNameValuePair("allowpin", AllowPin));
		pairs.add(new BasicNameValuePair("fromid", FromID));
		pairs.add(new BasicNameValuePair("audiourl", audiourl));
		pairs.add(new BasicNameValuePair("to", to));
		Chat obj = null;
		try {
			ResponseResult netRet = HttpClientManager.get(
					"http://www.chat-service.example/prg/webservice", pairs);
			JSONObject json = new JSONObject(netRet.getResponse());
			if (json.getBoolean("ret")) {
				obj = ReflectUtils.generateModel(Chat.class,
						json.getJSONObject("item"));
				if (obj.getAudioUrl() != null) {
					obj.setDuration(CodeUtils.parseDuration(obj.getAudioUrl()));
				}

			}
		} catch (Exception e) {
			e.printStackTrace();
			obj = null;
		}

		return obj;
	}

	/**
	 * Changes only the audio URL of an existing chat; network and JSON errors reach the caller
	 * instead of being caught.
	 */
	public boolean updateChatAudio(String ID, String cID, String audioUrl)
			throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "addChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("cid", cID));
		pairs.add(new BasicNameValuePair("audiourl", audioUrl));
		ResponseResult netRet = HttpClientManager.get("http://www.chat-service.example/prg/webservice",
				pairs);
		JSONObject json = new JSONObject(netRet.getResponse());
		boolean success = json.getBoolean("ret");
		return success;
	}

	/**
	 * Returns the reply's "error" text rather than a boolean; errors from the request or a missing
	 * "error" key are thrown to the caller.
	 */
	public String removeAllChat(String ID, String UserID) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "removeAllChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("type", UserID));
		ResponseResult netRet = HttpClientManager.get("http://www.chat-service.example/prg/webservice",
				pairs);
		JSONObject json = new JSONObject(netRet.getResponse());
		String successFlag = json.getString("error");
		return successFlag;
	}

	/**
	 * Unlike the other write calls, every failure is swallowed here and reported as false.
	 */
	public boolean deleteChat(String ID, String cID, String selection) {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "deleteChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("cid", cID));
		pairs.add(new BasicNameValuePair("selection", selection));
		boolean success = false;
		try {
			ResponseResult netRet = HttpClientManager.get(
					"http://www.chat-service.example/prg/webservice", pairs);
			JSONObject json = new JSONObject(netRet.getResponse());
			success = json.getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
			success = false;
		}
		return success;
	}

	/**
	 * Forwards a chat to the given link targets; errors are thrown to the caller and the result is
	 * the reply's "ret" flag.
	 */
	public Boolean forwardChat(String ID, String cID, String timer,
			String selection, String linktos) throws Exception {
		List<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair("action", "forwardChat"));
		pairs.add(new BasicNameValuePair("id", ID));
		pairs.add(new BasicNameValuePair("cid", cID));
		pairs.add(new BasicNameValuePair("timer", timer));
		pairs.add(new BasicNameValuePair("selection", selection));
		pairs.add(new BasicNameValuePair("linkto", linktos));
		ResponseResult netRet = HttpClientManager.get("http://www.chat-service.example/prg/webservice",
				pairs);
		JSONObject json = new JSONObject(netRet.getResponse());
		boolean success = json.getBoolean("ret");
		return success;
	}
}
