/*
 * Base class for the quiz answer widgets. A subclass gets a CallbackHandler and a Quiz through the
 * setters, then is driven through init, load, recycle, setReadOnly and the two trigger hooks. The
 * shared helpers turn a text or audio answer into an Operation tied to the quiz and its following
 * ID. They store it through DatabaseManager and ask CommonDao to process its cache under the
 * "excute_operation" key. readOnlyFlag is the state each subclass sets when it switches to review
 * mode.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Operation;
import com.garmeren.model.Quiz;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;

abstract public class AnswerView extends LinearLayout{
	/**
	 * Letter labels indexed by option position, so option 0 shows as A and option 2 as C.
	 */
	public static final String[] ANSWER_HEADS = {"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M", "N", "O", "P", "Q", "R", "S", "T", "U", "V", "W", "X", "Y", "Z"};
	protected CallbackHandler callbackHandler;
	protected Quiz quiz;
	
	protected boolean readOnlyFlag = false;
	
	public AnswerView(Context context) {
		super(context);
	}

	public AnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	abstract public void init();
	
	abstract public void load();
	
	abstract public void recycle();
	
	abstract public void setReadOnly();
	
	abstract public void triggerTimeout();
	
	abstract public void triggerSubmit();
	
	public void setCallbackHandler(CallbackHandler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}
	
	public void setQuiz(Quiz quiz){
		this.quiz = quiz;
	}
	
	/**
	 * setQuiz must be called first, because the operation's event and item IDs come from the quiz.
	 */
	protected void addTextAnswer(String answer){
		Operation opera = new Operation();
		opera.setAction(Operation.ACTION_ANSWER_TEXT);
		opera.setEventId(quiz.getFollowingID());
		opera.setItemId(quiz.getID());
		opera.setParas(answer);
		DatabaseManager.getInstance(getContext()).saveOrUpdateOpera(opera);
		CommonDao.getInstance(getContext()).dealCache(getContext(), "excute_operation");
	}
	
	protected void addAudioAnswer(String localPath){
		Operation opera = new Operation();
		opera.setAction(Operation.ACTION_ANSWER_AUDIO);
		opera.setEventId(quiz.getFollowingID());
		opera.setItemId(quiz.getID());
		opera.setLocalPath(localPath);
		DatabaseManager.getInstance(getContext()).saveOrUpdateOpera(opera);
		CommonDao.getInstance(getContext()).dealCache(getContext(), "excute_operation");
		// The audio file also gets a remote address built from the quiz's following ID and the
		// local path. That address is recorded alongside the local path through insertFile.
		String url = "http://files.photo-host.example/file/"+quiz.getFollowingID()+"/"+localPath;
		DatabaseManager.getInstance(getContext()).insertFile(url, localPath);
	}
	
	/**
	 * Converts in both directions. An answer that CodeUtils.validateInteger rejects is looked up
	 * among the options, ignoring case, and replaced by its letter. An accepted integer is
	 * replaced by the option text at that index. With options {"red","blue"}, "Blue" becomes "B"
	 * and "1" becomes "blue". Text that matches no option comes back unchanged.
	 */
	protected String getAnswerText(String answer){
		if(!CodeUtils.validateInteger(answer)){
			for(int i = 0 ; i < quiz.getOptions().length; i++){
				if(quiz.getOptions()[i].equalsIgnoreCase(answer)){
					answer = ANSWER_HEADS[i];
					break;
				}
			}
		}else{
			answer = quiz.getOptions()[Integer.parseInt(answer)];
		}
		
		return answer;
	}

	public boolean isReadOnly() {
		return readOnlyFlag;
	}
}
