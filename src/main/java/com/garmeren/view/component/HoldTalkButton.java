/*
 * Records a voice clip while the button is held and hands the finished file to a callback Handler.
 * A long click builds a fresh recorder that writes to a temporary cache file, starts it, shows a
 * tip popup and starts SoundVolumnThread. That thread samples the microphone level every 200 ms
 * and posts it to SoundVolumnHandler, which updates the popup's timer and level bar. Lifting or
 * cancelling the touch stops and releases the recorder and hides the popup. Clips of at least one
 * second are then renamed and their details sent to callbackHandler.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.garmeren.R;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class HoldTalkButton extends ImageButton implements View.OnLongClickListener, View.OnTouchListener {

	private ExMediaRecorder recorder;
	/**
	 * Holds the start time in milliseconds while recording, and the clip length in whole seconds
	 * after the touch ends.
	 */
	private Long duration = 0L;
	private String path, fileName;
	private Long size = 0L;
	private Boolean recording = false;
	private PopupWindow popup;
	private View mainView;
	private TextView durationView;
	private ProgressBar volumnView;

	private SoundVolumnThread soundVolumnThread;
	private SoundVolumnHandler soundVolumnHandler;
	private Handler callbackHandler;

	/**
	 * Copied into every callback message under "commentFlag". The button itself never reads it.
	 */
	private Boolean commentFlag = true;

	public HoldTalkButton(Context context) {
		super(context);
		init();
	}

	public HoldTalkButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public HoldTalkButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	public Boolean getCommentFlag() {
		return commentFlag;
	}

	public void setCommentFlag(Boolean commentFlag) {
		this.commentFlag = commentFlag;
	}

	/**
	 * The recorder configured here is replaced by createNewRecorder on each long click. The tip
	 * popup is 200 by 200 pixels and is neither focusable nor touchable.
	 */
	public void init() {
		setOnLongClickListener(this);
		setOnTouchListener(this);
		recorder = new ExMediaRecorder();
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		LayoutInflater inflater = LayoutInflater.from(this.getContext());
		View tipView = inflater.inflate(R.layout.record_tip, null);
		durationView = (TextView) tipView.findViewById(R.id.durationView);

		volumnView = (ProgressBar) tipView.findViewById(R.id.mic);
		// Scaled levels from SoundVolumnThread run from 0 to 19, so any level of 5 or more fills
		// the bar.
		volumnView.setMax(5);

		this.popup = new PopupWindow(tipView, 200, 200);
		popup.setFocusable(false);
		popup.setTouchable(false);
		popup.setOutsideTouchable(true);
		soundVolumnHandler = new SoundVolumnHandler();
	}

	public Boolean isBusy() {
		return recording;
	}

	@Override
	public boolean onLongClick(View view) {
		ExMediaRecorder.recycle();
		try {
			// Every recording first goes to audiotmp.aac in the local cache. callback renames it
			// once the clip is kept.
			createNewRecorder("audiotmp");

			recorder.prepare();
			recorder.start();
			recording = true;
			duration = System.currentTimeMillis();
			showPopup();

			soundVolumnThread = new SoundVolumnThread();
			soundVolumnThread.start();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (Exception | Error e) {
			Alert.showTextAlert(this.getContext(), "Recorder can't start up");
		}
		return false;
	}

	/**
	 * Returns false so the view's own touch handling still runs. That handling is what detects the
	 * long press that starts recording.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			showMessage("Press and hold to talk");
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			try {
				if (recorder != null) {
					if (soundVolumnThread != null) {
						soundVolumnThread.stopThread();
					}
					boolean stopped = false;
					try {
						// MediaRecorder.stop throws a RuntimeException when nothing usable was
						// recorded, for example when the finger lifts right after the start. The
						// clip is then dropped, but the recorder is still released.
						recorder.stop();
						stopped = true;
					} catch (RuntimeException e) {
						e.printStackTrace();
					}
					recorder.release();
					// Nulling the recorder also ends SoundVolumnThread, which exits when it reads
					// null. A later touch-up with no long click skips this block.
					recorder = null;
					recording = false;
					// Whole seconds by integer division. A 1500 ms hold gives 1 and is kept, while
					// a 900 ms hold gives 0 and is dropped.
					duration = (System.currentTimeMillis() - duration) / 1000;
					if (stopped && duration >= 1) {
						callback(true);
					}
				}
				hidePopup();
			} catch (Exception e) {
				e.printStackTrace();
			}
		default:
			break;
		}
		return false;
	}

	public void showMessage(String msg) {
		if (msg == null || msg.length() == 0) {
			return;
		}
		Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
		toast.setGravity(Gravity.BOTTOM | Gravity.LEFT, 0, 70);
		toast.show();
	}

	/**
	 * Requires setCallbackHandler to have been called. The final name joins a random UUID and the
	 * duration, so a 3 s clip ends in "-3.aac", and size is read from the new path after the
	 * rename. The message always carries close and commentFlag. Duration, path, fileName and size
	 * are added only when flag is true.
	 */
	private void callback(Boolean flag) {
		File tmpFile = new File(path);
		fileName = UUID.randomUUID().toString() + "-" + duration + ".aac";
		path = FileManager.getInstance().getLocalCachePath(fileName);
		File audioFile = new File(path);
		tmpFile.renameTo(audioFile);

		Message msg = new Message();
		msg.setData(new Bundle());
		msg.getData().putBoolean("close", flag);
		msg.getData().putBoolean("commentFlag", commentFlag);

		if (flag) {
			msg.getData().putLong("duration", duration);
			msg.getData().putString("path", path);
			msg.getData().putString("fileName", fileName);
			msg.getData().putLong("size", new File(path).length());
		}
		callbackHandler.sendMessage(msg);
	}

	/**
	 * Writes an MPEG-4 container with AAC audio, using the sampling rate from settings and capped
	 * at Constants.AUDIO_MAX_DURATION. The target file is created before it is set as output.
	 */
	private void createNewRecorder(String name) {
		fileName = name + ".aac";
		path = FileManager.getInstance().getLocalCachePath(fileName);
		FileManager.getInstance().createFile(path);

		recorder = new ExMediaRecorder();
		recorder.setAudioSamplingRate(SettingDao.getAudioQuality(getContext()));
		recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
		recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
		recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
		recorder.setOutputFile(path);
		recorder.setMaxDuration(Constants.AUDIO_MAX_DURATION);
	}

	/**
	 * Shows the popup only after setMainView has supplied an anchor. It is centred on that view's
	 * window.
	 */
	private void showPopup() {
		if (popup != null && mainView != null) {
			popup.showAtLocation(mainView, Gravity.CENTER, 0, 0);
		}
	}

	private void hidePopup() {
		if (popup != null && popup.isShowing()) {
			popup.dismiss();
		}
	}

	public View getMainView() {
		return mainView;
	}

	public void setMainView(View mainView) {
		this.mainView = mainView;
	}

	public Handler getCallbackHandler() {
		return callbackHandler;
	}

	public void setCallbackHandler(Handler callbackHandler) {
		this.callbackHandler = callbackHandler;
	}

	private class SoundVolumnThread extends Thread {

		volatile Boolean flag = true;

		public void run() {
			while (flag) {
				if (soundVolumnHandler != null) {
					// Copies recorder to a local first. A release on the main thread between the
					// check and getMaxAmplitude then surfaces as a caught RuntimeException that
					// ends the loop, not as a null dereference.
					ExMediaRecorder current = recorder;
					if (current == null) {
						break;
					}
					int amplitude;
					try {
						amplitude = current.getMaxAmplitude();
					} catch (RuntimeException e) {
						break;
					}
					Message msg = new Message();
					msg.setData(new Bundle());
					// Maps getMaxAmplitude's 0 to 32767 range onto 0 to 19. For example, 8192 * 20
					// / 32768 = 5 gives a full bar, and 4000 gives 2.
					msg.getData().putInt("volumn", amplitude * 20 / 32768);
					soundVolumnHandler.sendMessage(msg);
				}

				try {
					sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}

		public void stopThread() {
			flag = false;
		}
	}

	private class SoundVolumnHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			// Elapsed seconds come from duration, which still holds the start time in milliseconds
			// while recording.
			durationView.setText(((System.currentTimeMillis() - duration) / 1000) + "s");
			volumnView.setProgress(msg.getData().getInt("volumn"));
		}
	}

}
