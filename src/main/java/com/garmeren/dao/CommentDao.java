/*
 * Fetches, posts and deletes comments through one web service endpoint, and builds comments from
 * locally queued operations. A lazily created singleton holds the DatabaseManager, which
 * getCommentList uses as a response cache keyed by request URL. Online reads store the response
 * there, and offline or local-only reads look it up. Every remote method catches all exceptions,
 * prints them, and returns an empty list, null or false instead of throwing.
 */
package com.garmeren.dao;

import android.content.Context;

import com.garmeren.model.Comment;
import com.garmeren.model.Operation;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.InternetException;
import com.garmeren.utils.ReflectUtils;
import com.garmeren.utils.ResponseResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONObject;

public class CommentDao {
	private DatabaseManager dbMgr;
	private static CommentDao dao;

	private CommentDao(){
    	
    }
	
    /**
     * Whichever getInstance overload runs first decides which DatabaseManager is bound. Every
     * later call of either overload returns that same object.
     */
    public static CommentDao getInstance() {
    	if(null == dao) {
    		dao = new CommentDao();
    		dao.dbMgr = DatabaseManager.getInstance();
    	}
		return dao;
	}
    
    /**
     * The context is only used when the singleton is first created; once it exists, the argument
     * is ignored.
     */
    public static CommentDao getInstance(Context context) {
    	if(null == dao) {
    		dao = new CommentDao();
    		dao.dbMgr = DatabaseManager.getInstance(context);
    	}
		return dao;
	}
	
    /**
     * Converts each stored temp operation that matches the event, item and action into a Comment,
     * in query order. No matches gives an empty list, not null.
     */
    public List<Comment> getTempCommentList(Integer eventId, Integer itemId, Integer action) {
    	List<Comment> commentList = new ArrayList<>();
    	List<Operation> operationList = dbMgr.queryTempByEventItem(eventId, itemId, action);
    	for(Operation opera:operationList) {
    		Comment comment = generateFromOperation(opera);
    		commentList.add(comment);
    	}
    	return commentList;
	}
    
    /**
     * Author fields come from the current account in CommonDao, not from the operation, so queued
     * comments always show the signed-in user.
     */
    public Comment generateFromOperation(Operation opera) {
    	Comment comment = new Comment();
    	comment.setID(opera.getId());
    	comment.setFollowingID(opera.getEventId());
    	comment.setTargetID(opera.getItemId());
    	comment.setAccountID(CommonDao.getInstance().getAccountId());
    	comment.setM_FirstName(CommonDao.getInstance().getFirstName());
    	comment.setM_LastName(CommonDao.getInstance().getLastName());
    	// The operation's paras string becomes the message text, and its local path becomes the
    	// audio URL, so a queued voice comment points at the local file.
    	comment.setMessage(opera.getParas());
    	comment.setAudioUrl(opera.getLocalPath());
    	comment.setCreateDate(opera.getTime().toString());
    	// The comment type is the operation's action minus 10; for example, action 12 gives type
    	// 2.
    	comment.setType(opera.getAction() - 10);
    	// Duration is parsed only when an audio URL is present; text-only comments keep the
    	// default.
    	if(null != comment.getAudioUrl()) {
    		comment.setDuration(CodeUtils.parseDuration(comment.getAudioUrl()));
    	}
    	return comment;
    }
	
	/**
	 * With remoteFlag false, only the cache is read. With true, the network is tried first and the
	 * cache is used only on InternetException. The response must hold a "follow" array, and any
	 * failure yields an empty list, never null.
	 */
	public List<Comment> getCommentList(Boolean remoteFlag, String tid, String type) {
		List<Comment> list = null;
		List<NameValuePair> paras = new ArrayList<>();
		paras.add(new BasicNameValuePair("action", "getCommentList"));
		paras.add(new BasicNameValuePair("tid", tid));
		paras.add(new BasicNameValuePair("type", type));
		ResponseResult result = new ResponseResult();
        try {
        	JSONObject json = null;
        	if(!remoteFlag) {
	    		// The lookup key is the URL built from these same parameters. It hits only if it
	    		// equals the URL that an earlier online fetch stored through result.getUrl().
	    		String url = HttpClientManager.parseUrl("http://www.webservice-host.example/prg/webservice", paras);
	    		result = dbMgr.select(url);
	    		// A missing cache entry means nothing can be shown, so an empty list is returned
	    		// straight away.
	    		if(null == result.getResponse())  {
	    			return new ArrayList<>();
	    		} else {
	    			json = new JSONObject(result.getResponse());
	    		}
	    	}else {	
	    		try{
	    			result = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", paras);
		    		// The body is parsed before it is cached, so a response that is not JSON
		    		// throws and is never stored.
		    		json = new JSONObject(result.getResponse());
	    			dbMgr.insert(result.getUrl(), result.getResponse());
	    		}catch(InternetException e) {
	    			// offline: fall back to the locally cached response
	    			String url = HttpClientManager.parseUrl("http://www.webservice-host.example/prg/webservice", paras);
		    		result = dbMgr.select(url);
		    		if(null == result.getResponse())  {
		    			return new ArrayList<>();
		    		} else {
		    			json = new JSONObject(result.getResponse());
		    		}
	    		}
    		}
        	JSONArray array = json.getJSONArray("follow");
        	list = new ArrayList<>();
        	for(int i = 0; i < array.length(); i++) {
        		// Each array element is mapped into a Comment by reflection, then given its audio
        		// duration and passed through parseUrl before being added.
        		Comment comment = ReflectUtils.generateModel(Comment.class, array.getJSONObject(i));
        		if(null != comment.getAudioUrl()) {
            		comment.setDuration(CodeUtils.parseDuration(comment.getAudioUrl()));
            	}
           	 	comment.parseUrl();
        		list.add(comment);
        	}
		} catch (Exception e) {
			// Any failure, such as a missing "follow" key or a bad element, discards the partial
			// list and returns an empty one.
			e.printStackTrace();
			list = new ArrayList<>();
		}
		return list;
	}
	
	/**
	 * Returns the server's "item" as a Comment when "ret" is true, otherwise null. Failures also
	 * give null, and the result is never written to the cache.
	 */
	public Comment addComment(String id, String tid, String type, String message, String audiourl) {
		List<NameValuePair> paras = new ArrayList<>();
		paras.add(new BasicNameValuePair("action", "addComment"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("tid", tid));
		paras.add(new BasicNameValuePair("type", type));
		paras.add(new BasicNameValuePair("message", message));
		paras.add(new BasicNameValuePair("audiourl", audiourl));
		Comment comment = null;
		try {
			ResponseResult result = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", paras);
			JSONObject json = new JSONObject(result.getResponse());
        	// A response without "ret" makes getBoolean throw; the catch below then leaves the
        	// result null.
        	if(json.getBoolean("ret")) {
        		comment = ReflectUtils.generateModel(Comment.class, json.getJSONObject("item"));
        	}
		} catch (Exception e) {
			e.printStackTrace();
		}
        return comment;
	}
	
	/**
	 * Returns the server's "ret" flag. All values are sent unchanged as strings, and any network
	 * or parse failure gives false.
	 */
	public Boolean addAnswer(String id, String tid, String type, String answer, String correctanswer, String timer) {
		List<NameValuePair> paras = new ArrayList<>();
		paras.add(new BasicNameValuePair("action", "addAnswer"));
		paras.add(new BasicNameValuePair("id", id));
		paras.add(new BasicNameValuePair("tid", tid));
		paras.add(new BasicNameValuePair("type", type));
		paras.add(new BasicNameValuePair("answer", answer));
		paras.add(new BasicNameValuePair("correctanswer", correctanswer));
		paras.add(new BasicNameValuePair("timer", timer));
		Boolean result = false;
		try {
			ResponseResult resultStr = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", paras);
			result = new JSONObject(resultStr.getResponse()).getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}
	
	/**
	 * Asks the server to delete the comment with this cid and returns its "ret" flag, or false on
	 * any failure.
	 */
	public Boolean deleteComment(String cid) {
		List<NameValuePair> paras = new ArrayList<>();
		paras.add(new BasicNameValuePair("action", "deleteComment"));
		paras.add(new BasicNameValuePair("cid", cid));
		Boolean result = false;
		try {
			ResponseResult resultStr = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", paras);
			result = new JSONObject(resultStr.getResponse()).getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
		}
        return result;
	}
}
