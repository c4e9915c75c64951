package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

import com.garmeren.R;

/**
 * Drawn over a map of the same size to pick a place: a pin whose tip marks the map centre and,
 * when shown, the circle of the radius that goes with it. The radius is half the view's width,
 * the distance from the centre to the left edge that EventMapActivity measures. It takes no
 * touches, so the map under it can still be dragged.
 */
public class MapMask extends View {
    private Drawable pin;
    private Paint fillPaint;
    private Paint strokePaint;
    private boolean radiusFlag = true;

    public MapMask(Context context) {
        super(context);
        init();
    }

    public MapMask(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MapMask(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        pin = getResources().getDrawable(R.drawable.map_pin_red);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        fillPaint.setColor(Color.argb(0x30, 0x1E, 0x4E, 0x8C));
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(2);
        strokePaint.setColor(Color.argb(0xA0, 0x1E, 0x4E, 0x8C));
    }

    public void showRadius() {
        radiusFlag = true;
        invalidate();
    }

    public void hideRadius() {
        radiusFlag = false;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int centerX = getWidth() / 2;
        int centerY = getHeight() / 2;
        if (radiusFlag) {
            canvas.drawCircle(centerX, centerY, getWidth() / 2f, fillPaint);
            canvas.drawCircle(centerX, centerY, getWidth() / 2f, strokePaint);
        }
        // The pin stands on the centre: the middle of its bottom edge is the centre point.
        int pinWidth = pin.getIntrinsicWidth();
        int pinHeight = pin.getIntrinsicHeight();
        pin.setBounds(centerX - pinWidth / 2, centerY - pinHeight, centerX - pinWidth / 2 + pinWidth, centerY);
        pin.draw(canvas);
    }
}
