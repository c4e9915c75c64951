/*
 * Updates a chat through ChatDao, passing only the absolute value of its from id, e.g. -42 is sent
 * as "42"; a non-null returned chat counts as success, after which the local from id is made
 * non-negative and the RefreshHandler redraws.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.ChatDao;
import com.garmeren.model.Chat;
import com.garmeren.view.handler.RefreshHandler;

public class LikeChatTask extends AsyncTask{
	private RefreshHandler handler;
	private Boolean ret;
	private Chat chat;

	public LikeChatTask(RefreshHandler handler, Chat chat){
		this.handler = handler;
		this.chat = chat;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			Chat temp = ChatDao.getInstance().updateChat(chat.getFollowingID().toString(), chat.getID().toString(), null, 
					null,
					null, null, 
					null, null, null, null,  
			"" + Math.abs(chat.getFromID()), null, null);
			ret = temp != null;
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		if(ret){
			chat.setFromID(Math.abs(chat.getFromID()));		
			handler.refresh();
		}
	}
	
}
