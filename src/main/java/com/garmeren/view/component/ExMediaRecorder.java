package com.garmeren.view.component;

import android.media.MediaRecorder;

/**
 * MediaRecorder that remembers the last one made, so any screen can stop and free it through
 * recycle() before it records again or closes. A recorder released by its owner is forgotten.
 */
public class ExMediaRecorder extends MediaRecorder {
    private static ExMediaRecorder latest;

    public ExMediaRecorder() {
        super();
        latest = this;
    }

    @Override
    public void release() {
        if (latest == this) {
            latest = null;
        }
        super.release();
    }

    /**
     * Stops and releases the last recorder made, if it is still live. A recorder that was never
     * started cannot be stopped; it is released all the same. Calling it again does nothing.
     */
    public static void recycle() {
        ExMediaRecorder recorder = latest;
        if (recorder != null) {
            latest = null;
            try {
                recorder.stop();
            } catch (RuntimeException e) {
                // not recording: nothing to stop
            }
            recorder.release();
        }
    }
}
