/*
 * An ImageView that draws a short black text label, a duration such as 5", at a fixed spot before
 * drawing its image. The size field picks one of two sets of text metrics and paddings.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class PlayButton extends ImageView {
    public static final int SIZE_DEFAULT = 0;
    public static final int SIZE_SMALL = 1;

    /**
     * Shown until setText is called.
     */
    private String text = "5\"";
    private int size = SIZE_DEFAULT;

    public PlayButton(Context context) {
        super(context);
    }

    public PlayButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PlayButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Changes only the field; the matching padding is applied on the next setText.
     */
    public void setSize(int size) {
        this.size = size;
    }

    public void setText(String text) {
        this.text = text;

        // The large left padding shifts the image right, leaving room at the left for the text
        // that onDraw draws at a fixed position.
        if (size == SIZE_DEFAULT) {
            setPadding(50, 13, 5, 13);
        } else {
            setPadding(40, 1, 3, 1);
        }
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        if (size == SIZE_DEFAULT) {
            paint.setTextSize(20f);
            // Fixed pixel coordinates: baseline 37 for the default size, or 28 for the small size.
            // The text is drawn first, so the image from super.onDraw is painted over it.
            canvas.drawText(text, 15, 37, paint);
        } else {
            paint.setTextSize(16f);
            canvas.drawText(text, 10, 28, paint);
        }
        super.onDraw(canvas);
    }
}
