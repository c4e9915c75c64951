/*
 * Keeps at most one shared player and starts or stops playback of a URL on each call to
 * playOrStopAudio. Static fields hold the current player, the last requested URL and the icon that
 * shows play, load or pause state; latestPoint keeps the position captured at stop, so a repeated
 * request for the same URL resumes there. A new player is built in an AsyncTask, and onPostExecute
 * stops any current player before installing the new one and calling begin. If the file is cached,
 * FileLoader hands back a path through callback, which plays it from disk. Otherwise the URL is
 * streamed with prepareAsync while the loader fetches the file with no callback. finish releases
 * the player, restores the icon and speaker, and clears the shared reference.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.PowerManager;
import android.widget.ImageView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.task.FileLoader;

import java.io.File;

public class AudioSwitchPlayer extends MediaPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, CallbackHandler {

    private String url;

    /**
     * The shared current player; null when nothing is playing or loading.
     */
    private static AudioSwitchPlayer player;

    private static String audioUrl;

    private static ImageView icon;

    private Boolean finishFlag = false;

    private Context context;

    private int playResource = R.drawable.audioplay;
    private int pauseResource = R.drawable.audiostop;
    private int loadResource = R.drawable.audioload;

    private int startPoint = 0;
    private int errorRepeat = 0;
    /**
     * Position in milliseconds, captured in finish only while playing and reset to 0 when a track
     * completes.
     */
    public static int latestPoint = 0;
    private OnCompletionListener exListener;
    private OnStopListener stopListener;

    public interface OnStopListener{
        void onStop(int point);
    }

    public void setStopListener(OnStopListener stopListener) {
        this.stopListener = stopListener;
    }

    /**
     * Private, so instances come only from CreatePlayer.
     */
    private AudioSwitchPlayer(Context context, String para, ImageView icon, int playResource, int pauseResource, int seekPoint, OnCompletionListener exListener) {
        this.context = context;
        this.url = para;
        AudioSwitchPlayer.icon = icon;
        this.playResource = playResource;
        this.pauseResource = pauseResource;
        this.exListener = exListener;
        startPoint = seekPoint;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // A track that ran to its end reports position 0, so the next request starts from the
        // beginning. The extra listener is cleared after one call so it fires at most once. This
        // is also the failure path of playOnNetwork.
        latestPoint = 0;
        if(player.stopListener != null){
            player.stopListener.onStop(latestPoint);
        }
        finish();
        if (exListener != null) {
            exListener.onCompletion(this);
        }
        exListener = null;
    }

    private void begin(boolean hasCache) {
        if (icon != null) {
            icon.setImageResource(loadResource);
        }
        // With a cache hit, playback waits for the loader to pass the file path to callback.
        if (hasCache) {
            FileLoader.loadFile(url, this);
        } else {
            // The loader gets no callback, so this player plays the stream rather than the
            // downloaded file.
            FileLoader.loadFile(url, null);
            playOnNetwork(url);
        }
    }

    /**
     * The speaker is switched off unless a wired headset is in. The position is read before stop,
     * and an Error from stop or release is swallowed. finishFlag then makes any late loader
     * callback return without playing.
     */
    private void finish() {
        if (!CommonDao.getInstance().isWireHeadSetOn())
            CommonDao.getInstance().setAudioSpeaker(false);
        if (icon != null) {
            icon.setImageResource(playResource);
        }
        try {
            if (isPlaying()) {
                latestPoint = getCurrentPosition();
                stop();
            }
            release();
        } catch (Error e){
        }
        finishFlag = true;
        player = null;
    }

    public static void playOrStopAudio(String audioUrl) {
        playOrStopAudio(ApplicationContext.getInstance(), audioUrl, null);
    }

    public static void playOrStopAudio(Context context, String para, ImageView icon) {
        playOrStopAudio(context, para, icon, R.drawable.audioplay, R.drawable.audiostop, 0, null, null);
    }

    public static void playOrStopAudio(Context context, String para, ImageView icon, OnStopListener onStopListener) {
        playOrStopAudio(context, para, icon, R.drawable.audioplay, R.drawable.audiostop, 0, null, onStopListener);
    }

    public static void playOrStopAudio(Context context, String para, ImageView icon, int playResource, int pauseResource) {
        playOrStopAudio(context, para, icon, playResource, pauseResource, 0, null, null);
    }

    public static void playOrStopAudio(String para, int seekPoint,OnCompletionListener listener) {
        playOrStopAudio(ApplicationContext.getInstance(), para, null, 0, 0, seekPoint, listener, null);
    }

    public static void playOrStopAudio(Context context, String para, ImageView icon, int seekPoint, OnStopListener onStopListener) {
        playOrStopAudio(context, para, icon, R.drawable.audioplay, R.drawable.audiostop, seekPoint, null, onStopListener);
    }

    public static void playOrStopAudio(Context context, String para, ImageView icon, int playResource, int pauseResource, int seekPoint, OnCompletionListener exListener, OnStopListener onStopListener) {
        if (player != null) {
            // A request for the URL already loaded toggles playback off without making a new
            // player.
            if (para.equals(player.url)) {
                if(player.stopListener != null){
                    player.stopListener.onStop(latestPoint);
                }
                player.finish();
            } else {
                if(player.stopListener != null){
                    player.stopListener.onStop(latestPoint);
                }
                player.finish();
                AudioSwitchPlayer.icon = icon;
                new CreatePlayer(context, para, playResource, pauseResource, seekPoint, exListener, onStopListener).execute();
            }
        } else {
            if (para != null) {
                AudioSwitchPlayer.icon = icon;
                // Example: URL A is stopped at 42,000 ms, so latestPoint is 42000 and audioUrl is
                // A; a later call for A with no player builds the new one with seek point 42000
                // instead of the given one.
                if(para.equals(audioUrl)){
                    new CreatePlayer(context, para, playResource, pauseResource, latestPoint, exListener, onStopListener).execute();
                }else{
                    new CreatePlayer(context, para, playResource, pauseResource, seekPoint, exListener, onStopListener).execute();
                }
            }
        }
        // Updated on every call, so a null request with no player also clears the remembered URL.
        audioUrl = para;
    }

    static class CreatePlayer extends AsyncTask {

        private Context context;
        private String para;
        private int playRes;
        private int stopRes;

        private AudioSwitchPlayer p;
        private boolean hasCache = false;
        private int seekPoint = 0;

        private MediaPlayer.OnCompletionListener exListener;
        private OnStopListener stopListener;

        CreatePlayer(Context context, String para, int playResource, int pauseResource, int seekPoint, OnCompletionListener exListener, OnStopListener onStopListener) {
            this.context = context;
            this.para = para;
            this.playRes = playResource;
            this.stopRes = pauseResource;
            this.seekPoint = seekPoint;
            this.exListener = exListener;
            this.stopListener = onStopListener;
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The icon is read from the shared field when the task runs, and the player calls its
            // own onCompletion when playback ends.
            p = new AudioSwitchPlayer(context, para, AudioSwitchPlayer.icon, playRes, stopRes, seekPoint, exListener);
            p.setScreenOnWhilePlaying(true);
            p.setWakeMode(context, PowerManager.PARTIAL_WAKE_LOCK);
            p.setOnCompletionListener(p);
            p.setStopListener(stopListener);
            // isCached queries the database, so it runs here off the main thread.
            hasCache = isCached(para);
            return null;
        }

        /**
         * A player made by an earlier tap that finished first is stopped, so only one plays.
         */
        @Override
        protected void onPostExecute(Object o) {
            forceStop();
            // Installed and started on the main thread, after the previous player has been
            // finished.
            player = p;
            player.begin(hasCache);
        }
    }

    public static Boolean isRunning() {
        return player != null ? player.isPlaying() : false;
    }

    public static int getCurrentTime() {
        return player != null && player.isPlaying() ? player.getCurrentPosition() : 0;
    }

    public static int getRemainTime() {
        // Returns -1 when not playing; with a 180,000 ms track at 60,000 ms it returns 120,000.
        return player != null && player.isPlaying() ? player.getDuration() - player.getCurrentPosition() : -1;
    }

    public static void forceStop() {
        if (player != null) {
            if(player.stopListener != null){
                player.stopListener.onStop(latestPoint);
            }
            player.finish();
        }
    }

    @Override
    public void callback(Object... paras) {
        // Empty, null or post-finish results are ignored, so a player stopped while its file was
        // loading never starts.
        if (paras == null || paras.length == 0 || paras[0] == null || finishFlag) {
            return;
        }
        String filePath = paras[0].toString();
        if (!CommonDao.getInstance().isWireHeadSetOn())
            CommonDao.getInstance().setAudioSpeaker(true);
        if (icon != null) {
            icon.setImageResource(pauseResource);
        }
        try {
            this.setDataSource(filePath);
            this.prepare();
            this.start();
            // The seek comes after start; a startPoint of 0 plays from the beginning.
            this.seekTo(startPoint);
            CommonDao.getInstance().setLastestVisitAudioUrl(player.url);
        } catch (Exception e) {
        } catch (Error err) {
            err.printStackTrace();
        }
    }

    public static boolean isCached(String remoteUrl) {
        boolean result = false;
        // Local paths and URLs on the matched host lose their query before lookup, so
        // "/a/b.aac?t=1" becomes "/a/b.aac"; a '?' at index 0 is kept. The result is true only for
        // a non-empty stored path whose file exists.
        if (remoteUrl.startsWith("\\") || remoteUrl.startsWith("/") || remoteUrl.contains("files.photo-host.example")) {
            int endtag = remoteUrl.indexOf("?");
            if (endtag > 0) {
                remoteUrl = remoteUrl.substring(0, endtag);
            }
        }
        String fpath = DatabaseManager.getInstance().getFilePathByUrl(remoteUrl);
        return fpath != null && fpath.length() > 0 && new File(fpath).exists() ? true : result;
    }

    public static void downloadAudioFile(String remoteUrl) {
        if (!isCached(remoteUrl)) {
            FileLoader.loadFile(remoteUrl, null);
        }
    }

    public void playOnNetwork(String remoteUrl) {
        try {
            // The query is stripped in the same way as in isCached, and the result is passed
            // through CodeUtils.signUrl before use.
            if (remoteUrl.startsWith("\\") || remoteUrl.startsWith("/") || remoteUrl.contains("files.photo-host.example")) {
                int endtag = remoteUrl.indexOf("?");
                if (endtag > 0) {
                    remoteUrl = remoteUrl.substring(0, endtag);
                }
                remoteUrl = CodeUtils.signUrl(remoteUrl);
            }
            // MediaPlayer must be reset to its idle state before setDataSource is allowed.
            this.reset();
            this.setOnInfoListener(new OnInfoListener() {
                @Override
                public boolean onInfo(MediaPlayer mp, int what, int extra) {
                    // Info code MEDIA_INFO_UNKNOWN switches the icon to its pause image.
                    if (what == MEDIA_INFO_UNKNOWN && icon != null) {
                        icon.setImageResource(pauseResource);
                    }
                    return false;
                }
            });
            this.setDataSource(remoteUrl);
            // The stream is prepared in the background; a failure there ends in onCompletion.
            this.setOnPreparedListener(new OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    start();
                    seekTo(startPoint);
                }
            });
            this.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions thrown while setting up the stream are routed to onCompletion, so the
            // icon and shared state are reset.
            onCompletion(this);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        return false;
    }
}
