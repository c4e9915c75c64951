/*
 * Combines a pass code field and a press-and-hold button in one row. Holding the button runs a
 * repeated shake request through EventDao, and releasing it cancels the request. onHoldStart calls
 * triggerShake, which checks the connection, shows a progress window over the parent and starts a
 * ShakeThread. That thread posts to threadHandler twice, three seconds apart, and each message
 * runs an AsyncTask that builds a pass code and calls EventDao.shake. Releasing the hold dismisses
 * the window, and onDismiss then clears progress and stops the thread through stopWithoutClose.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.EventDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.Shake;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;

public class HoldAndShakeButton extends LinearLayout implements PressHoldTextButton.OnHoldListener,
        PopupWindow.OnDismissListener {

    private EditText passCodeView;
    private PressHoldTextButton holdShakeBtn;
    /**
     * True in get mode ("Hold to Get"), where the typed pass code is sent. False in share mode,
     * where the pass code is built from type and an id.
     */
    private boolean action;
    /**
     * Window shown while a shake runs. onDismiss sets it to null, so a non-null value means the
     * window is still up.
     */
    private PopupWindow progress;
    private CallbackHandler receiveDataHandler;
    private ShakeThread thread;
    /**
     * Blocks a second start in triggerShake until stopWithoutClose clears it.
     */
    private boolean isRunning = false;
    /**
     * eventId, itemId and type go out with every shake request and feed the share-mode pass code.
     * Their defaults are 0, 0 and an empty string.
     */
    private Integer eventId = 0;
    private Integer itemId = 0;
    private String type = "";

    public HoldAndShakeButton(Context context) {
        super(context);
        init();
    }

    public HoldAndShakeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public HoldAndShakeButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Both children get weighted layout params, 3 for the field and 2 for the button. The field
     * also gets a 3 dp right margin, converted to pixels with CodeUtils.dip2px.
     */
    private void init() {
        passCodeView = new EditText(getContext());
        holdShakeBtn = new PressHoldTextButton(getContext());
        addView(passCodeView);
        addView(holdShakeBtn);
        LinearLayout.LayoutParams passcodeLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        passcodeLayout.weight = 3;
        passCodeView.setLayoutParams(passcodeLayout);
        passcodeLayout.setMargins(0, 0, CodeUtils.dip2px(3), 0);
        LinearLayout.LayoutParams holdshakeLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        holdshakeLayout.weight = 2;
        holdShakeBtn.setLayoutParams(holdshakeLayout);
        passCodeView.setHint("Pass Code");
        holdShakeBtn.setText("Press and Hold");
        holdShakeBtn.setOnHoldListener(this);
    }

    /**
     * Hides the pass code field. The share path never reads it.
     */
    public void setStaticText() {
        passCodeView.setVisibility(View.GONE);
    }

    /**
     * Relabels the button so its text matches the mode.
     */
    public void setAction(boolean action) {
        this.action = action;
        if (this.action) {
            holdShakeBtn.setText("Hold to Get");
        } else {
            holdShakeBtn.setText("Hold to Share");
        }
    }

    public void setReceiveDataHandler(CallbackHandler receiveDataHandler) {
        this.receiveDataHandler = receiveDataHandler;
    }

    @Override
    public void onHoldStart() {
        triggerShake();

    }

    @Override
    public void onHoldEnd() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    @Override
    public void onDismiss() {
        progress = null;
        stopWithoutClose();
    }

    /**
     * Stops further polls and allows a new shake without touching the window. A request already
     * handed to an AsyncTask still completes and reaches onPostExecute.
     */
    public void stopWithoutClose() {
        if (thread != null) {
            thread.forceStop();
        }
        isRunning = false;
    }

    /**
     * Ends a shake from outside through the same dismiss path that a released hold takes.
     */
    public void stop() {
        if (progress != null) {
            progress.dismiss();
        }
    }

    public boolean isRunning() {
        return isRunning;
    }

    /**
     * The isRunning guard stops a second hold from starting a parallel thread. Without a
     * connection, isRunning is cleared right after the alert is shown.
     */
    public void triggerShake() {

        if (!isRunning) {
            isRunning = true;
            if (!CommonDao.getInstance().hasConnectInternet()) {
                Alert.showTextAlert(getContext(), "There is no web connection.");
                isRunning = false;
            } else {
                // The cast requires this view to sit in a ViewGroup parent when a hold begins.
                this.progress = Alert.showProgressWindow((ViewGroup) getParent(), this);
                thread = new ShakeThread();
                thread.start();
            }
        }
    }

    /**
     * Polls by posting to threadHandler. With max at 2 it sends at 0 s and again about 3 s later,
     * then exits on the next pass once i reaches max.
     */
    public class ShakeThread extends Thread {

        /**
         * Cleared by forceStop and checked once per loop. A stop during the 3 s sleep takes effect
         * when the sleep ends.
         */
        Boolean flag = true;
        int max = 2;
        int i = 0;

        public void run() {
            while (flag) {
                if (i < max) {
                    threadHandler.sendEmptyMessage(0);
                    i++;
                } else {
                    break;
                }
                try {
                    sleep(3000);
                } catch (InterruptedException e) {
                }
            }
        }

        public void forceStop() {
            flag = false;
        }
    }

    /**
     * Bound to the Looper of the thread that constructs the view, so ShakeThread's messages are
     * handled there. Each message starts its own AsyncTask.
     */
    private Handler threadHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            new AsyncTask() {

                private Shake ret;

                @Override
                protected Object doInBackground(Object... object) {
                    // In share mode the pass code is "0", then a one-digit send type, then an id.
                    // Type "2" maps to 1 and uses eventId. Types "16" to "20" map to 2 to 6 and
                    // use itemId. Any other type maps to 0 and uses itemId. For example, type "17"
                    // with itemId 42 gives "0342".
                    String passcode = "";
                    if (action) {
                        passcode = passCodeView.getText().toString();
                    } else {
                        int sendAddType = 0;
                        if ("2".equals(type)) {
                            sendAddType = 1;
                        }
                        if ("16".equals(type)) {
                            sendAddType = 2;
                        }
                        if ("17".equals(type)) {
                            sendAddType = 3;
                        }
                        if ("18".equals(type)) {
                            sendAddType = 4;
                        }
                        if ("19".equals(type)) {
                            sendAddType = 5;
                        }
                        if ("20".equals(type)) {
                            sendAddType = 6;
                        }
                        if ("2".equals(type)) {
                            // eventId
                            passcode = "0" + sendAddType + eventId.toString();
                        } else {
                            if (itemId != null) {
                                // itemId
                                passcode = "0" + sendAddType + itemId.toString();
                            }
                        }
                    }
                    // Latitude and longitude come from CommonDao as strings. The time window and
                    // distance come from saved settings. The call runs in doInBackground, off the
                    // handler's thread.
                    ret = EventDao.getInstance().shake(eventId.toString(), itemId.toString(), type, CommonDao.getInstance().getLat() + "", CommonDao.getInstance().getLog() + "", SettingDao.getShakeTimein(getContext())
                            .toString(), SettingDao.getShakeDistance(getContext()).toString(), null, passcode, null);
                    return null;
                }

                @Override
                protected void onPostExecute(Object o) {
                    // In get mode a successful reply counts only if it found at least one match
                    // (total > 0). In share mode any successful reply counts. Otherwise nothing
                    // happens and the next poll, if one remains, tries again.
                    if (ret.ret) {
                        if (ret.total > 0 || !action) {
                            CommonDao.getInstance().vibrate();
                            stopWithoutClose();
                            // Type "1" keeps the window open and passes the result to
                            // receiveDataHandler, or refreshes the cached event list with
                            // dealCache when no handler is set. Other types close the window.
                            if (type.equals("1")) {
                                if (receiveDataHandler != null) {
                                    receiveDataHandler.callback();
                                } else {
                                    CommonDao.getInstance(getContext()).dealCache(getContext(), "get_all_event");
                                }
                            } else {
                                if (progress != null) {
                                    progress.dismiss();
                                }
                            }
                        }
                    }
                }
            }.execute();
        }
    };

    /**
     * These values are read when each request runs, not when the hold starts, so changes made
     * during a shake reach later polls.
     */
    public void setEventId(Integer eventId) {
        this.eventId = eventId;
    }

    public void setItemId(Integer itemId) {
        this.itemId = itemId;
    }

    public void setType(String type) {
        this.type = type;
    }

}
