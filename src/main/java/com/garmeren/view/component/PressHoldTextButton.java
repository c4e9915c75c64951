/*
 * A Button that reports a press-and-hold to an OnHoldListener. A long click signals the start, and
 * a touch that lifts or is cancelled signals the end. All three constructors make the button its
 * own long-click and touch listener, so installing another listener of either kind replaces these
 * hooks.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

public class PressHoldTextButton extends Button implements View.OnLongClickListener, View.OnTouchListener {
    private OnHoldListener listener;

    public interface OnHoldListener {

        /**
         * Called when the user starts a long press on this button.
         */
        void onHoldStart();

        /**
         * Called when the finger lifts or the touch is cancelled.
         */
        void onHoldEnd();
    }

    public PressHoldTextButton(Context context) {
        super(context);
        bindListener();
    }

    public PressHoldTextButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindListener();
    }

    public PressHoldTextButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindListener();
    }

    public void setOnHoldListener(OnHoldListener listener) {
        this.listener = listener;
    }

    /**
     * Android keeps only one listener of each kind, so a later setOnLongClickListener or
     * setOnTouchListener on this button turns off the hold events.
     */
    public void bindListener() {
        this.setOnLongClickListener(this);
        this.setOnTouchListener(this);
    }

    @Override
    public boolean onLongClick(View v) {
        if (listener != null) {
            listener.onHoldStart();
        }

        // Returning false leaves the long click unconsumed, so an ordinary click listener can
        // still fire when the finger lifts.
        return false;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_UP or ACTION_CANCEL ends the hold. The end call
        // is also sent after short taps with no start before it.
        switch (event.getAction()) {
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                if (listener != null) {
                    listener.onHoldEnd();
                }
                break;
            default:
                break;
        }
        // Returning false lets the Button keep its own touch handling, which is what detects the
        // long press that fires onLongClick.
        return false;
    }
}
