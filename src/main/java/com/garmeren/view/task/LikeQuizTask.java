/*
 * Re-submits a quiz through QuizDao.addQuiz with the absolute value of its from id as the last
 * argument and the other optional fields null. The handler refreshes afterwards regardless of ret,
 * and the local quiz is not changed.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.QuizDao;
import com.garmeren.model.Quiz;
import com.garmeren.view.handler.RefreshHandler;

public class LikeQuizTask extends AsyncTask{
	private RefreshHandler handler;
	private Boolean ret;
	private Quiz quiz;

	public LikeQuizTask(RefreshHandler handler, Quiz quiz){
		this.handler = handler;
		this.quiz = quiz;
	}
	
	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			ret = QuizDao.getInstance().addQuiz(quiz.getFollowingID().toString(), quiz.getID().toString(),
					null, 
					null, 
					null, null, null,
			"" + Math.abs(quiz.getFromID()));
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
