/*
 * A tile that stacks a full-size photo and a centred white text label in one relative layout,
 * built in code by init from every constructor. config decides which of the two is visible. The
 * size setters keep the tile and both children at the same width or height. load and recycle act
 * on the photo only while it is visible, so text tiles fetch nothing.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.utils.CodeUtils;

public class ThemeTile extends RelativeLayout {
    public TextView text;
    public PhotoView photo;

    public ThemeTile(Context context) {
        super(context);
        init(context);
    }

    public ThemeTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public ThemeTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    /**
     * The photo is added first and the text second, so the text draws above the photo. Both fill
     * the tile, and the text is inset by 2 px on each side and ends with an ellipsis when too
     * long.
     */
    public void init(Context context) {
        photo = new PhotoView(context);
        this.addView(photo);
        photo.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        photo.animaEnable();
        photo.setTransparentFlag(true);
        photo.setScaleType(ImageView.ScaleType.CENTER_CROP);

        text = new TextView(context);
        this.addView(text);
        LayoutParams textLayout = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        textLayout.setMargins(2, 2, 2, 2);
        text.setLayoutParams(textLayout);
        text.setGravity(Gravity.CENTER);
        text.setEllipsize(TextUtils.TruncateAt.END);
        text.setTextSize(12f);
        text.setTextColor(CodeUtils.convertColor("ffffffff"));
    }

    /**
     * The text branch runs after the photo branch, so when both arguments are non-empty the text
     * wins: config("u", "m") ends with the text visible and the photo gone. When both are null or
     * empty, the visibility from the previous config stays.
     */
    public void config(String photoUrl, String msg) {
        if (photoUrl != null && photoUrl.length() > 0) {
            photo.setPhotoUrl(photoUrl);
            photo.setVisibility(VISIBLE);
            text.setVisibility(GONE);
        }

        if (msg != null && msg.length() > 0) {
            text.setText(msg);
            photo.setVisibility(GONE);
            text.setVisibility(VISIBLE);
        }
    }

    /**
     * The tile must already have layout params, for example from being inflated inside a parent,
     * because getLayoutParams is dereferenced directly.
     */
    public void setLayoutWidth(int w) {
        this.getLayoutParams().width = w;
        photo.getLayoutParams().width = w;
        text.getLayoutParams().width = w;
    }

    public void setLayoutHeight(int h) {
        this.getLayoutParams().height = h;
        photo.getLayoutParams().height = h;
        text.getLayoutParams().height = h;
    }

    public void load() {
        if (photo.getVisibility() == VISIBLE)
            photo.load();
    }

    public void recycle() {
        if (photo.getVisibility() == VISIBLE)
            photo.recycle();
    }
}
