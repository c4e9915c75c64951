/*
 * Keeps one lazily created shared instance holding a map from string keys to Android handlers.
 * addObserver registers a handler under a key and replaces any earlier one for that key. notify
 * looks up the handler stored for a target key.
 */
package com.garmeren.view.handler;

import android.os.Handler;
import android.os.Message;

import java.util.HashMap;
import java.util.Map;

public class Notification {
	private static Notification notification = null;
	
	private Map<String, Handler> handlerMap;
	
	private Notification(){
		
	}
	
	public static Notification getInstance(){
		if(notification == null){
			notification = new Notification();
			notification.handlerMap = new HashMap<String, Handler>();
		}
		
		return notification;
	}
	
	public static void addObserver(String key, Handler handler){
		Notification no = Notification.getInstance();
		no.handlerMap.put(key, handler);
	}
	
	public static void notify(String target, Message msg){
		Notification no = getInstance();
		if(no.handlerMap.containsKey(target)){
			Handler handler = no.handlerMap.get(target);
		}
	}
}
