/*
 * Shows a recording panel that captures microphone audio into a new file in the local cache and
 * reports the finished clip to a Handler. A clip can be recorded by holding recordBtn (long press
 * starts it, lifting or cancelling the touch stops it), or by tapping longRecordBtn once to start
 * and again, or pressing the dialog's Stop, to finish. A clip also ends when the maximum duration
 * is reached, or when the close button is pressed. Each stop path stops and releases the recorder
 * and turns duration from a start timestamp into seconds. It then calls callback, which sends a
 * Message with a Bundle and hides the panel, so setCallbackHandler must be called before any
 * recording ends. The radio group picks the sampling rate that the next recorder is built with.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.FileManager;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecordView extends LinearLayout implements RadioGroup.OnCheckedChangeListener,
        MediaRecorder.OnInfoListener, View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {

    private RadioGroup toggleBtn;
    private Button recordBtn;
    private Button longRecordBtn;
    private ImageButton closeBtn;
    private CheckBox commentBox;
    private ExMediaRecorder recorder;

    private int sampleRate = 8000;
    private String path;
    private String fileName;
    private Long size = 0l;
    private Long duration = 0l;
    private Boolean recordingFlag = false;
    private Handler callbackHandler;

    private TextView tipView;

    private LayoutInflater mInflater;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming every touch that lands on the panel keeps it from reaching views beneath it.
        return true;
    }

    public AudioRecordView(Context context) {
        super(context);
        // The inflater must be set before init, which uses it to build the layout.
        mInflater = LayoutInflater.from(context);
        init();
    }

    public AudioRecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public void init() {
        // Inflated with no parent and then added with match-parent params, so the layout fills
        // this panel.
        View view = mInflater.inflate(R.layout.audio_recorder, null);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        addView(view, params);

        commentBox = (CheckBox) view.findViewById(R.id.commentBox);
        toggleBtn = (RadioGroup) view.findViewById(R.id.toggleBtn);
        toggleBtn.setOnCheckedChangeListener(this);
        recordBtn = (Button) view.findViewById(R.id.recordBtn);
        closeBtn = (ImageButton) view.findViewById(R.id.closeBtn);

        recordBtn.setOnLongClickListener(this);
        recordBtn.setOnTouchListener(this);

        longRecordBtn = (Button) view.findViewById(R.id.longRecordBtn);
        longRecordBtn.setOnClickListener(this);
        closeBtn.setOnClickListener(this);

        // The tag holds the toggle button's recording state as a Boolean (true while recording);
        // onClick casts it to boolean, so it must be set before the first click.
        longRecordBtn.setTag(false);

        // INVISIBLE rather than GONE keeps the hidden button's space in the layout.
        if(!CommonDao.getInstance().isPremium()){
            longRecordBtn.setVisibility(View.INVISIBLE);
        }

        tipView = (TextView) view.findViewById(R.id.tipView);
        // Both start paths replace this instance through createNewRecorder before preparing, so
        // these settings never reach a recording; this instance is only what release, forceStop or
        // the close button act on before the first recording.
        recorder = new ExMediaRecorder();
        recorder.setAudioSamplingRate(44100);
        recorder.setAudioEncodingBitRate(16);
        recorder.setAudioChannels(2);

        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.AAC_ADTS);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    /**
     * GONE removes the box from the layout; callback still reads its checked state either way.
     */
    public void setCanComment(Boolean canFlag) {
        if (canFlag) {
            commentBox.setVisibility(VISIBLE);
        } else {
            commentBox.setVisibility(GONE);
        }
    }

    /**
     * Runs the same stop sequence as the toggle button. If stop throws, for example when no
     * recording is running, the exception is printed and callback is never reached, so the handler
     * gets no message and the panel stays visible.
     */
    public void forceStop() {
        try {
            recorder.stop();
            recorder.release();
            recorder = null;
            // Until here duration holds the start time in milliseconds; started at 1,000,000 and
            // stopped at 1,012,500 gives 12,500 / 1000 = 12 seconds, with integer division
            // dropping the remainder.
            duration = (System.currentTimeMillis() - duration) / 1000;
            tipView.setText("");
            longRecordBtn.setTag(false);
            recordingFlag = false;
            longRecordBtn.setText("Start to Recording");
            callback(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The null check makes repeated calls harmless.
     */
    public void release() {
        if (recorder != null)
            recorder.release();
        recorder = null;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        // The rate is read only when createNewRecorder builds the next recorder, so a change
        // during a recording does not affect it; any other id leaves the rate as it was.
        switch (checkedId) {
            case R.id.toggle_l:
                sampleRate = 8000;
                break;
            case R.id.toggle_m:
                sampleRate = 11025;
                break;
            case R.id.toggle_h:
                sampleRate = 22050;
                break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.longRecordBtn:
                // A true tag means a recording started by this button is running, so this tap
                // finishes it.
                if ((boolean)longRecordBtn.getTag())
                {
                    // stop
                    try {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                        duration = (System.currentTimeMillis() - duration) / 1000;
                        tipView.setText("");
                        longRecordBtn.setTag(false);
                        recordingFlag = false;
                        longRecordBtn.setText("Start to Recording");
                        callback(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                else
                {
                    ExMediaRecorder.recycle();
                    // A random UUID as the name gives each recording its own file.
                    createNewRecorder(UUID.randomUUID().toString());

                    try {
                        recorder.prepare();
                        recorder.start();
                        // The start time, label and tag are set only after start succeeds; on
                        // failure the tag stays false, so the next tap tries to start again.
                        duration = System.currentTimeMillis();
                        tipView.setText("Recording");
                        longRecordBtn.setText("Finish Recording");
                        longRecordBtn.setTag(true);
                        recordingFlag = true;
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } catch (Exception | Error e) {
                        Alert.showTextAlert(getContext(), "Recorder can't start up");
                    }
                    // The dialog is shown even when start failed. Its Stop button runs the same
                    // stop sequence and then cancels the dialog; if the recording has already
                    // ended another way, the recorder is null and the resulting exception is
                    // caught and printed.
                    Alert.showTextAlert(getContext(), "Recording...", "Stop", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            try {
                                recorder.stop();
                                recorder.release();
                                recorder = null;
                                duration = (System.currentTimeMillis() - duration) / 1000;
                                tipView.setText("");
                                longRecordBtn.setTag(false);
                                recordingFlag = false;
                                longRecordBtn.setText("Start to Recording");
                                callback(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            dialog.cancel();
                        }
                    });
                }
                break;
            case R.id.closeBtn:
                try {
                    // When a recorder exists, the clip is finished and reported with close=true.
                    // Otherwise, or if stop throws (as MediaRecorder does when it was never
                    // started), close=false is sent with no file data. The panel is hidden either
                    // way.
                    if (recorder != null) {
                        recorder.stop();
                        recorder.release();
                        recorder = null;
                        duration = (System.currentTimeMillis() - duration) / 1000;
                        callback(true);

                    } else {
                        callback(false);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    callback(false);
                }
                // These resets run on every close path, whether or not a recording was reported.
                tipView.setText("");
                longRecordBtn.setTag(false);
                recordingFlag = false;
                longRecordBtn.setText("Start Recording");
                break;
        }
    }

    /**
     * Hold-to-record: recording starts on long press, and onTouch stops it on ACTION_UP or
     * ACTION_CANCEL. Returning false does not consume the long click.
     */
    @Override
    public boolean onLongClick(View v) {

        ExMediaRecorder.recycle();
        createNewRecorder(UUID.randomUUID().toString());

        // In this path recordingFlag is not set, so isRecording stays false while a clip is held;
        // a failed start only prints or alerts.
        try {
            recorder.prepare();
            recorder.start();
            tipView.setText("Recording");
            duration = System.currentTimeMillis();
        } catch (IOException ioe) {
            ioe.printStackTrace();
        } catch (Exception | Error e) {
            Alert.showTextAlert(getContext(), "Recorder can't start up");
        }

        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Only lifting or cancelling the touch matters. After a short tap no recording was
        // started, so stop throws on the unstarted or null recorder, the exception is caught, and
        // nothing is sent.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                try {
                    recorder.stop();
                    recorder.release();
                    recorder = null;
                    duration = (System.currentTimeMillis() - duration) / 1000;
                    tipView.setText("");
                    callback(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
        }
        // Returning false lets the button's own touch handling run, which is what detects the long
        // press.
        return false;
    }

    /**
     * With flag false the Bundle carries only "close". With true it also carries duration in
     * seconds, the path and name from the last createNewRecorder, the file's byte length measured
     * at send time, and the comment box state.
     */
    private void callback(Boolean flag) {
        Message msg = new Message();
        msg.setData(new Bundle());
        msg.getData().putBoolean("close", flag);
        if (flag) {
            msg.getData().putLong("duration", duration);
            msg.getData().putString("path", path);
            msg.getData().putString("fileName", fileName);
            msg.getData().putLong("size", new File(path).length());
            msg.getData().putBoolean("commentFlag", commentBox.isChecked());
        }
        callbackHandler.sendMessage(msg);
        hide();
    }

    private void createNewRecorder(String name) {
        // The name is set alongside path so callback can report both for the same file.
        fileName = name + ".aac";
        path = FileManager.getInstance().getLocalCachePath(fileName);
        // The file is created in the cache before the recorder is pointed at it.
        FileManager.getInstance().createFile(path);
        recorder = new ExMediaRecorder();
        recorder.setAudioSamplingRate(sampleRate);
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        // Reaching this limit makes the recorder call onInfo, registered on the next line, which
        // ends the clip.
        recorder.setMaxDuration(Constants.AUDIO_MAX_DURATION);
        recorder.setOnInfoListener(this);
    }

    /**
     * Returns the visibility the panel had before the switch, except that INVISIBLE is reported as
     * GONE.
     */
    public int toggle() {
        if (getVisibility() == VISIBLE) {
            setVisibility(GONE);
            return VISIBLE;
        } else {
            setVisibility(VISIBLE);
            return GONE;
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    public void hide() {
        setVisibility(GONE);
    }

    public Boolean isRecording() {
        return recordingFlag;
    }

    public Handler getCallbackHandler() {
        return callbackHandler;
    }

    public void setCallbackHandler(Handler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public void onInfo(MediaRecorder mr, int what, int extra) {
        // Other info codes are ignored. Unlike the other stop paths, a failing stop is caught here
        // on its own, so the state reset and callback still run.
        if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what) {
            try {
                recorder.stop();
                recorder.release();
                recorder = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
            duration = (System.currentTimeMillis() - duration) / 1000;
            tipView.setText("");
            longRecordBtn.setTag(false);
            recordingFlag = false;
            longRecordBtn.setText("Start to Recording");
            callback(true);
        }
    }
}
