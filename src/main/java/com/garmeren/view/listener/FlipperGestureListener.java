/*
 * Turns horizontal flings into page changes on a ViewFlipper with slide animations, and also
 * serves as a touch listener that passes touch events to a GestureDetector. The two-argument
 * constructor sets the flipper but no detector, and the one-argument constructor builds a detector
 * bound to this listener but sets no flipper. Callers therefore need both pieces before touches
 * and flings arrive.
 */
package com.garmeren.view.listener;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.garmeren.R;

public class FlipperGestureListener extends GestureDetector.SimpleOnGestureListener implements
		View.OnTouchListener {

	private ViewFlipper container;
	
	private Context context;

	private GestureDetector m_gestureDetector;

	public FlipperGestureListener() {
	}

	public FlipperGestureListener(Context con, ViewFlipper flipper) {
		context = con;
		container = flipper;
	}

	public FlipperGestureListener(Context con) {
		context = con;
		m_gestureDetector = new GestureDetector(con, this);
	}

	public void setGestureDetector(GestureDetector gesture) {
		m_gestureDetector = gesture;
	}

	public GestureDetector getGestureDector() {
		return m_gestureDetector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return m_gestureDetector.onTouchEvent(event);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e) {
		return super.onSingleTapConfirmed(e);
	}

	/**
	 * Detect sliding
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Next
		if (e1.getX() - e2.getX() > 150
				&& Math.abs(velocityX) > 200) {
			// A leftward fling shows the next child when start X minus end X is over 150 pixels
			// and horizontal speed is over 200 pixels per second; e.g. 400 to 200 at 500 gives 200
			// > 150.
			container.setInAnimation(context, R.anim.slide_in_left);
			container.setOutAnimation(context, R.anim.slide_out_left);
			container.showNext();
			return false;
		}
		// Previous
		else if (e2.getX() - e1.getX() > 150
				&& Math.abs(velocityX) > 200) {
			// A rightward fling of the same size shows the previous child.
			container.setInAnimation(context, R.anim.slide_in_right);
			container.setOutAnimation(context, R.anim.slide_out_right);
			container.showPrevious();
			return false;
		}

		return true;

	}

}
