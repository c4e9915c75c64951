/*
 * Renders one quiz as a scrolling page: title, content, a photo or a link, a play button, a
 * type-specific answer widget, extra info and comments. createPage inflates the layout, sets the
 * event and the quiz, and then runs init, which needs the quiz. config must run after init: it
 * uses the event's startup mode and the quiz answer to set visibility and a status key. load runs
 * config and then uses status to look up a background image in the adapter's map, so setAdapter
 * must be called first. When the answer widget reports back through callback, a study-mode page
 * re-evaluates itself. recycle releases the bitmaps that load acquired.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Quiz;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.imageload.ImageLoadListener;
import com.garmeren.utils.imageload.ImageLoadOptions;
import com.garmeren.utils.imageload.ImageLoader;
import com.garmeren.view.adaptor.QuizPagerAdapter;
import com.garmeren.view.component.answer.AnswerView;
import com.garmeren.view.component.answer.TextAnswerView;
import com.garmeren.view.handler.CallbackHandler;

import java.net.URLEncoder;
import java.util.List;

public class QuizPage extends ScrollView implements View.OnClickListener, CallbackHandler{
	/**
	 * These four status keys index adapter.getBackgroundMap() to choose the page background.
	 */
	public static final String BACK_RIGHT = "##backRight";
	public static final String BACK_WRONG = "##backWrong";
	public static final String BACK_WAIT = "##backWait";
	public static final String BACK_SKIP = "##backSkip";

	private Quiz quiz;
	private DeviceLocationInfo event;
	CommentListView commentListView;
	private QuizPagerAdapter adapter;
	private CallbackHandler nextHandler;
	private LinearLayout container;
	private TextView titleView;
	private TextView linkView;
	private PhotoView photoView;
	private TextView contentView;
	private PlayButton playBtn;
	private AnswerView answerView;
	private String status;
	private TextView resultView;
	private TextView extraInfoView;
	ImageLoadOptions imageOption;

	public QuizPage(Context context) {
		super(context);
	}

	public QuizPage(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public QuizPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void onDraw(Canvas canvas) {
		// Any Exception or Error thrown while drawing is caught and ignored, so it never leaves
		// onDraw.
		try {
			super.onDraw(canvas);
		} catch (Exception e) {

		} catch (Error er) {

		}
	}

	public void setAdapter(QuizPagerAdapter adapter) {
		this.adapter = adapter;
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public void setQuiz(Quiz quiz) {
		this.quiz = quiz;
	}

	public static QuizPage createPage(Context context,
			DeviceLocationInfo event, Quiz quiz) {
		// The root of quiz_item must be a QuizPage for this cast to succeed.
		QuizPage page = (QuizPage) LayoutInflater.from(context).inflate(R.layout.quiz_item,null);
		page.setEvent(event);
		page.setQuiz(quiz);
		page.init();
		return page;
	}

	public void setNextHandler(CallbackHandler nextHandler) {
		this.nextHandler = nextHandler;
	}

	public Quiz getQuiz() {
		return quiz;
	}

	public void init() {
		container = (LinearLayout) findViewById(R.id.container);
		titleView = (TextView) findViewById(R.id.titleView);
		resultView = (TextView) findViewById(R.id.resultView);
		linkView = (TextView) findViewById(R.id.linkView);
		photoView = (PhotoView) findViewById(R.id.photoView);
		contentView = (TextView) findViewById(R.id.contentView);

		playBtn = (PlayButton) findViewById(R.id.playBtn);
		playBtn.setOnClickListener(this);
		titleView.setText(quiz.getTitle());
		if (quiz.getContent() != null) {
			contentView.setVisibility(View.VISIBLE);
			contentView.setText(CodeUtils.fromHtml(quiz.getContent()));
		} else {
			contentView.setVisibility(View.GONE);
		}
		if (quiz.getAudioUrl() != null && quiz.getAudioUrl().length() > 0) {
			playBtn.setVisibility(View.VISIBLE);
		} else {
			playBtn.setVisibility(View.GONE);
		}

		if (quiz.getFileUrl() != null) {
			if (quiz.getFileUrl().startsWith("#")
					&& !quiz.getFileUrl().startsWith("##")) {
				photoView.setPhotoUrl(DataCache.getPhotoUrlByTitle(quiz
						.getFileUrl()));
				// Sets the photo width to two thirds of the device width: a width of 1080 gives
				// 720.
				photoView.getLayoutParams().width = CommonDao.getInstance()
						.getDevice_width() * 2 / 3;
				photoView.setImageResource(R.drawable.blank_picture);
				linkView.setVisibility(View.GONE);
			} else {
				linkView.setText("More information");
				linkView.setOnClickListener(this);
				photoView.setVisibility(View.GONE);
			}
		} else {
			photoView.setVisibility(View.GONE);
			linkView.setVisibility(View.GONE);
		}
		if (quiz.getDuration() != null) {
			playBtn.setText(quiz.getDuration());
		} else {
			playBtn.setText(" ");
		}

		// getAnswerView returns null for quiz types outside 1–7, so the quiz type must be one of
		// those.
		answerView = getAnswerView(getContext(), quiz);
		answerView.setCallbackHandler(this);
		answerView.setQuiz(quiz);
		answerView.init();
		container.addView(answerView);
		
		extraInfoView = new TextView(getContext());
		LinearLayout.LayoutParams params1 = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(extraInfoView);
		extraInfoView.setLayoutParams(params1);
		extraInfoView.setBackgroundResource(R.drawable.chat_green_right_bg);
		extraInfoView.setTextColor(R.color.black);
		extraInfoView.setPadding(10, 10, 10, 10);
		

		commentListView = new CommentListView(getContext());
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		container.addView(commentListView);
		commentListView.setLayoutParams(params);
		commentListView.setOrientation(LinearLayout.VERTICAL);
		commentListView.setBackgroundColor(R.color.gray);
		commentListView.setEvent(event, quiz.getID(), 4);

		commentListView
				.setOnLoadedListener(new CommentListView.OnLoadedListener() {

					@Override
					public void onLoaded(List<Comment> cl) {

					}
				});
	}

	public void config() {
		// In test mode, comments and extra info stay hidden and no result is shown. The status is
		// a skip only for a single-choice quiz (type 1) whose answer is "-1"; otherwise it is a
		// wait.
		if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_TEST.byteValue()) {
			commentListView.setVisibility(View.GONE);
			extraInfoView.setVisibility(View.GONE);
			if (quiz.getType() == 1) {
				if ("-1".equals(quiz.getAnswer())) {
					status = BACK_SKIP;
				} else {
					status = BACK_WAIT;
				}
			} else {
				status = BACK_WAIT;
			}
		} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue()) {
			// In study mode, any non-empty answer counts as submitted. The answer is compared with
			// the key case-insensitively, so "Paris" matches "paris".
			if (quiz.getAnswer() != null && quiz.getAnswer().length() > 0) {
				// The read-only switch and showing the comments happen only the first time; later
				// calls just refresh the result.
				if (!answerView.isReadOnly()) {
					answerView.setReadOnly();
					commentListView.setVisibility(View.VISIBLE);
				}
				resultView.setVisibility(View.VISIBLE);
				if (quiz.getAnswer().equalsIgnoreCase(quiz.getAnswerKey())) {
					resultView.setText(R.string.ANSWER_RIGHT);
					resultView.setTextColor(CodeUtils.convertColor("ff16bf03"));
					resultView.setBackgroundResource(R.drawable.border_green);
					status = BACK_RIGHT;
				} else {
					// A type-1 answer of "-1" is shown as skipped but still takes the wrong status
					// and background.
					if ("-1".equals(quiz.getAnswer()) && quiz.getType() == 1) {
						resultView.setText(R.string.ANSWER_SKIP);
					} else {
						resultView.setText(R.string.ANSWER_WRONG);
					}

					resultView.setTextColor(CodeUtils.convertColor("ffff0300"));
					resultView.setBackgroundResource(R.drawable.border_red);
					status = BACK_WRONG;
				}
				if (quiz.getExtraInfo() != null && quiz.getExtraInfo().length() > 0) {
					extraInfoView.setText(CodeUtils.fromHtml(quiz.getExtraInfo()));
					extraInfoView.setVisibility(View.VISIBLE);
				} else {
					extraInfoView.setVisibility(View.GONE);
				}
			} else {
				resultView.setVisibility(View.GONE);
				commentListView.setVisibility(View.GONE);
				extraInfoView.setVisibility(View.GONE);
				status = BACK_WAIT;
			}
		} else {
			// In the remaining modes the whole block runs only while the answer view is still
			// editable. After that, status keeps its earlier value. The key comparison here is
			// case-sensitive.
			if (!answerView.isReadOnly()) {
				answerView.setReadOnly();
				commentListView.setVisibility(View.VISIBLE);
				if (quiz.getAnswerKey() != null) {
					resultView.setVisibility(View.VISIBLE);
					if (quiz.getAnswerKey().equals(quiz.getAnswer())) {
						resultView.setText(R.string.ANSWER_RIGHT);
						resultView.setTextColor(R.color.green);
						resultView.setBackgroundResource(R.drawable.border_green);
						status = BACK_RIGHT;
					} else {
						resultView.setText(R.string.ANSWER_WRONG);
						resultView.setTextColor(R.color.red);
						resultView.setBackgroundResource(R.drawable.border_red);
						status = BACK_WRONG;
					}
				} else {
					status = BACK_WAIT;
				}
				if (quiz.getExtraInfo() != null && quiz.getExtraInfo().length() > 0) {
					extraInfoView.setText(CodeUtils.fromHtml(quiz.getExtraInfo()));
					extraInfoView.setVisibility(View.VISIBLE);
				} else {
					extraInfoView.setVisibility(View.GONE);
				}
			}
		}
	}

	public boolean isReadOnly() {
		return answerView.isReadOnly();
	}

	public void load() {
		config();
		String backPath = adapter.getBackgroundMap().get(status);

		if (null != backPath) {
			// Loads a new background only if none was requested yet, the path changed, or the
			// current background is no longer a BitmapDrawable, for example after recycle replaced
			// it. The image is requested as a square of device width.
			if (imageOption == null || !backPath.equals(imageOption.getUrl()) || !(getBackground() instanceof BitmapDrawable)) {
				imageOption = ImageLoadOptions.buildOption(backPath, true, CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width()
						, R.drawable.white_border, true, new ImageLoadListener() {
							@Override
							public void onLoaded(Bitmap bmp, int reWidth, int reHeight) {
								setBackgroundDrawable(new BitmapDrawable(bmp));
							}

							@Override
							public void onFailed() {

							}
						});
				ImageLoader.loadImage(imageOption);
			}
		}

		photoView.load();
		answerView.load();
		if (quiz.getAudioUrl() != null && quiz.getAudioUrl().length() > 0) {
			AudioSwitchPlayer.downloadAudioFile(quiz.getAudioUrl());
		}
		// Comments are loaded only when config left them visible.
		if (commentListView.getVisibility() == View.VISIBLE)
			commentListView.loadData(true);
	}

	/**
	 * After the background bitmap is recycled it is replaced with a color, so the recycled bitmap
	 * is not drawn again. The next load then sees a non-BitmapDrawable and fetches the image
	 * again.
	 */
	public void recycle() {
		if (getBackground() instanceof BitmapDrawable) {
			BitmapDrawable bitmapDrawable = (BitmapDrawable) getBackground();
			if (null != bitmapDrawable) {
				Bitmap bitmap = bitmapDrawable.getBitmap();
				if (null != bitmap && !bitmap.isRecycled()) {
					bitmap.recycle();
				}
			}

			setBackgroundColor(R.color.nocolor);
		}
		photoView.recycle();
		answerView.recycle();
		if (commentListView.getVisibility() == View.VISIBLE)
			commentListView.recycle();
	}

	public void addComment(String message, String audioUrl) {
		commentListView.addComment(message, audioUrl);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.playBtn:
			// && binds tighter than ||. Audio therefore plays plainly when either the answer key
			// or the selection is non-empty.
			if (quiz.getSelection() == null && quiz.getAnswerKey() != null && !AudioSwitchPlayer.isRunning()
					&& answerView instanceof TextAnswerView) {
				((TextAnswerView) answerView).focusText();
			}
			if (quiz.getAnswerKey() != null && quiz.getAnswerKey().length() != 0
					|| quiz.getSelection() != null && quiz.getSelection().length() != 0) {
				AudioSwitchPlayer.playOrStopAudio(getContext(), translateAudio(), playBtn);
			} else if (CodeUtils.validateTimeMS(quiz.getAnswer())){
				String times[] = quiz.getAnswer().split(":");
				int time = (Integer.parseInt(times[0])*60 + Integer.parseInt(times[1]))*1000;
				AudioSwitchPlayer.playOrStopAudio(getContext(), translateAudio(), playBtn,
						time, new AudioSwitchPlayer.OnStopListener() {
						    @Override
						    public void onStop(int position) {
							quiz.setAnswer(getMinSec(position));
						    }
						});
			} else {
				// With no key, no selection and no valid time, playback starts from the beginning
				// and records where it stops.
				AudioSwitchPlayer.playOrStopAudio(getContext(), translateAudio(), playBtn,
						new AudioSwitchPlayer.OnStopListener() {
						    @Override
						    public void onStop(int position) {
							quiz.setAnswer(getMinSec(position));
						    }
						});
			}
			break;
		case R.id.linkView:
			CommonDao.getInstance().goBrowser(getContext(), quiz.getFileUrl(), linkView.getText().toString());
			break;
		}
	}

	public void autoPlay() {
		AudioSwitchPlayer.playOrStopAudio(getContext(), translateAudio(), playBtn);
	}

	/**
	 * Maps the quiz type to an answer layout: 1 single choice, 2 number, 3 text, 4 audio, 5
	 * multiple choice, 6 real number, 7 stuff. Any other type returns null.
	 */
	public static AnswerView getAnswerView(Context context, Quiz quiz) {
		AnswerView view = null;
		LayoutInflater mInflater = LayoutInflater.from(context);
		switch (quiz.getType()) {
		case 1:
			view = (AnswerView) mInflater.inflate(R.layout.answer_single, null);
			break;
		case 2:
			view = (AnswerView) mInflater.inflate(R.layout.answer_number, null);
			break;
		case 3:
			view = (AnswerView) mInflater.inflate(R.layout.answer_text, null);
			break;
		case 4:
			view = (AnswerView) mInflater.inflate(R.layout.answer_audio, null);
			break;
		case 5:
			view = (AnswerView) mInflater.inflate(R.layout.answer_multi, null);
			break;
		case 6:
			view = (AnswerView) mInflater.inflate(R.layout.answer_real_number, null);
			break;
		case 7:
			view = (AnswerView) mInflater.inflate(R.layout.answer_stuff, null);
			break;
		}
		return view;
	}

	@Override
	public void callback(Object... paras) {
		event.setExamFlag(true);
		if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_STUDY.byteValue()) {
			config();
			commentListView.loadData(true);
			if (event.getTitle().endsWith("!") && nextHandler != null) {
				nextHandler.callback();
			}
		}
	}

	public void triggerTimeout() {
		answerView.triggerTimeout();
	}
	
	/**
	 * Splits milliseconds into zero-padded minutes and seconds: 95000 gives min 1, sec 35, so
	 * "01:35". Minutes above 99 print as many digits as they need.
	 */
	public String getMinSec(int position) {
	    int min = position/60000;
	    int sec = (position/1000)%60;
	    return (min > 9 ? min : "0"+min) + ":" + (sec > 9 ? sec : "0"+sec);
	}

	/**
	 * A plain audio URL is returned unchanged. A value of the form "#m,l" picks a quiz text by m
	 * (1 title, 2 content, 3 extra info, 4 answer key, 5 answer) and a language by l (1 en, 2 zh,
	 * 3 es) for a text-to-speech URL. For example, "#2,1" speaks the content in English.
	 */
	private String translateAudio() {
	    String audioUrl = null;
	    if (!quiz.getAudioUrl().startsWith("#")) {
		audioUrl = quiz.getAudioUrl();
	    } else {
		// A malformed tag, or an m outside 1–5 that leaves msg null for URLEncoder.encode, throws
		// inside this try, so the method returns null.
		try {
		    String tags[] = quiz.getAudioUrl().substring(1).split(",");
		    int mid = Integer.parseInt(tags[0]);
		    int lid = Integer.parseInt(tags[1]);
		    String msg = null;
		    String language = null;
		    switch (mid) {
		    case 1: msg = quiz.getTitle(); break;
		    case 2: msg = quiz.getContent(); break;
		    case 3: msg = quiz.getExtraInfo(); break;
		    case 4: msg = quiz.getAnswerKey(); break;
		    case 5: msg = quiz.getAnswer(); break;
		    }
		    switch (lid) {
		    case 1: language = "en"; break;
		    case 2: language = "zh"; break;
		    case 3: language = "es"; break;
		    }
		    audioUrl = "http://translate.google.co.uk/translate_tts?ie=UTF-8&q="+URLEncoder.encode(msg, "UTF-8")+"&tl="+language+"&prev=input";
		} catch (Exception e) {
		    }
	    }
	    return audioUrl;
	}
}
