/*
 * Resolves a URL to a local file, downloading it when needed, and hands the path to a
 * CallbackHandler on the UI thread. A static list bounds how many loaders the class tracks:
 * loadFile prunes finished ones and, if five remain, cancels the oldest before starting a new one.
 * The local database maps a query-free URL to a file path, so repeated requests reuse the same
 * file.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.HttpClientManager;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class FileLoader extends AsyncTask{
	private CallbackHandler callbackHandler;	
	public boolean isFinish = false;
	private String longurl;
	private String shorturl;
	private String path;
	
	private static List<FileLoader> loaderList = new ArrayList<FileLoader>();
	public FileLoader(String url, CallbackHandler callbackHandler){
		this.longurl = url;
		this.callbackHandler = callbackHandler;
	}
	
	@Override
	protected Object doInBackground(Object... objects){
		shorturl = longurl;
		// For relative paths and that photo host, the query string is cut off to form the cache
		// key, e.g. "/a/b.jpg?t=1" becomes "/a/b.jpg"; other URLs keep their query.
		if(longurl.startsWith("\\") || longurl.startsWith("/") || longurl.contains("files.photo-host.example")){
			int endtag = longurl.indexOf("?");
			if(endtag > 0){
			  shorturl = longurl.substring(0, endtag);
			}			
		}
		  String fpath = DatabaseManager.getInstance().getFilePathByUrl(shorturl);
		  if(fpath != null && fpath.length() > 0){
			 path = fpath;
			 File tmpfile = new File(path);
			 if(!tmpfile.exists()){
				 HttpClientManager.downloadFile(longurl, path, true);
			 }
		  }else{
			 path = HttpClientManager.downloadFile(longurl, CodeUtils.parseExtName(shorturl));
			 DatabaseManager.getInstance().insertFile(shorturl, 
					 path);
		  }
		return null;
	}
	@Override
	protected void onPostExecute(Object obj) {
		if(callbackHandler != null){
			callbackHandler.callback(path);
		}
		isFinish = true;
	}	
	
	public static void loadFile(String url, CallbackHandler c){
		if(loaderList.size() >= 5){
			Iterator<FileLoader> it = loaderList.iterator();
			while(it.hasNext()){
				FileLoader loader = it.next();
				if(loader.isFinish){
					it.remove();
				}
			}
			if(loaderList.size() >= 5){
				loaderList.remove(0).cancel(true);
			}
		}
		FileLoader loader = new FileLoader(url, c);
		loaderList.add(loader);
		loader.execute();
	}
}
