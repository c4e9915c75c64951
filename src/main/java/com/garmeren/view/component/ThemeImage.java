/*
 * A tappable card that shows a title over one photo and, when tapped, opens either an event
 * summary or a keyword search. createItem inflates the layout, stores the id, names, image URL and
 * reverse value through the setters, and then calls init to bind the child views. load and recycle
 * pass through to the photo and keep liveFlag in step, so isLive reports whether load or recycle
 * ran last. Touches ask disallowView, an outer view group, not to intercept the gesture.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.utils.Alert;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MainActivity;

public class ThemeImage extends RelativeLayout implements View.OnClickListener {
    private String imageUrl;
    private String showName;
    private String reverse;
    private String shortName;
    private Integer targetId;
    private TextView titleView;
    private PhotoView photoView;
    private ViewGroup disallowView;
    private Boolean liveFlag = false;

    public ThemeImage(Context context) {
        super(context);
    }

    public ThemeImage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeImage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * The root of the theme_image layout must be a ThemeImage, because the inflated view is cast
     * to it. The setters must run before init, since init reads showName and imageUrl.
     * setDisallowView can come afterwards because init does not use it.
     */
    public static ThemeImage createItem(Context context, Integer targetId, String showName, String shortName, String imageUrl, String reverse, ViewGroup disallowView) {
        final ThemeImage themeImage = (ThemeImage) LayoutInflater.from(context).inflate(R.layout.theme_image, null);

        themeImage.setTargetId(targetId);
        themeImage.setShowName(showName);
        themeImage.setShortName(shortName);
        themeImage.setImageUrl(imageUrl);
        themeImage.setReverse(reverse);
        themeImage.init();
        themeImage.setDisallowView(disallowView);

        return themeImage;
    }

    public String getReverse() {
        return reverse;
    }

    public void setReverse(String reverse) {
        this.reverse = reverse;
    }

    public void setTargetId(Integer targetId) {
        this.targetId = targetId;
    }

    public void setShowName(String showName) {
        this.showName = showName;
    }

    public void setShortName(String shortName) {
        this.shortName = shortName;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    /**
     * imageUrl must be non-null, because contains is called on it directly. Only the text before
     * the first comma becomes the photo URL: "a.jpg,b.jpg" loads "a.jpg", while a value with no
     * comma is used whole. Both the card and the photo get this class as their click listener, so
     * tapping either one runs onClick.
     */
    public void init() {
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(showName);
        photoView = (PhotoView) findViewById(R.id.image);
        String photoUrl;
        if (imageUrl.contains(",")) {
            photoUrl = imageUrl.substring(0, imageUrl.indexOf(","));
        }
        else {
            photoUrl = imageUrl;
        }
        photoView.setPhotoUrl(photoUrl);
        photoView.setTransparentFlag(true);

        this.setOnClickListener(this);
        this.photoView.setOnClickListener(this);
    }

    /**
     * This only edits the photo's existing layout params, so the new size is applied on the next
     * layout pass. Before init there is no photo, and the call does nothing.
     */
    public void setImageSize(int width, int height) {
        if (photoView != null) {
            photoView.getLayoutParams().width = width;
            photoView.getLayoutParams().height = height;
        }
    }

    /**
     * liveFlag is set even when there is no photo yet, so isLive reflects the last request and not
     * whether an image was actually loaded.
     */
    public void load() {
        liveFlag = true;
        if (photoView != null)
            photoView.load();
    }

    public void recycle() {
        liveFlag = false;
        if (photoView != null)
            photoView.recycle();
    }

    public PhotoView getPhotoView() {
        return photoView;
    }

    public void setPhotoView(PhotoView photoView) {
        this.photoView = photoView;
    }

    public ViewGroup getDisallowView() {
        return disallowView;
    }

    public void setDisallowView(ViewGroup disallowView) {
        this.disallowView = disallowView;
    }

    public Boolean isLive() {
        return liveFlag;
    }

    /**
     * This must be called after init, because photoView is used without a null check.
     */
    public void setDefaultBgColor(int colorRes) {
        photoView.setBackgroundResource(colorRes);
    }

    @Override
    public void onClick(View view) {
        // A non-null targetId always opens the event summary for that id. The search path runs
        // only when targetId is null.
        if(targetId != null) {
            Intent in = new Intent(getContext(), EventSummaryActivity.class);
            Bundle para = new Bundle();
            para.putInt("id", targetId);
            in.putExtras(para);
            getContext().startActivity(in);

        } else {
            // When there is no connection, the message is shown and the method returns before the
            // stored sync time is touched and before any navigation.
            if (!CommonDao.getInstance(getContext()).hasConnectInternet()) {
                Alert.showMessage(ApplicationContext.getResString(R.string.MESSAGE_NO_INTERNET));
                return;
            }

            // A null sync time is stored before the search screen opens.
            SettingDao.setSyncDataTime(getContext(), null);

            Intent channelIn = new Intent(getContext(), MainActivity.class);
            Bundle channelPara = new Bundle();
            // MainActivity receives action 7, with shortName as the keyword and the reverse string
            // passed unchanged.
            channelPara.putInt("action", 7);
            channelPara.putString("keyword", shortName);
            channelPara.putString("reverse", reverse);
            channelIn.putExtras(channelPara);
            getContext().startActivity(channelIn);
        }
    }

    /**
     * Every touch event, not just the first, asks disallowView and the groups above it not to
     * intercept the gesture. Returning false without calling super means this layout does not
     * consume touches itself. Taps therefore reach onClick through children such as the photo.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (disallowView != null) {
            disallowView.requestDisallowInterceptTouchEvent(true);
        }
        return false;
    }
}
