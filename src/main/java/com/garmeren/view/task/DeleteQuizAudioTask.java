/*
 * Removes a quiz's audio by re-saving the quiz through QuizDao with every optional field null
 * except one empty string, then drops the matching voice operation from the local database.
 */
package com.garmeren.view.task;

import android.os.AsyncTask;

import com.garmeren.dao.DatabaseManager;
import com.garmeren.dao.QuizDao;
import com.garmeren.model.Operation;
import com.garmeren.model.Quiz;
import com.garmeren.view.handler.RefreshHandler;

public class DeleteQuizAudioTask extends AsyncTask{
	private Boolean ret;
	private RefreshHandler handler;
	private Quiz quiz;
	
	public DeleteQuizAudioTask(Quiz quiz){
		this.quiz = quiz;
	}

	@Override
	protected Object doInBackground(Object... arg0) {
		try{
			ret = QuizDao.getInstance().addQuiz(quiz.getFollowingID().toString(), quiz.getID().toString(),
					null, 
					null,
					null, null, "", null);
			// The local operation row is removed only if the server call did not throw.
			DatabaseManager.getInstance().deleteOpera(quiz.getFollowingID(), quiz.getID(), Operation.ACTION_QUIZ_VOICE);
		}catch(Exception e){
			e.printStackTrace();
			ret = false;
		}
		return null;
	}

	@Override
	public void onPostExecute(Object result) {
		quiz.setAudioUrl(null);
	}
}
