/*
 * Shows a full-screen popup with a photo or a chat message while an optional audio clip plays and
 * a countdown runs, then reports the remaining time when it closes. Both show methods size the
 * window to the device screen, record it as the current instance and call init before showing; the
 * photo variant starts playback and timer only once the photo has loaded and the window is
 * showing, the chat variant at once. The timer dismisses the window unless audio is still playing,
 * and audio completion dismisses it only once the timer has fired.
 */
package com.garmeren.view.component;

import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;

public class NudgeItemWindow extends PopupWindow implements View.OnClickListener, MediaPlayer.OnCompletionListener,PopupWindow.OnDismissListener {
    /**
     * The window shown last; closeWindow acts on it.
     */
    private static NudgeItemWindow instance;
    private PhotoView imageView;
    private String audioUrl;
    private OnCloseWindowListener listener;
    private Integer duration,points;
    /**
     * Audio start position handed to the player.
     */
    private int seekPoint;
    private Handler timeHandler;
    private Thread timeThread;
    private Long startTime;
    /**
     * Stays true unless closeWindow clears it; decides what onDismiss reports.
     */
    private boolean normalCloseFlag = true;
    public NudgeItemWindow(View contentView, int width, int height) {
        super(contentView, width, height);
    }

    public static void showPhoto(View parentView,String photoUrl, String audioUrl,
                                 Integer points, Integer duration, int seekPoint, OnCloseWindowListener listener) {
        View view = LayoutInflater.from(ApplicationContext.getInstance()).inflate(R.layout.nudge_photo, null);
        final PhotoView imageView = (PhotoView) view.findViewById(R.id.imageView);
        imageView.setPhotoUrl(photoUrl);
        imageView.setErrorResId(R.drawable.blank_picture);
        imageView.animaEnable();
        // The window is anchored to the given view's parent, so that view must already have one.
        View parent = (View) parentView.getParent();
        final NudgeItemWindow window = new NudgeItemWindow(view, CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_height());
        instance = window;
        imageView.setOnPhotoLoadedListener(new PhotoView.OnPhotoLoadedListener() {
            @Override
            public void onLoaded(final PhotoView image) {
                final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                image.setLayoutParams(layoutParams);
                image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                // If the photo loads before showAtLocation, the window is not yet showing and
                // nothing is started here.
                if (window.isShowing()) {
                    window.startPlayAndTimer();
                }
            }
        });
        imageView.load();
        window.seekPoint = seekPoint;
        window.points = points;
        window.setAudioUrl(audioUrl);
        window.setDuration(duration);
        window.setListener(listener);
        window.setImageView(imageView);
        window.setAnimationStyle(R.style.scale_anim);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(false);
        window.init();
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public static void showChat(View parentView,String message, String audioUrl,
                                 Integer points, Integer duration, int seekPoint, OnCloseWindowListener listener) {
        View view = LayoutInflater.from(ApplicationContext.getInstance()).inflate(R.layout.nudge_chat, null);
        final TextView textView = (TextView) view.findViewById(R.id.textView);
        textView.setText(message);
        View parent = (View) parentView.getParent();
        NudgeItemWindow window = new NudgeItemWindow(view, CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_height());
        instance = window;
        window.seekPoint = seekPoint;
        window.points = points;
        window.setAudioUrl(audioUrl);
        window.setDuration(duration);
        window.setListener(listener);
        window.setAnimationStyle(R.style.scale_anim);
        window.setFocusable(true);
        window.setBackgroundDrawable(new BitmapDrawable());
        window.setOutsideTouchable(false);
        window.init();
        // Chat playback and timer start before the window is shown.
        window.startPlayAndTimer();
        window.showAtLocation(parent, Gravity.CENTER, 0, 0);
    }

    public void init(){
        ImageButton closeBtn = (ImageButton)this.getContentView().findViewById(R.id.closeBtn);
        closeBtn.setOnClickListener(this);
        this.setOnDismissListener(this);
    }

    public void startPlayAndTimer(){
        // Only with a real audio URL is this window passed in as the completion listener.
        if(audioUrl!=null && audioUrl.length()>0){
            AudioSwitchPlayer.playOrStopAudio(audioUrl, seekPoint, this);
        }else{
            AudioSwitchPlayer.playOrStopAudio(audioUrl, seekPoint, null);
        }

        // points and duration are unboxed here, so both must be non-null; the timer runs only when
        // both are positive.
        if(points>0 && duration>0){
            timeThread = new Thread(){
                @Override
                public void run() {
                    try {
                        // Sleeps whole seconds, e.g. duration 5 waits 5000 ms.
                        Thread.sleep(duration*1000);
                        // onDismiss nulls timeHandler, so a timer that ends after the window
                        // closed sends nothing.
                        if(timeHandler!=null) {
                            timeHandler.sendEmptyMessage(0);
                        }
                    } catch (InterruptedException e) {
                    }
                }
            };
            // The Handler belongs to the thread that calls this method, so dismiss runs there
            // rather than on the timer thread.
            timeHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    // Clearing timeThread marks the timer as done, which lets onCompletion dismiss
                    // once the audio ends.
                    timeThread = null;
                    // While audio is still playing, dismissal waits for onCompletion.
                    if(!AudioSwitchPlayer.isRunning()) {
                        dismiss();
                    }
                }
            };
            timeThread.start();
        }
        startTime = System.currentTimeMillis();
    }

    public static void closeWindow(){
        if(instance!=null) {
            // Clearing the flag makes onDismiss report the remaining time instead of a normal
            // close.
            instance.normalCloseFlag = false;
            instance.dismiss();
            instance = null;
        }
    }

    @Override
    public void onClick(View view) {
        dismiss();
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        // Audio ending dismisses only when no timer is pending, either because none started or
        // because it already fired.
        if(timeThread==null) {
            dismiss();
        }
    }

    public void setListener(OnCloseWindowListener listener) {
        this.listener = listener;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public void setImageView(PhotoView imageView) {
        this.imageView = imageView;
    }

    public void setAudioUrl(String audioUrl) {
        this.audioUrl = audioUrl;
    }

    @Override
    public void onDismiss() {
        // Nulling the handler first stops a late timer from sending to a closed window.
        timeHandler = null;
        // Remaining times and the audio position are all read before the player is stopped.
        int time1 = timerRemain();
        int time2 = AudioSwitchPlayer.getRemainTime()/1000;
        int audioCurrentTime = AudioSwitchPlayer.getCurrentTime();
        AudioSwitchPlayer.forceStop();
        if(imageView!=null) {
            imageView.recycle();
        }
        if(normalCloseFlag) {
            // A normal close reports -1 and 0.
            listener.onClose(-1, 0);
        }else {
            // Reports the larger remaining time in seconds: 3 s left on the timer and 7000 ms left
            // on the audio give 7, along with the audio position.
            listener.onClose(time1 > time2 ? time1 : time2, audioCurrentTime);
        }
    }

    /**
     * Whole seconds left on the countdown, e.g. duration 10 with 4500 ms elapsed gives 10 - 4 = 6;
     * before the timer starts it is the full duration, and it goes negative once time runs out.
     */
    private int timerRemain(){
        if (startTime == null) {
            return duration;
        }
        return duration - (new Long(System.currentTimeMillis()-startTime).intValue()/1000);
    }

    /**
     * remainTime is -1 after a normal close.
     */
    public interface OnCloseWindowListener {
        void onClose(int remainTime,int currentTime);
    }
}
