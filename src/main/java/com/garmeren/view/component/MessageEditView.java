/*
 * Builds an input bar from the message_edit layout, made of a text field and a post button.
 * Posting, by the button or by the keyboard's editor action once setPostBtnVisible has been
 * called, takes non-empty text, clears the field, sends the text to the callback handler under the
 * key "message" and hides the soft keyboard. The keyboard is also hidden whenever the field loses
 * focus. The handler must be set before the first post.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;

public class MessageEditView extends LinearLayout implements View.OnClickListener, TextView.OnEditorActionListener,View.OnFocusChangeListener{
	private EditText postText;
	private ImageButton postBtn;
	private Handler callbackHandler;
	private LayoutInflater mInflater;
	
	public MessageEditView(Context context) {
		super(context);
		mInflater = LayoutInflater.from(context);
        init();
	}
	
	public MessageEditView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mInflater = LayoutInflater.from(context);
        init();
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consuming every touch keeps touches on the bar from reaching views behind it.
		return true;
	}

	public void init(){
		View contentView = mInflater.inflate(R.layout.message_edit,null);
		// The inflated content gets full width and its own height.
		LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		this.addView(contentView,layoutParams);
		postText = (EditText) contentView.findViewById(R.id.postText);
		postText.setOnFocusChangeListener(this);
		postBtn = (ImageButton) contentView.findViewById(R.id.postBtn);
		postBtn.setOnClickListener(this);
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()){
		case R.id.postBtn:
			callback();
			break;
		}
	}
	
	private void callback(){
		String text = postText.getText().toString();
		// Empty text sends nothing and leaves the field and keyboard as they are.
		if(text!=null && text.length()!=0){
			Message msg = new Message();
			msg.setData(new Bundle());
			msg.getData().putString("message", text);
			// The field is cleared as soon as the text is read, so a second press right away finds
			// it empty and sends nothing.
			postText.setText("");
			callbackHandler.sendMessage(msg);
			CommonDao.getInstance().hideSoftKeyboard(postText);
		}
	}

	public Handler getCallbackHandler() {
		return callbackHandler;
	}

	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		if(!hasFocus){
			CommonDao.getInstance().hideSoftKeyboard(postText);
		}
	}
	
	/**
	 * Returns whatever is typed, empty included, and sends nothing to the handler.
	 */
	public String getTextAndReset(){
		String text = postText.getText().toString();
		postText.setText("");
		return text;
	}
	
	public void setHint(CharSequence hint){
		postText.setHint(hint);
	}

	/**
	 * Besides setting the button's visibility, every call makes the field single-line with an end
	 * ellipsis and routes the editor action to callback.
	 */
	public void setPostBtnVisible(int postBtnVisible) {
		postBtn.setVisibility(postBtnVisible);
		postText.setSingleLine();
		postText.setEllipsize(TextUtils.TruncateAt.END);
		postText.setOnEditorActionListener(this);
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// Any editor action posts, whatever its actionId; returning false lets the default
		// handling of the action still run.
		callback();
		return false;
	}
}
