/*
 * Draws a back-arrow bitmap on top of the button's normal rendering and opens MainActivity on a
 * long press; each constructor registers the button as its own long-click listener.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.garmeren.R;
import com.garmeren.view.MainActivity;

public class BackButton extends Button implements View.OnLongClickListener{

    public BackButton(Context context) {
        super(context);
        setOnLongClickListener(this);
    }

    public BackButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOnLongClickListener(this);
    }

    public BackButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOnLongClickListener(this);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The filter turns on anti-aliasing and bitmap filtering, so the scaled bitmap is drawn
        // smoothly.
        PaintFlagsDrawFilter pfd = new PaintFlagsDrawFilter(0, Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        canvas.setDrawFilter(pfd);
        BitmapDrawable bmpDraw = (BitmapDrawable) getContext().getResources().getDrawable(R.drawable.btn_back);

        Bitmap bmp = bmpDraw.getBitmap();
        Rect srcRect = new Rect(0, 0, bmp.getWidth(), bmp.getHeight());
        // Requires layout params with a pixel height. The arrow fills a square of side height
        // minus 20 with 10-pixel top and bottom margins; for a height of 60 it spans (0,10) to
        // (40,50).
        Rect tarRect = new Rect(0, 10, getLayoutParams().height - 20, getLayoutParams().height - 10);
        canvas.drawBitmap(bmp, srcRect, tarRect, null);
    }

    @Override
    public boolean onLongClick(View v) {
        Intent dispatch = new Intent(getContext(), MainActivity.class);
        getContext().startActivity(dispatch);
        // Returning true consumes the long click.
        return true;
    }
}
