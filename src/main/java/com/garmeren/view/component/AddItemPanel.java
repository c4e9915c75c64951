/*
 * Lays out three image buttons in a LinearLayout, built in code by every constructor through init:
 * camera, list icon and map, in that order. Each button is sized 62 by 62, with 5 on the left and
 * right, each value passed through CodeUtils.dip2px. The buttons draw their icons scaled to fit
 * with the background from R.color.nocolor. Callers wire all three click handlers at once with
 * setAllOnclickListener.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garmeren.R;
import com.garmeren.utils.CodeUtils;

public class AddItemPanel extends LinearLayout {

    private ImageButton camBtn;
    private ImageButton audBtn;
    private ImageButton geoBtn;
    private OnClickListener camListener;
    private OnClickListener audListener;
    private OnClickListener geoListener;

    public AddItemPanel(Context context) {
        super(context);
        init();
    }

    public AddItemPanel(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AddItemPanel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Called from each constructor; buttons are added in camera, list, map order, which sets their
     * order on screen.
     */
    public void init(){
        camBtn = new ImageButton(getContext());
        audBtn = new ImageButton(getContext());
        geoBtn = new ImageButton(getContext());
        this.addView(camBtn);
        this.addView(audBtn);
        this.addView(geoBtn);

        camBtn.setImageResource(R.drawable.btn_camera);
        audBtn.setImageResource(R.drawable.event_list_icon);
        geoBtn.setImageResource(R.drawable.btn_map_white);

        setlayout(camBtn);
        setlayout(audBtn);
        setlayout(geoBtn);
    }

    private void setlayout(ImageButton imgBtn){
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(CodeUtils.dip2px(62), CodeUtils.dip2px(62));
        layoutParams.setMargins(CodeUtils.dip2px(5), 0, CodeUtils.dip2px(5), 0);
        imgBtn.setLayoutParams(layoutParams);
        // FIT_CENTER with adjustViewBounds scales the drawable to fit the square while keeping its
        // aspect ratio.
        imgBtn.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imgBtn.setBackgroundResource(R.color.nocolor);
        imgBtn.setAdjustViewBounds(true);
    }

    /**
     * Arguments map to the camera, list and map buttons in that order; passing null clears that
     * button's handler.
     */
    public void setAllOnclickListener(OnClickListener cClickListener, OnClickListener aClickListener, OnClickListener gClickListener){
        camBtn.setOnClickListener(cClickListener);
        audBtn.setOnClickListener(aClickListener);
        geoBtn.setOnClickListener(gClickListener);
    }
}
