/*
 * Re-submits a like record through LikeDao.addLike with the absolute value of its from id, e.g. -7
 * becomes "7", and all other optional fields null. The RefreshHandler is refreshed afterwards
 * whatever the outcome, and the local record is left unchanged.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.LikeDao;
import com.garmeren.model.Like;
import com.garmeren.view.handler.RefreshHandler;

public class LikeLikeTask extends AsyncTask{
	private RefreshHandler handler;
	private Boolean ret;
	private Like like;

	public LikeLikeTask(RefreshHandler handler, Like like){
		this.handler = handler;
		this.like = like;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			ret = LikeDao.getInstance().addLike(like.getFollowingID().toString(), like.getID().toString(), 
					null, 
					null,  
					null, null, 
					null, null, 
			"" + Math.abs(like.getFromID()));
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		handler.refresh();
	}
	
}
