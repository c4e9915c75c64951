/*
 * Audio answer widget. With no saved answer it shows a hold-to-talk button, and once a recording
 * arrives it shows a play button labelled with the recording's duration. Recordings from the
 * hold-to-talk button and from the re-record dialog both reach the same Handler. That Handler
 * stores the local path as the quiz answer and persists it through addAudioAnswer. A long press on
 * the play button offers to record again. setReadOnly replaces the controls with a playback button
 * for the user's own answer, or with a tip saying there is none.
 */
package com.garmeren.view.component.answer;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.HoldTalkButton;
import com.garmeren.view.component.PlayButton;

public class AudioAnswerView extends AnswerView implements View.OnClickListener,View.OnLongClickListener{

	private PlayButton playerBtn;
	private PlayButton yoursBtn;
	private HoldTalkButton recordBtn;
	private TextView tipView;
	
	public AudioAnswerView(Context context) {
		super(context);
	}

	public AudioAnswerView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AudioAnswerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	@Override
	public void init() {
		playerBtn = (PlayButton) findViewById(R.id.playerBtn);
		playerBtn.setOnClickListener(this);
		yoursBtn = (PlayButton) findViewById(R.id.yoursView);
		yoursBtn.setOnClickListener(this);
		tipView = (TextView) findViewById(R.id.tipView);
		playerBtn.setOnLongClickListener(this);

		recordBtn = (HoldTalkButton) findViewById(R.id.recordBtn);
		recordBtn.setCallbackHandler(handler);
		recordBtn.setMainView(recordBtn.getRootView());
		if (quiz.getAnswer() != null && quiz.getAnswer().length() > 0) {
			playerBtn.setVisibility(View.VISIBLE);
			playerBtn.setText(CodeUtils.parseDuration(quiz.getAnswer()));
			recordBtn.setVisibility(View.GONE);
		} else {
			playerBtn.setVisibility(View.GONE);
			recordBtn.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void setReadOnly() {
		readOnlyFlag = true;
		playerBtn.setVisibility(View.GONE);
		recordBtn.setVisibility(View.GONE);
		tipView.setVisibility(View.VISIBLE);
		// The saved answer is the recording's local path, and a null or empty one counts as no
		// answer.
		if(quiz.getAnswer()!=null && quiz.getAnswer().length()>0){
			yoursBtn.setVisibility(View.VISIBLE);
			yoursBtn.setText(CodeUtils.parseDuration(quiz.getAnswer()));
		}else{
			yoursBtn.setVisibility(View.GONE);
			tipView.setText("You have no answer.");
		}
	}

	@Override
	public void load() {
		
	}

	@Override
	public void recycle() {
		
	}

	@Override
	public void triggerTimeout() {
		
	}

	@Override
	public void triggerSubmit() {
		
	}
	
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			playerBtn.setVisibility(View.VISIBLE);
			recordBtn.setVisibility(View.GONE);
			playerBtn.setText("" + msg.getData().getLong("duration"));
			String localPath = msg.getData().getString("path");
			quiz.setAnswer(localPath);
			// The submit flag is set to false on every new answer, as the other answer views do on
			// each change.
			quiz.setSubmitFlag(false);
			addAudioAnswer(localPath);
		}

	};


	@Override
	public void onClick(View view) {
		switch(view.getId()){
			case R.id.playerBtn:
			AudioSwitchPlayer.playOrStopAudio(getContext(), quiz.getAnswer(), playerBtn);
			break;
			case R.id.yoursView:
				AudioSwitchPlayer.playOrStopAudio(getContext(), quiz.getAnswer(), yoursBtn);
			break;
		}
	}
	@Override
	public boolean onLongClick(View view) {
		Alert.showConfirmAlert(getContext(),ApplicationContext.getResString(R.string.WARNING),"Do you want to record a new answer?", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				AudioRecordDialog.show(getContext(), handler, Boolean.valueOf(true), Boolean.valueOf(false));
			}
		});
		// Returning false leaves the long press unconsumed.
		return false;
	}

}
