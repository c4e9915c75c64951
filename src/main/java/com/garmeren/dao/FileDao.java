/*
 * Registers a file against an event with the web service, through a lazily created singleton, and
 * reports whether the server accepted it.
 */
package com.garmeren.dao;

import com.garmeren.utils.ResponseResult;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class FileDao {
	private DatabaseManager dbMgr;
	private static FileDao dao;

	private FileDao(){}
	
    public static FileDao getInstance() {
    	if(null == dao) {
    		dao = new FileDao();
    		dao.dbMgr = DatabaseManager.getInstance();
    	}
		return dao;
	}
    
    /**
     * Sends every value unchanged as a request parameter and returns the server's "ret" flag. Any
     * failure gives false, including a null type, because type.toString() runs inside the try.
     */
    public boolean addFile(final String eventId, final String type, final String url, final String size, final String duration, final String takentime, final String title) {
    	boolean result = false;
    	try {
    		List<NameValuePair> params = new ArrayList<>();
			params.add(new BasicNameValuePair("action", "addFile"));
			params.add(new BasicNameValuePair("id", eventId));
			params.add(new BasicNameValuePair("url", url));
			params.add(new BasicNameValuePair("size", size));
			params.add(new BasicNameValuePair("type", type.toString()));
			params.add(new BasicNameValuePair("duration", duration));
			params.add(new BasicNameValuePair("title", title));
			params.add(new BasicNameValuePair("takentime", takentime));
			ResponseResult presult = HttpClientManager.get("http://www.webservice-host.example/prg/webservice", params);
			JSONObject json = new JSONObject(presult.getResponse());
			result = json.getBoolean("ret");
		} catch (Exception e) {
			e.printStackTrace();
		}
    	return result;
	}
}
