/*
 * Builds a form for adding a quiz to the event whose id arrives in the "eventId" extra, and shapes
 * the form after a template quiz taken from the cached quiz list. init reads the extras and picks
 * the template. It then collects the "#" picture keys that are already taken, lets configField
 * show or hide the inputs, and inflates a question view chosen by the template type. A recording
 * fills path, fileName, duration and size through a Handler. submit stops recording and playback,
 * queues an add-quiz Operation carrying a JSON payload, and finishes with RESULT_OK.
 */
package com.garmeren.view;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ExMediaRecorder;
import com.garmeren.view.component.PhotoView;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.answer.QuestionView;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;

public class AddQuizFormActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	private BackButton backBtn;
	private Button doneBtn;
	private PlayButton playBtn;
	private ImageButton recordBtn;
	private EditText titleView;
	private EditText contentView;
	private EditText extraInfoView;
	private QuestionView questionView;
	private LinearLayout container;
	private PhotoView sampleView;
	private EditText fileUrlView;
	private EditText audioView;
	
	private DeviceLocationInfo event;
	/**
	 * Event id taken from the intent; a non-positive value is stored as a local id in addQuiz.
	 */
	private Integer eventId;
	/**
	 * Results of a recording, written by the handler in showRecordDialog; path stays null until a
	 * recording is delivered, and both playback and addQuiz check it first.
	 */
	private Long size = 0L;
	private Long duration = 0L;
	private String path;
	private String fileName;
	/**
	 * Quiz whose non-empty fields decide which inputs appear; null when the cached quiz list is
	 * empty.
	 */
	private Quiz template;
	private int index = 1;
	/**
	 * Picture keys already held by existing quizzes, so configField does not propose the same
	 * photo twice.
	 */
	private Set<String> picIndex = new HashSet<String>();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_quiz_form);
		init();
	}
	
	private void init() {
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		doneBtn = (Button) findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		recordBtn = (ImageButton) findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		playBtn = (PlayButton) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setOnLongClickListener(this);
		titleView = (EditText) findViewById(R.id.titleView);
		contentView = (EditText) findViewById(R.id.contentView);
		extraInfoView = (EditText) findViewById(R.id.extraInfoView);
		container = (LinearLayout) findViewById(R.id.container);
		fileUrlView = (EditText) findViewById(R.id.fileUrlView);
		audioView = (EditText) findViewById(R.id.audioView);
		sampleView = (PhotoView) findViewById(R.id.sampleView);
		
		TextView formName = (TextView) findViewById(R.id.formName);
		formName.setText(ApplicationContext.getResString(R.string.ADD_QUIZ));
		
		Intent intent = getIntent();
		Bundle para = intent.getExtras();
		if (para != null) {
			if (para.containsKey("eventId")) {
				eventId = para.getInt("eventId");
			}
		} else {
			finish();
		}

		// event stays null if the cache has no entry for this id; closeActivity checks for that.
		event = DataCache.eventCache.get(eventId);
		
		template = findTemplate();
		
		// collect picture keys already used by existing quizzes
		if (DataCache.quizList != null && DataCache.quizList.size() > 0) {
			for (Quiz q : DataCache.quizList) {
				if (q.getFileUrl() != null && q.getFileUrl().length() > 0
						&& q.getFileUrl().startsWith("#")) {
					picIndex.add(q.getFileUrl());
				}
			}
		}
		
		configField();

		LayoutInflater mInflater = LayoutInflater.from(this);
		// The layout follows the template type: 2, 3, 6 and 7 get the text layout, 1 and 5 get the
		// select layout, and any other type, or no template at all, gets the normal layout.
		if (template == null) {
			questionView = (QuestionView) mInflater.inflate(R.layout.question_normal, null);
		} else if ((template.getType().intValue() == 3) 
				|| (template.getType().intValue() == 2)
				|| (template.getType().intValue() == 6)
				|| (template.getType().intValue() == 7)) {
			questionView = (QuestionView) mInflater.inflate(R.layout.question_text, null);	 
		} else if ((template.getType().intValue() == 1) 
				|| (template.getType().intValue() == 5)) {
			questionView = (QuestionView) mInflater.inflate(R.layout.question_select, null);	
		} else {
			questionView = (QuestionView) mInflater.inflate(R.layout.question_normal, null);
		}
		// The view is handed the template even when it is null.
		questionView.init(template);
		container.addView(questionView);
        questionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	// prefers the first quiz with answer flag 1, otherwise the first quiz
	private Quiz findTemplate() {
		if(DataCache.quizList != null && DataCache.quizList.size() > 0) {
			for(Quiz q : DataCache.quizList) {
				if(q.getAnswerFlag().intValue() == 1) {
					return q;
				}
			}
			return DataCache.quizList.get(0);
		}
		return null;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (questionView != null) {
			questionView.recycle();
		}
		// Releases what the question view and the sample photo view hold when the activity goes
		// away.
		sampleView.recycle();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
			case R.id.backBtn:
				// Stops any recording and playback before leaving, so neither keeps running after
				// the form closes.
				ExMediaRecorder.recycle();
				AudioSwitchPlayer.forceStop();
				finish();
				break;
			case R.id.doneBtn:
				submit();
				break;
			case R.id.recordBtn:
				showRecordDialog();
				break;
			case R.id.playBtn:
				// Plays only after a recording has delivered a path.
				if (path != null && path.length() > 0) {
					AudioSwitchPlayer.playOrStopAudio(this, path, playBtn);
				}
				break;
		}
	}
	
	private void configField() {
		if (template != null) {
			// Each text input is shown only when the template has a non-empty value for it.
			if (template.getTitle() != null && template.getTitle().length() > 0) {
				titleView.setVisibility(View.VISIBLE);
			} else {
				titleView.setVisibility(View.GONE);
			}
			
			if (template.getContent() != null && template.getContent().length() > 0) {
				contentView.setVisibility(View.VISIBLE);
			} else {
				contentView.setVisibility(View.GONE);
			}
			
			if (template.getExtraInfo() != null && template.getExtraInfo().length() > 0) {
				extraInfoView.setVisibility(View.VISIBLE);
			} else {
				extraInfoView.setVisibility(View.GONE);
			}

			if (template.getFileUrl() != null && template.getFileUrl().length() > 0) {
				fileUrlView.setVisibility(View.VISIBLE);
				if (DataCache.photoList != null) {
					// pick the first "#" photo not yet used by another quiz
					for(Photo p : DataCache.photoList) {
						// Takes the first photo whose title starts with a single "#" and is not
						// yet used; for titles "##a", "#1" (used) and "#2", the form gets "#2".
						if (p.getTitle() != null && p.getTitle().startsWith("#")
								&& !p.getTitle().startsWith("##")
								&& !picIndex.contains(p.getTitle())) {
							fileUrlView.setText(p.getTitle());
							sampleView.setPhotoUrl(p.getUrl());
							sampleView.load();
							sampleView.setVisibility(View.VISIBLE);
							break;
						}
					}
				}
			} else {
				fileUrlView.setVisibility(View.GONE);
			}
		
			// A "#" template audio key is copied into audioView, whose text addQuiz later sends as
			// audioUrl even though the field is hidden; any other non-empty template audio offers
			// recording instead.
			if (template != null) {
				if (template.getAudioUrl() != null && template.getAudioUrl().length() > 0) {
					if (template.getAudioUrl().startsWith("#")) {
						audioView.setText(template.getAudioUrl());
						recordBtn.setVisibility(View.GONE);
					} else {
						recordBtn.setVisibility(View.VISIBLE);
					}
				} else {
					recordBtn.setVisibility(View.GONE);
				}
				audioView.setVisibility(View.GONE);
			} else {
				audioView.setVisibility(View.VISIBLE);
			}
			// With a template the file URL field ends up hidden, but the text chosen above is
			// still read by addQuiz.
			fileUrlView.setVisibility(View.GONE);
		} else {
			// Without a template only the file URL field is made visible.
			fileUrlView.setVisibility(View.VISIBLE);
		}		
	}

	private void submit() {
		// Recorder and player are stopped before the quiz is built, so the recorded file is
		// complete when it is queued.
		ExMediaRecorder.recycle();
		AudioSwitchPlayer.forceStop();
		addQuiz();
		closeActivity();
	}
	
	private void closeActivity() {
		if (event != null) {
			// Marks the event as having changed quizzes before RESULT_OK is returned to the
			// caller.
			event.setUpdateQuizFlag(true);
		}
		
		Intent intent = new Intent();
		setResult(Activity.RESULT_OK, intent);
		Bundle bundle = new Bundle();			
		intent.putExtras(bundle);
		
		finish();
	}
	
	private void showRecordDialog() {
		AudioRecordDialog.showAndRecord(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				// Reads the recording details from the message bundle keys set by
				// AudioRecordDialog, then swaps the record button for the play button.
				duration = msg.getData().getLong("duration");
				path = msg.getData().getString("path");
				fileName = msg.getData().getString("fileName");
				size = msg.getData().getLong("size");
				playBtn.setVisibility(View.VISIBLE);
				recordBtn.setVisibility(View.GONE);
				// The label shows the duration followed by a double quote, so a duration of 12
				// reads 12".
				playBtn.setText(String.valueOf(duration) + '"');
			}
		}, false, false);
	}

	private void addQuiz() {
        String title = titleView.getText().toString();
        String content = contentView.getText().toString();
        String extraInfo = extraInfoView.getText().toString();
        // The answer key and selection come from the question view, so they follow whichever
        // layout init inflated.
        Quiz q = questionView.getQuiz();
        String fileUrl = fileUrlView.getText().toString();
        String audio = audioView.getText().toString();
        JSONObject json = new JSONObject();
		try {
			// The id is sent as a string, negative local ids included.
			json.put("id", eventId.toString());
			json.put("takentime", System.currentTimeMillis());
			json.put("content", content);
			json.put("title", title);
			json.put("extraInfo", extraInfo);
			json.put("answerKey", q.getAnswerKey());
			json.put("selection", q.getSelection());
			json.put("fileUrl", fileUrl);
			// A "#" audio key from the template takes priority over a new recording; a recording
			// gets a URL built from the event id and the file name.
			if (audio != null && audio.length() > 0) {
				json.put("audioUrl", audio);
			} else if (path != null && path.length() > 0) {
				json.put("audioUrl", "http://files.photo-host.example/file/" + event.getID() + '/' + fileName);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		
		Operation op = new Operation();
		// Positive ids go to eventId; any other id is negated into localId, so -4 becomes localId
		// 4.
		if (eventId > 0) {
			op.setEventId(eventId);
		} else {
			op.setLocalId(-eventId);
		}
		
		if (path != null && path.length() > 0) {
			// Registers the local recording file under the remote URL built from the operation's
			// event id and file name.
			op.setLocalPath(path);
			op.setUrl(fileName);
			DatabaseManager.getInstance(this).insertFile("http://files.photo-host.example/file/" + op.getEventId() + '/' 
					+ op.getUrl(), path);
		}
		
		op.setAction(Operation.ACTION_ADD_QUIZ);
		op.setParas(json.toString());
		DatabaseManager.getInstance(this).saveOrUpdateOpera(op);
		
		// After the operation is saved, the cache layer is asked to run the queued operations.
		CommonDao.getInstance(this).dealCache(this, "excute_operation");	
	}

	@Override
	public boolean onLongClick(View view) {
		// A long press on the play button asks for confirmation before recording again over the
		// current audio.
		Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING),
				ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int which) {
						showRecordDialog();
					}
		});
		// Returning false reports the long press as not consumed.
		return false;
	}

}
