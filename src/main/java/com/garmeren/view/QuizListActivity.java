/*
 * Shows one event's quizzes as a numbered, color-coded grid, counts the time spent on them, and
 * sends answers or clear commands to the server. onCreate finds the event in DataCache.eventCache
 * by the "eventId" extra and closes the screen if it is missing. Each onResume calls refresh,
 * which rebuilds quizes from DataCache.quizList and sets button visibility from the event's
 * startup mode. TimerThread posts a message every second to TimerHandler, which adds to the
 * event's spend time on the UI thread. AddAnswerTask uploads unsubmitted answers in batches, and
 * CommandTask sends submit or clear commands, then resets local state and closes the screen.
 */
package com.garmeren.view;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommentDao;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.PopMenu;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.handler.RefreshHandler;

import java.util.ArrayList;
import java.util.List;

public class QuizListActivity extends Activity implements SensorEventListener,
		View.OnClickListener, RefreshHandler, CallbackHandler {
	private TextView titleView;
	private ImageButton addBtn;
	private ImageButton submitBtn;
	private ImageButton startBtn;
	private ImageButton quitBtn;
	private BackButton backBtn;
	private GridView gridView;
	/**
	 * Filtered copy of DataCache.quizList that refresh clears and refills; the grid adapter and
	 * both click handlers index into it by grid position.
	 */
	private List<Quiz> quizes = new ArrayList<Quiz>();

	private TimerThread timerThread;
	private TimerHandler timerHandler;
	private TextView timerView;

	private QuizGridAdapter gridAdapter;
	/**
	 * The event whose quizzes are listed; every method after onCreate reads it, and it is non-null
	 * unless the activity is already finishing.
	 */
	private DeviceLocationInfo event;
	private ProgressDialog progressDialog;
	/**
	 * These codes go to CommentDao.addAnswer as its type argument; on success CommandTask clears
	 * only wrong answers for COMMAND_CLEARWRONG and all answers for any other code.
	 */
	private final static String COMMAND_SUBMIT = "3";
	private final static String COMMAND_CLEARALL = "4";
	private final static String COMMAND_CLEARWRONG = "5";

	/**
	 * Stays false through the first onResume after onCreate, so addAnswer is skipped there and
	 * runs only on later resumes, e.g. on return from QuizDetailActivity.
	 */
	private boolean initFlag = false;

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {

	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		if (this.event == null)
			return;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.quiz_list);
		Intent intent = getIntent();
		Bundle extras = intent.getExtras();
		// event is set only when the extra is present and the id is in the cache; otherwise it
		// stays null and the next check closes the screen.
		if (extras.containsKey("eventId"))
			event = DataCache.eventCache.get(extras.getInt("eventId"));
		if (event == null)
			finish();
		else {
			// The handler must exist before any TimerThread starts, because the thread sends to
			// it; it is created on the UI thread, so its ticks run there.
			timerHandler = new TimerHandler();
			init();
			// The timer resumes at once only if time was already spent; with zero spend time it is
			// started by goQuiz when a quiz is first opened.
			if (event.getSpendTime() > 0) {
				timerThread = new TimerThread();
				timerThread.start();
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// init has already read the previous navigate label for the back button, so this sets the
		// label that later screens will read.
		CommonDao.getInstance().setNavigate(
				ApplicationContext.getResString(R.string.QUIZ));
		titleView.setText(ApplicationContext.getResString(R.string.QUIZ));
		refresh();
		int correctCount = 0;
		// A quiz counts as correct only when both answer and key are non-null and match ignoring
		// case, e.g. 3 such quizzes out of 5 give the title "3/5".
		for (Quiz q : quizes)
			if (q.getAnswer() != null && q.getAnswerKey() != null
					&& q.getAnswer().equalsIgnoreCase(q.getAnswerKey()))
				correctCount++;
		titleView.setText(correctCount + "/" + quizes.size());
		// In test or study mode, returning to this screen uploads any answers given since the last
		// upload.
		if ((event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST
				.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY
				.byteValue()) && initFlag)
			addAnswer();
		initFlag = true;
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Clearing the flag ends the loop only after the current sleep, so one more tick may still
		// be posted.
		if (timerThread != null)
			timerThread.run = false;
		super.onDestroy();
	}

	/**
	 * Posts one empty message per second until run is cleared; interrupts are caught and the loop
	 * goes on.
	 */
	class TimerThread extends Thread {
		boolean run = true;

		@Override
		public void run() {
			while (run) {
				try {
					timerHandler.sendEmptyMessage(0);
					sleep(1000);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	class TimerHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Each tick adds a fixed 1000 ms whatever the real delay was, then the total is shown
			// through DateUtils.timerTicker.
			event.setSpendTime(event.getSpendTime() + 1000L);
			timerView.setText(DateUtils.timerTicker(event.getSpendTime()));
		}
	}

	@Override
	public void onStop() {
		super.onStop();

	}

	private void init() {
		titleView = (TextView) findViewById(R.id.titleView);
		timerView = (TextView) findViewById(R.id.timerView);
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		backBtn.setOnClickListener(this);
		submitBtn = (ImageButton) findViewById(R.id.submitBtn);
		submitBtn.setOnClickListener(this);
		startBtn = (ImageButton) findViewById(R.id.startBtn);
		startBtn.setOnClickListener(this);
		quitBtn = (ImageButton) findViewById(R.id.quitBtn);
		quitBtn.setOnClickListener(this);
		addBtn = (ImageButton) findViewById(R.id.addBtn);
		addBtn.setOnClickListener(this);
		gridView = (GridView) findViewById(R.id.gridView);
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Quizzes with a negative ID are listed but cannot be opened.
				Quiz q = quizes.get(position);
				if (q.getID().intValue() < 0)
					return;

				// The study-mode limit applies only to an unanswered quiz that has a key, on an
				// event and quiz not owned by the current user; all other taps open the quiz
				// directly.
				if ((q.getAnswer() == null || q.getAnswer().length() == 0)
						&& q.getAnswerKey() != null
						&& q.getAnswerKey().length() > 0
						&& !CommonDao.getInstance().isOwner(event.getEMail(),
								event.getAccountID())
						&& !CommonDao.getInstance().isOwner(null,
								q.getAccountID())) {
					// in study mode only the first unanswered quiz may be opened
					if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY
							.byteValue()) {
						// Scans from the start for the first unanswered quiz and opens it only if
						// it is the tapped one, e.g. with indexes 0 and 1 answered, tapping index
						// 2 opens it but tapping index 4 does nothing.
						for (int i = 0; i < quizes.size(); i++) {
							Quiz quiz = quizes.get(i);
							if (quiz.getAnswer() == null
									|| quiz.getAnswer().length() == 0) {
								if (i == position)
									goQuiz(quiz);
								break;
							}
						}
						return;
					}
				}
				goQuiz(q);
			}

		});

		// The add button shows only when the event's rank check allows posting.
		if (event.canPostDataByRank())
			addBtn.setVisibility(View.VISIBLE);
		else
			addBtn.setVisibility(View.GONE);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.addBtn:
			Intent addQuizIntent = new Intent(this, AddQuizFormActivity.class);
			Bundle addQuizPara = new Bundle();
			addQuizPara.putInt("eventId", event.getID());
			addQuizIntent.putExtras(addQuizPara);
			// Request code 20 is matched in onActivityResult.
			startActivityForResult(addQuizIntent, 20);
			break;
		case R.id.submitBtn:
			Alert.showConfirmAlert(QuizListActivity.this, ApplicationContext
					.getResString(R.string.WARNING),
					"Do you want to submit your answers?",
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							sendCommand(COMMAND_SUBMIT);
						}

					});
			break;
		case R.id.startBtn:
			// Opens the first unanswered quiz, or the first quiz if all are answered; an empty
			// list does nothing.
			if (quizes != null && quizes.size() > 0) {
				for (Quiz quiz : quizes) {
					if (quiz.getAnswer() == null || quiz.getAnswer().length() == 0) {
						goQuiz(quiz);
						return;
					}
				}
				goQuiz(quizes.get(0));
			}
			break;
		case R.id.quitBtn:
			// The order of these entries is what the listener's positions 0 and 1 rely on: 0
			// clears all answers, 1 clears wrong ones.
			List<String> nameList = new ArrayList<String>();
			nameList.add("Clean all answers");
			nameList.add("Clean wrong answers");

			List<Integer> actionList = new ArrayList<Integer>();
			actionList.add(new Integer(0));
			actionList.add(new Integer(1));
			PopMenu.show(QuizListActivity.this,
					new PopMenu.OnItemClickListener() {
						@Override
						public void onItemClick(int position) {
							if (position == 0) {
								Alert.showConfirmAlert(QuizListActivity.this,
										ApplicationContext
												.getResString(R.string.WARNING),
										"Do you want to erase your answers?",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												sendCommand(COMMAND_CLEARALL);
											}

										});
							} else if (position == 1) {
								Alert.showConfirmAlert(QuizListActivity.this,
										ApplicationContext
												.getResString(R.string.WARNING),
										"Do you want to clear your wrong answers?",
										new DialogInterface.OnClickListener() {

											@Override
											public void onClick(
													DialogInterface dialog,
													int which) {
												sendCommand(COMMAND_CLEARWRONG);
											}

										});
							}
						}
					}, 85, nameList, null, actionList, quitBtn);
			break;
		}
	}

	@Override
	public void callback(Object... paras) {

	}

	private class QuizGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// getView colors each cell from the quiz's answer state and labels it with its 1-based
			// position.
			return quizes != null ? quizes.size() : 0;
		}

		@Override
		public Quiz getItem(int position) {
			return quizes.get(position);
		}

		@Override
		public long getItemId(int position) {
			return quizes.get(position).getID().intValue();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = new TextView(QuizListActivity.this);

				((TextView) convertView).setTextColor(CodeUtils
						.convertColor("ff000000"));
				((TextView) convertView).setTextSize(14);
				((TextView) convertView).setGravity(Gravity.CENTER);
				// Each cell is a fifth of the device width tall, taken from CommonDao.
				convertView
						.setLayoutParams(new AbsListView.LayoutParams(
								AbsListView.LayoutParams.MATCH_PARENT, CommonDao
										.getInstance().getDevice_width() / 5));
			}
			Quiz q = quizes.get(position);
			// Test mode shows only answered (light blue) or unanswered (white). Other modes show
			// light blue for an answer with no key, green for a match ignoring case, yellow for a
			// type 1 answer of "-1", red for any other mismatch, and white for no answer.
			if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST
					.byteValue()) {
				if (q.getAnswer() != null && q.getAnswer().length() > 0)
					convertView.setBackgroundResource(R.color.littleblue);
				else
					convertView.setBackgroundResource(R.color.white);
			} else {
				if (q.getAnswer() != null && q.getAnswer().length() > 0) {
					if (q.getAnswerKey() == null || q.getAnswerKey().length() == 0) {
						convertView.setBackgroundResource(R.color.littleblue);
					} else if (q.getAnswer().equalsIgnoreCase(q.getAnswerKey()))
						convertView.setBackgroundResource(R.color.green);
					else {
						if (q.getType().intValue() == 1
								&& q.getAnswer().equals("-1"))
							convertView.setBackgroundResource(R.color.yellow);
						else
							convertView.setBackgroundResource(R.color.red);
					}
				} else
					convertView.setBackgroundResource(R.color.white);
			}

			((TextView) convertView).setText((position + 1) + "");
			return convertView;
		}
	}

	public void goQuiz(Quiz quiz) {
		// In test or study mode with no time spent yet, opening a quiz starts the timer.
		if (event.getSpendTime() == 0
				&& (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST
						.byteValue() || event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY
						.byteValue())) {
			timerThread = new TimerThread();
			timerThread.start();
		}
		Intent goQuizIntent = new Intent(this, QuizDetailActivity.class);
		Bundle goQuizPara = new Bundle();
		goQuizPara.putInt("eventId", event.getID());
		goQuizPara.putInt("quizId", quiz.getID());
		goQuizIntent.putExtras(goQuizPara);
		startActivity(goQuizIntent);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent paras) {
		super.onActivityResult(requestCode, resultCode, paras);
		// A successful result for request code 6 or 20 closes this list; for 20, which comes from
		// the add-quiz form, the event's update-quiz flag is set first.
		if (resultCode == RESULT_OK) {
			if (requestCode == 6)
				finish();
			if (requestCode == 20) {
				event.setUpdateQuizFlag(true);
				finish();
			}
		}
	}

	public void clearAnswer() {
		if (quizes != null) {
			for (Quiz q : quizes) {
				// Resetting the submit flag as well lets addAnswer send the quiz again once it is
				// answered.
				q.setAnswer(null);
				q.setSubmitFlag(false);
			}
		}
	}

	public void clearWrongAnswer() {
		if (quizes != null) {
			for (Quiz q : quizes) {
				// Quizzes without a key keep their answers; a quiz with a key whose answer differs
				// from it exactly, including an unanswered one, is reset.
				if (q.getAnswerKey() != null && !q.getAnswerKey().equals(q.getAnswer())) {
					q.setAnswer(null);
					q.setSubmitFlag(false);
				}
			}
		}
	}

	@Override
	public void refresh(Object... paras) {
		// hasAnswer looks at every cached quiz, including those that the postPhotoFlag filter
		// below leaves out.
		quizes.clear();
		boolean hasAnswer = false;
		if (DataCache.quizList != null)
			for (Quiz q : DataCache.quizList) {
				if (!hasAnswer && q.getAnswer() != null
						&& q.getAnswer().length() > 0)
					hasAnswer = true;
				// When postPhotoFlag is 1, only quizzes posted by the event's own account are
				// listed.
				if (event.getPostPhotoFlag().byteValue() == 1) {
					if (event.getAccountID().equals(q.getAccountID()))
						quizes.add(q);
				} else
					quizes.add(q);
			}
		// Test mode offers Submit once any answer exists and Start before that; study mode always
		// offers Start; other modes show neither.
		if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST
				.byteValue()) {
			if (hasAnswer) {
				submitBtn.setVisibility(View.VISIBLE);
				startBtn.setVisibility(View.GONE);
			} else {
				submitBtn.setVisibility(View.GONE);
				startBtn.setVisibility(View.VISIBLE);
			}
		} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY
				.byteValue()) {
			startBtn.setVisibility(View.VISIBLE);
			submitBtn.setVisibility(View.GONE);
		} else {
			submitBtn.setVisibility(View.GONE);
			startBtn.setVisibility(View.GONE);
		}
		if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST
				.byteValue()
				|| event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY
						.byteValue()) {
			if (hasAnswer)
				quitBtn.setVisibility(View.VISIBLE);
			else
				quitBtn.setVisibility(View.GONE);
			timerView.setVisibility(View.VISIBLE);
		} else {
			quitBtn.setVisibility(View.GONE);
			timerView.setVisibility(View.GONE);
		}
		// A fresh adapter is set each time so the grid redraws from the rebuilt list.
		gridAdapter = new QuizGridAdapter();
		gridView.setAdapter(gridAdapter);
	}

	public void addAnswer() {
		// Reads DataCache.quizList directly, so quizzes hidden by the refresh filter are uploaded
		// too.
		if (DataCache.quizList != null) {
			AddAnswerTask task = new AddAnswerTask();
			String id1 = "";
			String answer1 = "";
			String type1 = "";
			String id2 = "";
			String answer2 = "";
			String correctanswer2 = "";
			String type2 = "";

			// unsubmitted answers are batched into comma-separated lists per answer type
			for (Quiz q : DataCache.quizList) {
				// Quizzes with a negative ID, ones already submitted, and ones with no answer are
				// skipped.
				if (q.getID().intValue() < 0)
					continue;
				if (q.hasSubmit() || q.getAnswer() == null
						|| q.getAnswer().length() == 0)
					continue;
				// A type 3 quiz with no key is sent as its own request of type "1", and its
				// correct flag is always "0" because equalsIgnoreCase(null) is false; with a key
				// it joins batch 2, and commas and semicolons in its answer become spaces so the
				// comma-joined lists stay aligned.
				if (q.getType().intValue() == 3) {
					if (q.getAnswerKey() == null || q.getAnswerKey().length() <= 0)
						task.addAnswerInList(q.getID().toString(), q.getAnswer(), 
								q.getAnswer().equalsIgnoreCase(q.getAnswerKey()) ? "1"
										: "0", "1");
					else {
						if (id2.length() > 0) {
							id2 += ",";
							answer2 += ",";
							correctanswer2 += ",";
						}
						id2 += q.getID();
						answer2 += q.getAnswer().replace(",", " ").replace(";", " ");
						correctanswer2 += q.getAnswer().equalsIgnoreCase(
								q.getAnswerKey()) ? "1" : "0";
						type2 = "1";
					}
					continue;
				}
				// Type 4 answers form batch 1, sent with type "2"; their answers are joined
				// unchanged.
				if (q.getType().intValue() == 4) {
					if (id1.length() > 0) {
						id1 += ",";
						answer1 += ",";
					}
					id1 += q.getID();
					answer1 += q.getAnswer();
					type1 = "2";
					continue;
				}
				// All other types join batch 2, e.g. quiz 7 answered "A" with key "a" and quiz 9
				// answered "B" with key "C" give ids "7,9", answers "A,B" and correct flags "1,0".
				if (id2.length() > 0) {
					id2 += ",";
					answer2 += ",";
					correctanswer2 += ",";
				}
				id2 += q.getID();
				answer2 += q.getAnswer();
				correctanswer2 += q.getAnswer().equalsIgnoreCase(
						q.getAnswerKey()) ? "1" : "0";
				type2 = "1";
			}
			if (id1.length() > 0)
				task.addAnswerInList(id1, answer1, "0", type1);
			if (id2.length() > 0)
				task.addAnswerInList(id2, answer2, correctanswer2, type2);
			// The progress dialog and task run only when at least one request was queued.
			if (task.getCount() > 0) {
				progressDialog = Alert.showProgress(this);
				task.execute();
			}
		}
	}

	/**
	 * The four lists run in parallel, so index i is one server request; count holds how many
	 * requests succeeded.
	 */
	class AddAnswerTask extends AsyncTask<Object, Object, Object> {
		private List<String> idList = new ArrayList<String>();
		private List<String> answerList = new ArrayList<String>();
		private List<String> correctAnswerList = new ArrayList<String>();
		private List<String> typeList = new ArrayList<String>();
		private int count = 0;

		@Override
		protected Object doInBackground(Object... params) {
			for (int i = 0; i < idList.size(); i++) {
				String tid = idList.get(i);
				String answer = answerList.get(i);
				String correctAnswer = correctAnswerList.get(i);
				String type = typeList.get(i);
				boolean ret = CommentDao.getInstance().addAnswer(
						event.getID().toString(), tid, type, answer,
						correctAnswer, "" + event.getSpendTime() / 1000);
				if (ret) {
					// On success each ID in the comma list is marked submitted in DataCache, so a
					// retry or a later addAnswer skips it.
					String[] tids = tid.split(",");
					for (String str : tids) {
						Integer id = Integer.parseInt(str);
						Quiz q = DataCache.getQuizById(id);
						if (q != null)
							q.setSubmitFlag(true);
					}
					count++;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// If any request failed, the user may retry; addAnswer then rebuilds the batches from
			// quizzes not yet marked submitted.
			if (count != idList.size()) {
				Alert.showConfirmAlert(QuizListActivity.this, ApplicationContext
						.getResString(R.string.WARNING),
						"Submit not finish, do you want to try again?",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								addAnswer();
							}

						});
			}
		}

		public void addAnswerInList(String id, String answer,
				String correctAnswer, String type) {
			idList.add(id);
			answerList.add(answer);
			correctAnswerList.add(correctAnswer);
			typeList.add(type);
		}

		public int getCount() {
			return idList.size();
		}
	}

	public void sendCommand(String command) {
		// The dialog is stored in the field so CommandTask can dismiss it in onPostExecute.
		progressDialog = Alert.showProgress(this);
		new CommandTask(command).execute();
	}

	public class CommandTask extends AsyncTask<Object, Object, Object> {
		private boolean ret = false;
		private String command;

		public CommandTask(String command) {
			this.command = command;
		}

		@Override
		protected Object doInBackground(Object... params) {
			// The command is sent through addAnswer as the type, with no quiz IDs or answers.
			ret = CommentDao.getInstance().addAnswer(event.getID().toString(), null,
					command, null, null, null);
			return null;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressDialog != null)
				progressDialog.dismiss();
			// On success the spend time, exam flag and local answers are reset before the screen
			// closes; on failure only the dialog is dismissed.
			if (ret) {
				event.setSpendTime(0L);
				event.setExamFlag(false);
				if (command.equals(COMMAND_CLEARWRONG))
					clearWrongAnswer();
				else
					clearAnswer();
				event.setUpdateQuizFlag(true);
				finish();
			}
		}
	}
}
