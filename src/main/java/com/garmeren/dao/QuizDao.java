/*
 * Wraps the quiz calls to the remote web service and a local cache for one event, turning JSON
 * responses into Quiz objects. Writes (create, update, add, forward, delete) send one GET with
 * name/value pairs and report the response's "ret" flag. getQuizList is the main read path: it
 * fetches only changes since the event's stored "quizSyncTime", merges them with the cached full
 * list through parseAllJson, and falls back to the cache when offline. Every Quiz built here goes
 * through configQuiz, which derives the type and answer options from answerKey and selection.
 */
package com.garmeren.dao;

import android.content.Context;

import com.garmeren.model.AutoResponse;
import com.garmeren.model.Operation;
import com.garmeren.model.Quiz;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.InternetException;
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

public class QuizDao {
    /**
     * Lazily created shared instance; whichever getInstance overload runs first chooses the
     * DatabaseManager, and later calls with a Context reuse it.
     */
    private static QuizDao dao = null;
    private DatabaseManager dbMgr;

    private QuizDao() {
    }

    public static QuizDao getInstance() {
        if (null == dao) {
            dao = new QuizDao();
            // The no-Context overload relies on DatabaseManager already having been set up
            // elsewhere, since none is passed in.
            dao.dbMgr = DatabaseManager.getInstance();
        }
        return dao;
    }

    public static QuizDao getInstance(Context context) {
        if (null == dao) {
            dao = new QuizDao();
            dao.dbMgr = DatabaseManager.getInstance(context);
        }
        return dao;
    }

    /**
     * create a quiz
     *
     * @param eid        event ID
     * @param title      title
     * @param content    content
     * @param extraInfo  extra info
     * @param selection  answer selection
     * @param answerKeys standard answer
     * @param points     point
     * @param fileUrl    picture url
     * @param audiourl   audio url
     */
    public boolean createQuiz(String eid, String title, String content, String extraInfo, String selection,
                              String answerKeys, String points, String fileUrl, String audiourl) {
        // Parameters go in the query string; null values are added as they are, with no filtering.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "addQuiz"));
        paras.add(new BasicNameValuePair("id", eid));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("content", content));
        paras.add(new BasicNameValuePair("points", points));
        paras.add(new BasicNameValuePair("audiourl", audiourl));
        paras.add(new BasicNameValuePair("extrainfo", extraInfo));
        paras.add(new BasicNameValuePair("selection", selection));
        paras.add(new BasicNameValuePair("answerkey", answerKeys));
        paras.add(new BasicNameValuePair("fileurl", fileUrl));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
            JSONObject jsonObject = new JSONObject(result.getResponse());
            // Any failure, including a network error, a non-JSON body or a missing "ret" key, ends
            // in the catch and returns false, so callers cannot tell a rejection from a failed
            // request.
            return jsonObject.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * update a quiz
     *
     * @param eid        event ID
     * @param qid        quiz ID
     * @param title      title
     * @param content    content
     * @param extraInfo  extra info
     * @param selection  answer selection
     * @param answerKeys standard answer
     * @param points     point
     * @param fileUrl    picture url
     * @param audiourl   audio url
     */
    public boolean updateQuiz(String eid, String qid, String title, String content, String extraInfo, String selection,
                              String answerKeys, String points, String fileUrl, String audiourl) {
        // This request matches createQuiz's, with the same "addQuiz" action, and differs only by
        // the extra "qid" pair.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "addQuiz"));
        paras.add(new BasicNameValuePair("id", eid));
        paras.add(new BasicNameValuePair("qid", qid));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("content", content));
        paras.add(new BasicNameValuePair("points", points));
        paras.add(new BasicNameValuePair("audiourl", audiourl));
        paras.add(new BasicNameValuePair("extrainfo", extraInfo));
        paras.add(new BasicNameValuePair("selection", selection));
        paras.add(new BasicNameValuePair("answerkey", answerKeys));
        paras.add(new BasicNameValuePair("fileurl", fileUrl));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
            JSONObject jsonObject = new JSONObject(result.getResponse());
            return jsonObject.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Sends "type" and "fromid" instead of the selection, answer key, extra info and file URL that
     * createQuiz sends.
     */
    public Boolean addQuiz(String eid, String qid, String title, String type, String content, String points,
                           String audiourl, String fromid) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "addQuiz"));
        paras.add(new BasicNameValuePair("id", eid));
        paras.add(new BasicNameValuePair("qid", qid));
        paras.add(new BasicNameValuePair("title", title));
        paras.add(new BasicNameValuePair("type", type));
        paras.add(new BasicNameValuePair("content", content));
        paras.add(new BasicNameValuePair("points", points));
        paras.add(new BasicNameValuePair("audiourl", audiourl));
        paras.add(new BasicNameValuePair("fromid", fromid));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
            JSONObject jsonObject = new JSONObject(result.getResponse());
            return jsonObject.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds quizzes from locally stored operations of kind ACTION_ADD_QUIZ instead of from the
     * server, so they can be shown alongside fetched ones.
     */
    public List<Quiz> getTempList(Integer eventID) {
        List<Quiz> quizList = new ArrayList<Quiz>();
        List<Operation> operations = dbMgr.queryTempByEvent(eventID, Operation.ACTION_ADD_QUIZ);
        for (Operation operation : operations) {
            // Operations with no parameter JSON are skipped, not turned into empty quizzes.
            if (operation.getParas() == null || operation.getParas().length() == 0) {
                continue;
            }

            try {
                JSONObject jsonObject = new JSONObject(operation.getParas());
                Quiz quiz = new Quiz();
                quiz.setID(operation.getId());
                quiz.setTakenTime(operation.getTime());
                quiz.setFollowingID(operation.getEventId());
                // The stored JSON uses camelCase keys such as "extraInfo" and "answerKey", which
                // differ from the lowercase names sent to the server.
                quiz.setTitle(CodeUtils.getFromJson(jsonObject, "title"));
                quiz.setContent(CodeUtils.getFromJson(jsonObject, "content"));
                quiz.setExtraInfo(CodeUtils.getFromJson(jsonObject, "extraInfo"));
                quiz.setFileUrl(CodeUtils.getFromJson(jsonObject, "fileUrl"));
                quiz.setAudioUrl(CodeUtils.getFromJson(jsonObject, "audioUrl"));
                quiz.setSelection(CodeUtils.getFromJson(jsonObject, "selection"));
                quiz.setAnswerKey(CodeUtils.getFromJson(jsonObject, "answerKey"));
                // Author fields come from the current account, since these records were created on
                // this device.
                quiz.setAccountID(CommonDao.getInstance().getAccountId());
                quiz.setM_FirstName(CommonDao.getInstance().getFirstName());
                quiz.setM_LastName(CommonDao.getInstance().getLastName());

                configQuiz(quiz);
                quizList.add(quiz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return quizList;
    }

    /**
     * Returns server quizzes followed by auto-response quizzes; returns null if parsing fails, and
     * an empty list when the incremental fetch reports no change.
     */
    public List<Quiz> getQuizList(Boolean latest, Integer eventID, String index, String count) {
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "getQuizList"));
        paras.add(new BasicNameValuePair("id", eventID.toString()));
        paras.add(new BasicNameValuePair("index", index));
        paras.add(new BasicNameValuePair("maxcount", count));
        // The cache key URL is built before "lastdatetime" is added, so it stays the same across
        // sync times and always addresses the one full cached list.
        String url = HttpClientManager.parseUrlId("http://www.service.example/prg/webservice", paras);
        String lastdatetime = dbMgr.getEventSyncTime(eventID, "quizSyncTime");
        BasicNameValuePair timeParam = new BasicNameValuePair("lastdatetime", lastdatetime);
        paras.add(timeParam);
        List<Quiz> quizList = new ArrayList<Quiz>();
        ResponseResult json = new ResponseResult();
        JSONObject jsonObject = null;
        // The cached response is read up front because both the merge and the offline fallback
        // need it.
        ResponseResult result = dbMgr.select(url);
        try {
            if (latest) {
                JSONObject newjsonObject = null;
                try {
                    json = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
                    newjsonObject = new JSONObject(json.getResponse());
                    jsonObject = newjsonObject;
                    // With no stored sync time the request was a full fetch, so the response is
                    // used as it is, without merging.
                    if (lastdatetime != null) {
                        try {
                            String oldjson = result.getResponse();
                            String parseJson = parseAllJson(eventID, oldjson, json.getResponse());
                            if (parseJson != null) {
                                json.setResponse(parseJson);
                                JSONObject parseJsonObject = new JSONObject(json.getResponse());
                                jsonObject = parseJsonObject;
                            } else {
                                // A null from parseAllJson means nothing changed; this returns
                                // early with an empty list, so the auto-response quizzes are not
                                // appended on this path.
                                return quizList;
                            }
                        } catch (DataSyncException dse) {
                            dse.printStackTrace();
                            // The incremental response pointed to quizzes missing from the cache,
                            // so the time parameter is dropped and the full list is fetched again.
                            paras.remove(timeParam);
                            json = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
                            JSONObject parseJsonObject = new JSONObject(json.getResponse());
                            jsonObject = parseJsonObject;
                        }
                    }

                    // a failed cache update still lets the fetched list be shown
                    try {
                        String action = jsonObject.getString("action");
                        // The new sync time is the part of "action" after the first "-": "x-y"
                        // gives "y"; with no "-", indexOf gives -1 and the whole string is kept.
                        action = action.substring(action.indexOf("-") + 1);
                        dbMgr.saveEventSyncTime(eventID, "quizSyncTime", action);
                        // Stores the merged full list, not the raw delta, so the next merge has
                        // every quiz to look up by ID.
                        dbMgr.insert(url, json.getResponse());
                        // Throws if the event is not in DataCache.eventCache; the catch keeps that
                        // from discarding the fetched list.
                        dbMgr.saveUpdate(eventID, "quizUpdateTime", DataCache.eventCache.get(eventID).getLatestQuizTime());
                    } catch (Exception se) {
                        se.printStackTrace();
                    }
                } catch (InternetException ie) {
                    ie.printStackTrace();
                    if (null == json) {
                        json = new ResponseResult();
                    }
                    // Offline: the cache is read again and used as the response; if there is no
                    // cached body, parsing fails and the outer catch returns null.
                    result = dbMgr.select(url);
                    json.setResponse(result.getResponse());
                    JSONObject parseJsonObject = new JSONObject(json.getResponse());
                    jsonObject = parseJsonObject;
                } catch (Exception ie) {
                    ie.printStackTrace();
                    // If the fetch itself failed, newjsonObject is still null, and the has() call
                    // below then ends in the outer catch, which returns null.
                    jsonObject = newjsonObject;
                }
            } else {
                // Without "latest" only the cache is read; with no cache the empty object yields
                // just the auto-response list.
                if (result != null && result.getResponse() != null) {
                    jsonObject = new JSONObject(result.getResponse());
                } else {
                    jsonObject = new JSONObject();
                }
            }
            if (jsonObject.has("follow")) {
                JSONArray jsonArray = jsonObject.getJSONArray("follow");
                Quiz quiz;
                // Collects one name per account so each other user is saved once, however many
                // quizzes they posted; the owner's own quizzes are left out.
                Map<String, String> nameMap = new HashMap<String, String>();
                for (int i = 0; i < jsonArray.length(); i++) {
                    quiz = ReflectUtils.generateModel(Quiz.class, jsonArray.getJSONObject(i));
                    configQuiz(quiz);

                    if (!CommonDao.getInstance().isOwner(null, quiz.getAccountID())
                            && (quiz.getM_FirstName() != null || quiz.getM_LastName() != null)) {
                        nameMap.put(quiz.getAccountID(), CodeUtils.getUserName(quiz.getM_FirstName(), quiz.getM_LastName()));
                    }

                    quizList.add(quiz);
                }
                Iterator<String> it = nameMap.keySet().iterator();
                while (it.hasNext()) {
                    String accountId = it.next();
                    String name = nameMap.get(accountId);
                    dbMgr.saveUser(accountId, name);
                }
            }
            // Auto-response quizzes are always added after the server quizzes, so their order
            // follows the server list.
            List<Quiz> autoList = getAutoList(eventID);
            quizList.addAll(autoList);
            return quizList;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 分析问题的相关属性，并根据输入信息创建标准答案和选择项
     */
    public void configQuiz(Quiz quiz) {
        // Duration is computed before and again after parseUrl, so the value that remains reflects
        // the audio URL as parseUrl leaves it.
        if (quiz.getAudioUrl() != null) {
            quiz.setDuration(CodeUtils.parseDuration(quiz.getAudioUrl()));
        }
        parseType(quiz);
        // Only single-choice (1) and multi-choice (5) quizzes get options; for them options is
        // never null, and an empty selection gives a zero-length array.
        if (quiz.getType() == 5 || quiz.getType() == 1) {
            if (quiz.getSelection() != null && quiz.getSelection().length() > 0) {
                // For example, selection "A;B;C" gives three options; empty pieces between ";;"
                // are kept, while trailing ones are dropped by split.
                quiz.setOptions(quiz.getSelection().split(";"));
            } else {
                quiz.setOptions(new String[0]);
            }
        }
        quiz.parseUrl();
        if (quiz.getAudioUrl() != null) {
            quiz.setDuration(CodeUtils.parseDuration(quiz.getAudioUrl()));
        }
    }

    /**
     * 问题类型设置
     */
    public void parseType(Quiz quiz) {
        // The branch order decides the type: the "@" key wins first, then an empty key, then
        // whether a selection exists, and only then the key's own format.
        quiz.setType(null);
        if ("@".equals(quiz.getAnswerKey())) {
            quiz.setType(4);
        } else if (quiz.getAnswerKey() == null || quiz.getAnswerKey().length() == 0) {
            quiz.setType(3);
        } else if (quiz.getSelection() != null && quiz.getSelection().length() > 0) {
            // With a selection, a key holding ";" or "," (such as "1;3") means several correct
            // choices and gives type 5; "2" gives type 1.
            if (quiz.getAnswerKey().contains(";") || quiz.getAnswerKey().contains(",")) {
                quiz.setType(5);
            } else {
                quiz.setType(1);
            }
        } else if (quiz.getAnswerKey().contains(";")) {
            quiz.setType(7);
        } else if (CodeUtils.validateInteger(quiz.getAnswerKey())) {
            quiz.setType(2);
        } else if (CodeUtils.validateFloat(quiz.getAnswerKey())) {
            quiz.setType(6);
        } else {
            quiz.setType(3);
        }
    }

    /**
     * Reads this event's stored auto-response items and builds quizzes from their JSON; items that
     * fail to parse are skipped.
     */
    public List<Quiz> getAutoList(Integer eid) {
        List<AutoResponse> items = dbMgr.queryAutoItems(eid, 4);
        List<Quiz> quizs = new ArrayList<Quiz>();
        for (AutoResponse item : items) {
            try {
                Quiz quiz = ReflectUtils.generateModel(Quiz.class, new JSONObject(item.json));
                configQuiz(quiz);
                quizs.add(quiz);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return quizs;
    }

    /**
     * 合并缓存数据与增量数据，如果返回null视为无数据更新
     *
     * @param eventID    事件ID
     * @param defaultStr 缓存数据
     * @param newStr     增量数据
     */
    public String parseAllJson(Integer eventID, String defaultStr, String newStr) throws DataSyncException {
        String result = null;
        try {
            Map<Integer, JSONObject> caches = new HashMap<Integer, JSONObject>();
            if (defaultStr != null) {
                JSONObject defaultJson = new JSONObject(defaultStr);
                if (defaultJson.has("follow")) {
                    JSONArray defaultArray = defaultJson.getJSONArray("follow");
                    for (int i = 0; i < defaultArray.length(); i++) {
                        // If the cache holds the same ID twice, the later entry wins.
                        caches.put(defaultArray.getJSONObject(i).getInt("ID"), defaultArray.getJSONObject(i));
                    }
                }
            }
            JSONObject mainJson = new JSONObject(newStr);
            JSONObject resultObj = new JSONObject();
            JSONArray mainArray = new JSONArray();
            if (mainJson.has("follow")) {
                JSONArray jsonArray = mainJson.getJSONArray("follow");
                for (int i = 0; i < jsonArray.length(); i++) {
                    JSONObject jsonMap = jsonArray.getJSONObject(i);
                    Integer key = jsonMap.getInt("ID");
                    // A response entry without "FollowingID" is taken to carry only its ID, so its
                    // content has to come from the cache.
                    if (jsonMap.has("FollowingID")) {
                        mainArray.put(jsonMap);
                    } else if (caches.containsKey(key)) {
                        JSONObject cacheJson = caches.get(key);
                        mainArray.put(cacheJson);
                    } else {
                        // A reference the cache cannot satisfy, including any reference when no
                        // cache exists, forces a full refetch in the caller.
                        throw new DataSyncException();
                    }
                }
                resultObj.put("follow", mainArray);
            }
            // "action" is copied because the caller derives the next sync time from it; if it is
            // missing, the JSONException path returns null.
            resultObj.put("action", mainJson.getString("action"));
            result = resultObj.toString();
        } catch (JSONException jsone) {
            jsone.printStackTrace();
            // Clearing the sync time makes the next getQuizList do a full fetch; null is still
            // returned, which the caller reads as no update.
            dbMgr.saveEventSyncTime(eventID, "quizSyncTime", null);
        } catch (DataSyncException dse) {
            dse.printStackTrace();
            dbMgr.saveEventSyncTime(eventID, "quizSyncTime", null);
            // Rethrown after the reset so the caller refetches right away without the time
            // parameter.
            throw dse;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * push a quiz
     *
     * @param eid       event ID
     * @param qid       quiz ID
     * @param timer     timer
     * @param selection answer selection
     * @param linkTo    URL
     */
    public Boolean forwardQuiz(String eid, String qid, String timer, String selection, String linkTo) {
        // Same request-and-"ret" pattern as createQuiz, using the "forwardQuiz" action; "linkto"
        // carries the linkTo argument.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "forwardQuiz"));
        paras.add(new BasicNameValuePair("id", eid));
        paras.add(new BasicNameValuePair("qid", qid));
        paras.add(new BasicNameValuePair("timer", timer));
        paras.add(new BasicNameValuePair("selection", selection));
        paras.add(new BasicNameValuePair("linkto", linkTo));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
            JSONObject jsonObject = new JSONObject(result.getResponse());
            return jsonObject.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * delete a quiz
     *
     * @param qid quiz ID
     */
    public Boolean deleteQuiz(String qid) {
        // Only the quiz ID is sent; no event ID is needed for deletion.
        List<NameValuePair> paras = new ArrayList<NameValuePair>();
        paras.add(new BasicNameValuePair("action", "deleteQuiz"));
        paras.add(new BasicNameValuePair("qid", qid));
        try {
            ResponseResult result = HttpClientManager.get("http://www.service.example/prg/webservice", paras);
            JSONObject jsonObject = new JSONObject(result.getResponse());
            return jsonObject.getBoolean("ret");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
