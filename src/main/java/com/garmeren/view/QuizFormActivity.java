/*
 * Shows an edit form for a quiz tied to an event in DataCache.eventCache. The form is built from
 * the launching intent's extras. init copies the extras into a Quiz template and lets QuizDao
 * configure it. It then shows only the text fields that have values and inflates a question view
 * chosen by the quiz type. Pressing done stops recording and playback, shows a progress dialog and
 * runs UpdateTask, which either updates an existing quiz or queues a new one as an Operation.
 * Audio details from the record dialog are kept in fields that the task reads later.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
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
import com.garmeren.dao.QuizDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.view.component.AudioRecordDialog;
import com.garmeren.view.component.AudioSwitchPlayer;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.ExMediaRecorder;
import com.garmeren.view.component.PlayButton;
import com.garmeren.view.component.answer.QuestionView;

import org.json.JSONObject;

public class QuizFormActivity extends Activity implements View.OnClickListener, View.OnLongClickListener {
	
	private BackButton backBtn;
	private Button doneBtn;
	private EditText titleView;
	private EditText contentView;
	private EditText extraInfoView;
	private EditText fileUrlView;
	private LinearLayout container;
	
	private QuestionView questionView;
	/**
	 * Looked up by eventId in init, which finishes the activity when it is absent; closeActivity
	 * and UpdateTask both dereference it.
	 */
	private DeviceLocationInfo event;
	private Integer eventId;
	/**
	 * Holds the values passed in the extras; it decides which fields are shown and which question
	 * layout is used, and its ID chooses between update and add.
	 */
	private Quiz template;
	private ProgressDialog progress;
	/**
	 * Set together with fileName and duration by the record dialog's Handler; path gates playback,
	 * and a non-null fileName adds an audioUrl to a newly queued quiz.
	 */
	private String path;
	private String fileName;
	/**
	 * Shown on the play button followed by a double quote, so 12 is displayed as 12".
	 */
	private Long duration=0L; 
	private ImageButton recordBtn;
	private PlayButton playBtn;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_quiz_form);
		
		init();
	}
		
	private void init(){
		backBtn = (BackButton)findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		doneBtn = (Button)findViewById(R.id.doneBtn);
		doneBtn.setOnClickListener(this);
		
		recordBtn=(ImageButton)findViewById(R.id.recordBtn);
		recordBtn.setOnClickListener(this);
		
		playBtn=(PlayButton)findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		playBtn.setOnLongClickListener(this);
		
		titleView = (EditText)findViewById(R.id.titleView);
		contentView = (EditText)findViewById(R.id.contentView);
		extraInfoView = (EditText)findViewById(R.id.extraInfoView);		
		
		container = (LinearLayout)findViewById(R.id.container);
		
		fileUrlView = (EditText)findViewById(R.id.fileUrlView);
		
		TextView tv = (TextView)findViewById(R.id.formName);		
		tv.setText(ApplicationContext.getResString(R.string.EDIT));
		
		template = new Quiz();
		
		Intent intent = getIntent();
		Bundle para = intent.getExtras();
		if ( para != null ){
			if ( para.containsKey("eventId")){
				eventId = para.getInt("eventId");		
				event = DataCache.eventCache.get(eventId);
				// An event id that is not in the cache ends the activity before any view is
				// filled, because saving and closing both need the event.
				if ( event == null ){
					this.finish();
					return;
				}												
				// Links the quiz to its event through the following id.
				template.setFollowingID(eventId);
			}
			if ( para.containsKey("quizId")){
				template.setID(para.getInt("quizId"));
			}
			if ( para.containsKey("title")){
				template.setTitle(para.getString("title"));
			}
			if ( para.containsKey("content")){
				template.setContent(para.getString("content"));
			}
			if ( para.containsKey("extraInfo")){
				template.setExtraInfo(para.getString("extraInfo"));
			}
			if ( para.containsKey("fileUrl")){
				template.setFileUrl(para.getString("fileUrl"));
			}
			if ( para.containsKey("selection")){
				template.setSelection(para.getString("selection"));
			}
			if ( para.containsKey("answerKey")){
				template.setAnswerKey(para.getString("answerKey"));
			}
			// Runs after every extra is copied, so it sees the complete template; the type used
			// below to pick the layout is read after this call.
			QuizDao.getInstance().configQuiz(template);			
		}else{
			this.finish();
		}
		configField();
		
		// pick the question layout by quiz type: 2, 3, 6, 7 use a text answer, 1 and 5 a selection
		LayoutInflater mInflater = LayoutInflater.from(this);
		if ( template == null ){
			questionView = (QuestionView)mInflater.inflate(R.layout.question_normal, null);
		}else{
			if ( template.getType().intValue() == 3 || template.getType().intValue() == 2
					|| template.getType().intValue() == 6 || template.getType().intValue() == 7){
				questionView = (QuestionView)mInflater.inflate(R.layout.question_text, null);
			}else if ( template.getType().intValue() == 1 || template.getType().intValue() == 5 ){
				questionView = (QuestionView)mInflater.inflate(R.layout.question_select, null);
			}else{
				questionView = (QuestionView)mInflater.inflate(R.layout.question_normal, null);
			}
		}
		// The question view is filled from the template before it is added, and its getQuiz later
		// supplies the selection and answer key that are saved.
		questionView.fill(template);
		container.addView(questionView);
		questionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));	
	}
	
	@Override
	public void onClick(View v) {
		switch ( v.getId() ){
		case R.id.backBtn:
			// Recording and playback are released before leaving, the same as in submit.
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
			// Playback only starts once a recording has set a non-empty path.
			if(path!=null&&path.length()>0)
				AudioSwitchPlayer.playOrStopAudio(this, path,playBtn);
			break;
		default:
			break;
		}
	}	
	
	/**
	 * Each of the four text fields is shown only when its template value is non-empty; for
	 * example, a null or "" title hides titleView.
	 */
	private void configField(){
		if ( template != null ){ 		
			if ( template.getTitle() != null && template.getTitle().length() > 0 ){
				titleView.setVisibility(View.VISIBLE);
				titleView.setText(template.getTitle());
			}else{
				titleView.setVisibility(View.GONE);
			}
			if ( template.getContent() != null && template.getContent().length() > 0 ){
				contentView.setVisibility(View.VISIBLE);				
				contentView.setText(template.getContent());
			}else{
				contentView.setVisibility(View.GONE);
			}
			if ( template.getExtraInfo() != null && template.getExtraInfo().length() > 0 ){
				extraInfoView.setVisibility(View.VISIBLE);
				extraInfoView.setText(template.getExtraInfo());
			}else{
				extraInfoView.setVisibility(View.GONE);
			}
			if ( template.getFileUrl() != null && template.getFileUrl().length() > 0 ){
				fileUrlView.setVisibility(View.VISIBLE);
				fileUrlView.setText(template.getFileUrl());
			}else{
				fileUrlView.setVisibility(View.GONE);
			}
			// The record button is hidden whenever a template exists; recording stays reachable
			// through a long press on the play button.
			recordBtn.setVisibility(View.GONE);
		}		
	}
	
	private void submit(){
		ExMediaRecorder.recycle();
		AudioSwitchPlayer.forceStop();
		// The upload runs asynchronously. closeActivity is called once the task has finished and
		// its progress dialog is dismissed.
		addQuiz();
	}
	
	/**
	 * Runs from onPostExecute on the UI thread, after the progress dialog is dismissed; it flags
	 * the event with setUpdateQuizFlag and ends with RESULT_OK.
	 */
	private void closeActivity(){
		event.setUpdateQuizFlag(true);
		Intent mIntent = new Intent();  
		setResult(Activity.RESULT_OK, mIntent);	
		
		Bundle bd = new Bundle();
		mIntent.putExtras(bd);
        finish();
	}		

	private void showRecordDialog() {
		// The Handler is created on the UI thread, so handleMessage can update the buttons; a new
		// recording overwrites the previous duration, path and fileName.
		AudioRecordDialog.showAndRecord(this, new Handler() {
			@Override
			public void handleMessage(Message msg) {
				duration = msg.getData().getLong("duration");
				path = msg.getData().getString("path");
				fileName = msg.getData().getString("fileName");
				
				playBtn.setVisibility(View.VISIBLE);
				recordBtn.setVisibility(View.GONE);
				
				playBtn.setText(duration+"\"");
			}

		}, false, false);
	}
	
	private void addQuiz() {
		// The dialog is shown before the task starts so that onPostExecute always has it to
		// dismiss.
		progress = Alert.showProgress(this);		
		new UpdateTask().execute();
	}
	
	@Override  
    public boolean onLongClick(View v){ 
			// A long press asks for confirmation first, because a new recording replaces the
			// stored path and fileName.
			Alert.showConfirmAlert(this, ApplicationContext.getResString(R.string.WARNING), ApplicationContext.getResString(R.string.QUESTION_REPLACE_AUDIO)
				, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						showRecordDialog();						
					}
				});
        return false;  
    } 
	
	class UpdateTask extends AsyncTask {
		
		private boolean ret = false;	
		
		@Override
		protected Object doInBackground(Object... params) {
			// The field text is read when the task runs, so it captures what was typed up to
			// pressing done.
			String title = titleView.getText().toString();
			String content = contentView.getText().toString();
			String extraInfo = extraInfoView.getText().toString();
			
			Quiz q = questionView.getQuiz();
			String fileUrl = fileUrlView.getText().toString();			 
			
			// A positive ID means an existing quiz, which is updated directly through QuizDao; for
			// example, ID 15 is updated, while 0 or a negative ID takes the queued branch.
			if ( template.getID().intValue() > 0 ){				
				ret = QuizDao.getInstance().updateQuiz( event.getID().toString(), template.getID().toString(), title,
						content,extraInfo, q.getSelection(),q.getAnswerKey(), null, fileUrl, null);					    					
			}else{
				// new quizzes are queued as an operation and executed later
				JSONObject json = new JSONObject();				
				try{
					json.put("id", eventId.toString());
					// Records the moment the quiz was queued, in epoch milliseconds.
					json.put("takentime",  System.currentTimeMillis());
					
					json.put("content",  content);
					json.put("title",  title);
					json.put("extraInfo",  extraInfo);
					json.put("answerKey",  q.getAnswerKey());
					json.put("selection",  q.getSelection());
					json.put("fileUrl",  fileUrl);					
					// The audio entry is added only when a recording produced a file name, and its
					// path combines the event id with that name.
					if ( fileName != null )
						json.put("audioUrl",  "http://files.photo-host.example/file/"+event.getID()+"/"+fileName );
				}catch(Exception e){
					// A JSON error is printed, and whatever was already put into the object is
					// still queued.
					e.printStackTrace();
				}
				
				Operation op = new Operation();
				// A positive eventId is stored as the operation's event id; zero or a negative
				// value is negated into a local id, so -4 becomes local id 4.
				if(eventId>0)
					op.setEventId(eventId);
				else
					op.setLocalId(-eventId);
				op.setId(template.getID());
				op.setAction(Operation.ACTION_ADD_QUIZ);
				op.setParas(json.toString());
				// The operation is stored first and then handed to CommonDao.dealCache with the
				// excute_operation key.
				DatabaseManager.getInstance().saveOrUpdateOpera(op);
				CommonDao.getInstance().dealCache(QuizFormActivity.this, "excute_operation");
				
				// On the queued path, success means the operation was stored, not that the quiz
				// reached the server.
				ret = true;				
			}			
						
			return null;
		}		
		
		@Override
		protected void onPostExecute(Object result) {
			// closeActivity runs after the dialog is dismissed, whatever value ret holds.
			if ( progress != null )
				progress.dismiss();				
			closeActivity();
		}		
	}
	
}
