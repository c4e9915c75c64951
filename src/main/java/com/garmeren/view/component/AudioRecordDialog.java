/*
 * Runs a dialog that records microphone audio to a temporary AAC file in the local cache and
 * reports the finished file to the caller's handler. The start button, or start(), creates and
 * starts a recorder plus a polling thread that feeds amplitude and elapsed seconds to the dialog's
 * views. The finish button stops it, and if at least one second was recorded, callback renames the
 * file and sends its details. Cancelling while recording asks whether to keep the audio. When the
 * maximum duration is reached, the segment is delivered, and the dialog either closes or, with
 * longRecordFlag, starts a new segment.
 */
package com.garmeren.view.component;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.FileManager;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.Alert;
import com.garmeren.utils.Constants;

import java.io.File;
import java.io.IOException;
import java.util.UUID;

public class AudioRecordDialog implements MediaRecorder.OnInfoListener,
        DialogInterface.OnCancelListener, View.OnClickListener {
    private String fileName;
    private String path;
    /**
     * Holds the start time in milliseconds while recording; callback overwrites it with whole
     * elapsed seconds, and createNewRecorder resets it to the clock.
     */
    private Long duration = 0l;
    private Handler callbackHandler;
    private Handler soundVolumnHandler;
    private Boolean commentFlag = true;
    /**
     * Only the four-argument constructor sets it; when true, an info event starts a new segment
     * instead of closing the dialog.
     */
    private Boolean longRecordFlag = false;
    private Context context;
    private LayoutInflater mInflater;
    private AlertDialog.Builder builder;
    private AlertDialog alertDialog;
    private ProgressBar volumnView;
    private TextView durationView;
    private Button startBtn;
    private Button finishBtn;
    private LinearLayout buttonBar;

    /**
     * Static and shared by every dialog: set true after onClick starts a recorder and false when
     * onClick stops a live one.
     */
    public static Boolean running = false;
    private ExMediaRecorder recorder;
    private SoundVolumnThread soundVolumnThread;

    private AudioRecordDialog(Context context, Handler handler, Boolean commentFlag) {
        this.context = context;
        this.callbackHandler = handler;
        this.commentFlag = commentFlag;
        builder = new AlertDialog.Builder(context);
    }

    private AudioRecordDialog(Context context, Handler handler, Boolean commentFlag, Boolean longRecordFlag) {
        this.context = context;
        this.callbackHandler = handler;
        this.commentFlag = commentFlag;
        this.longRecordFlag = longRecordFlag;
        builder = new AlertDialog.Builder(context);
    }

    private void init(){
        mInflater = LayoutInflater.from(context);

        View view = mInflater.inflate(R.layout.record_tip, null);
        builder.setView(view);

        durationView = (TextView)view.findViewById(R.id.durationView);
        volumnView = (ProgressBar)view.findViewById(R.id.mic);
        // Polled values run up to 19 but the bar's maximum is 5, so any value of 5 or more shows a
        // full bar.
        volumnView.setMax(5);
        // Handler() binds to the calling thread's looper, so init must run on the UI thread for
        // handleMessage to touch views.
        soundVolumnHandler = new SoundVolumnHandler();

        buttonBar = (LinearLayout)view.findViewById(R.id.buttonBar);
        buttonBar.setVisibility(View.VISIBLE);
        startBtn = (Button)view.findViewById(R.id.startBtn);
        startBtn.setOnClickListener(this);
        finishBtn = (Button)view.findViewById(R.id.finishBtn);
        finishBtn.setOnClickListener(this);
        finishBtn.setVisibility(View.GONE);

        builder.setOnCancelListener(this);

    }

    private void show(){
        // alertDialog is set only here, and start and the finish button both use it, so show must
        // come before start, as in showAndRecord.
        alertDialog = builder.show();
    }

    public static void show(Context context, Handler handler, Boolean commentFlag){
        AudioRecordDialog dialog = new AudioRecordDialog(context, handler, commentFlag);
        dialog.init();
        dialog.show();
    }

    public static void show(Context context, Handler handler, Boolean commentFlag, Boolean longRecordFlag){
        AudioRecordDialog dialog = new AudioRecordDialog(context, handler, commentFlag, longRecordFlag);
        dialog.init();
        dialog.show();
    }

    public static void showAndRecord(Context context, Handler handler, Boolean commentFlag, Boolean longRecordFlag){
        AudioRecordDialog dialog = new AudioRecordDialog(context, handler, commentFlag, longRecordFlag);
        dialog.init();
        dialog.show();
        dialog.start();
    }

    public void start(){
        finishBtn.setVisibility(View.VISIBLE);
        startBtn.setVisibility(View.GONE);
        onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.startBtn:
                finishBtn.setVisibility(View.VISIBLE);
                startBtn.setVisibility(View.GONE);
                onClick(alertDialog, DialogInterface.BUTTON_NEUTRAL);
                break;
            case R.id.finishBtn:
                onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                // dismiss, unlike cancel, does not run onCancel, so finishing never brings up the
                // keep-audio question.
                alertDialog.dismiss();
                break;
        }
    }

    // BUTTON_NEUTRAL starts recording; any other value stops it, and BUTTON_NEGATIVE also delivers the result
    public void onClick(DialogInterface dialog, int which) {
        if(DialogInterface.BUTTON_NEUTRAL == which){
            try{
                // Destroy last recorder.
                ExMediaRecorder.recycle();
                // The inner catches take every Exception and Error from starting, so the outer
                // catch only covers ExMediaRecorder.recycle(). An IOException is just logged,
                // while any other failure shows an alert, and running stays false either way.
                try{
                    createNewRecorder("audiotmp");
                    recorder.prepare();
                    recorder.start();
                    soundVolumnThread = new SoundVolumnThread();
                    soundVolumnThread.start();
                    running = true;
                }catch(final IOException ioe){
                    ioe.printStackTrace();
                }catch(Exception | Error ex){
                    Alert.showTextAlert(context,ApplicationContext.getResString(R.string.RECORD_NOT_START_UP));
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }else{
            try{
                if(recorder != null){
                    try{
                        // stop can throw when no audio was captured; catching it here lets release
                        // still run.
                        recorder.stop();
                    }catch(RuntimeException re){
                        re.printStackTrace();
                    }
                    recorder.release();
                    recorder = null;
                    if(soundVolumnThread != null){
                        soundVolumnThread.stopThread();
                    }
                    // Started 2,500 ms ago gives 2, which is at least 1, so the file is delivered;
                    // 900 ms gives 0, nothing is sent and the audio stays in audiotmp.aac.
                    if(DialogInterface.BUTTON_NEGATIVE == which && (System.currentTimeMillis() - duration)/1000 >= 1){
                        callback(true);
                    }
                    running = false;
                }
            }catch(Exception ex){
                ex.printStackTrace();
            }
        }
    }

    private void callback(Boolean flag){
        // Turns the start timestamp into whole elapsed seconds; 61,400 ms gives 61, which also
        // goes into the new name <uuid>-61.aac.
        duration = (System.currentTimeMillis() - duration)/1000;
        File tmpFile = new File(path);
        fileName = UUID.randomUUID().toString() + "-" + duration + ".aac";
        path = FileManager.getInstance().getLocalCachePath(fileName);
        File audioFile = new File(path);
        // Moves the audio off the fixed temp name so the next recording, which reuses
        // audiotmp.aac, cannot overwrite it.
        tmpFile.renameTo(audioFile);
        Message msg = new Message();
        msg.setData(new Bundle());
        msg.getData().putBoolean("close", true);
        msg.getData().putBoolean("commentFlag", commentFlag);
        msg.getData().putLong("duration", duration);
        msg.getData().putString("path", path);
        msg.getData().putString("fileName", fileName);
        // Size is read from the renamed path.
        msg.getData().putLong("size", new File(path).length());
        // Only a finish through onClick passes true; segments ending at the maximum duration pass
        // false and leave the key out.
        if(flag){
            msg.getData().putBoolean("finishFlag", flag);
        }
        callbackHandler.sendMessage(msg);
    }

    @Override
    public void onInfo(MediaRecorder mediaRecorder, int what, int extra) {
        if(MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED == what){
            try{
                recorder.stop();
                recorder.release();
                recorder.setOnInfoListener(null);
                recorder = null;
            }catch(Exception ex){
                ex.printStackTrace();
            }

            callback(false);
        }
        // Runs for every info event the recorder sends. With longRecordFlag, a new segment reuses
        // the temp name that callback has just renamed away, and the polling thread keeps going.
        if(longRecordFlag){
            try{
                createNewRecorder("audiotmp");
                recorder.prepare();
                recorder.start();
            }catch(final IOException ioe){
                ioe.printStackTrace();
            }catch(Exception | Error ex){
                Alert.showTextAlert(context,ApplicationContext.getResString(R.string.RECORD_NOT_START_UP));
            }
        }else{
            if(soundVolumnThread != null){
                soundVolumnThread.stopThread();
            }
            // cancel runs onCancel, which asks nothing once recorder is null.
            alertDialog.cancel();
        }
    }

    @Override
    public void onCancel(DialogInterface dialogInterface) {
        // Only a live recorder brings up the question: Yes stops through BUTTON_NEGATIVE and
        // delivers, while No stops through BUTTON_POSITIVE, which sends nothing, then deletes the
        // temp file.
        if(recorder != null){
            new AlertDialog.Builder(context)
            .setCancelable(false)
            .setTitle(ApplicationContext.getResString(R.string.WARNING))
            .setMessage(ApplicationContext.getResString(R.string.QUESTION_USE_NEW_AUDIO))
            .setPositiveButton(ApplicationContext.getResString(R.string.YES), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    AudioRecordDialog.this.onClick(alertDialog, DialogInterface.BUTTON_NEGATIVE);
                    dialogInterface.cancel();
                }
            })
            .setNegativeButton(ApplicationContext.getResString(R.string.NO), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    AudioRecordDialog.this.onClick(alertDialog, DialogInterface.BUTTON_POSITIVE);
                    FileManager.getInstance().deleteFile(path);
                    dialog.cancel();
                }
            })
            .show();
        }
    }

    private void createNewRecorder(String name){
        // Every recording writes to the fixed temp name audiotmp.aac, and createFile makes the
        // file before the recorder opens it.
        fileName = name + ".aac";
        path = FileManager.getInstance().getLocalCachePath(fileName);
        FileManager.getInstance().createFile(path);
        recorder = new ExMediaRecorder();
        recorder.setAudioSamplingRate(SettingDao.getAudioQuality(context));
        // The start time is taken before prepare and start, so their delay counts toward the
        // reported seconds.
        duration = System.currentTimeMillis();
        // MediaRecorder requires the source before the output format, and the format before the
        // encoder and output file.
        recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        recorder.setOutputFile(path);
        // Reaching this limit makes the recorder call onInfo, registered on the next line.
        recorder.setMaxDuration(Constants.AUDIO_MAX_DURATION);
        recorder.setOnInfoListener(this);
        recorder.setOnErrorListener(new MediaRecorder.OnErrorListener() {
            @Override
            public void onError(MediaRecorder mediaRecorder, int i, int i1) {
            }
        });
    }

    private class SoundVolumnThread extends Thread{
        Boolean flag = true;
        @Override
        public void run(){
            while(flag){
                // Reads recorder from this thread while the UI thread may set it to null or
                // release it, so a local copy is used and a failed read is skipped.
                ExMediaRecorder current = recorder;
                if(soundVolumnHandler != null && current != null){
                    try{
                        Message msg = new Message();
                        msg.setData(new Bundle());
                        // Scales the 0–32767 amplitude to 0–19 by multiplying before dividing;
                        // 4096 gives 20*4096/32768 = 2.
                        msg.getData().putInt("volumn", 20 * current.getMaxAmplitude()/32768);
                        soundVolumnHandler.sendMessage(msg);
                    }catch(RuntimeException re){
                        re.printStackTrace();
                    }
                }
                try {
                    // Polls every 200 ms; an interruption is only logged, and the loop ends only
                    // through stopThread.
                    sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        public void stopThread(){
            flag = false;
        }
    }

    private class SoundVolumnHandler extends Handler{
        @Override
        public void handleMessage(Message msg){
            // Shows seconds elapsed since the start timestamp held in duration.
            durationView.setText((System.currentTimeMillis() - duration)/1000 + "s");
            volumnView.setProgress(msg.getData().getInt("volumn"));
        }
    }
}
