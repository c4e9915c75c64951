/*
 * Displays one entity as a text line with an optional picture, and opens or hands off the entity
 * when tapped. init binds the views of the inflated layout and fills the text, and setImage
 * configures the picture and optionally starts its load. recycle and reload free and restore that
 * picture as the tile scrolls, with loadFlag tracking its state. A listener given through
 * setOnTileClickListener takes over all taps.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.Entity;

public class EntityItemTile extends EntityTile implements View.OnClickListener, PhotoView.OnPhotoLoadedListener {
    /**
     * 0 means no load requested or picture freed, 1 means load requested, and 2 means PhotoView
     * reported it loaded.
     */
    private int loadFlag;
    private OnTileClickListener onTileClickListener;

    private PhotoView photoView;
    private TextView textView;

    public EntityItemTile(Context context) {
        super(context);
        this.loadFlag = 0;
    }

    public EntityItemTile(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.loadFlag = 0;
    }

    public EntityItemTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.loadFlag = 0;
    }

    @Override
    public void setContainer(EntityScrollView entityScrollView) {

    }

    @Override
    public void setOnTileClickListener(OnTileClickListener onTileClickListener) {
        this.onTileClickListener = onTileClickListener;
    }

    @Override
    public void init(Boolean loadImageFlag) {
        photoView = (PhotoView) findViewById(R.id.photoView);
        textView = (TextView) findViewById(R.id.textView);
        if (entity.getPhotoUrl() == null || entity.getPhotoUrl().length() == 0) {
            photoView.setVisibility(GONE);
        }
        // An empty title counts as missing, so the description is shown instead.
        textView.setText(entity.getTitle() != null && entity.getTitle().length() > 0 ? entity.getTitle() : entity.getDescription());
        setOnClickListener(this);
    }

    @Override
    public void setImage(boolean loadImageFlag, String photoUrl, int defaultResId, int imageWidth) {
        if (imageWidth > 0) {
            photoView.getLayoutParams().width = imageWidth;
        }
        photoView.setVisibility(VISIBLE);
        photoView.setOnPhotoLoadedListener(this);
        // Locked cases use the lock picture as both placeholder and error image. They are
        // originalID -2 with a positive fromID (e.g. fromID 5), or originalID below -2 with fromID
        // exactly -2.
        if ((entity.getOriginalID() == -2 && entity.getFromID() > 0) || (entity.getOriginalID() < -2 && entity.getFromID() == -2)) {
            photoView.setErrorResId(R.drawable.lock_picture);
            photoView.setImageResource(R.drawable.lock_picture);
            photoView.setLockFlag(true);
        } else {
            photoView.setErrorResId(defaultResId);
            photoView.setImageResource(defaultResId);
        }
        photoView.setPhotoUrl(photoUrl);
        if (loadImageFlag) {
            photoView.load();
            loadFlag = 1;
        } else {
            loadFlag = 0;
        }
    }

    @Override
    public void setAudioBtn(String audioUrl) {

    }

    @Override
    public void configOnLongClickListener(View.OnLongClickListener onLongClickListener) {

    }

    @Override
    public void setImageSize(int imageSize) {
        // Guards calls made before init has bound photoView.
        if (photoView != null) {
            photoView.getLayoutParams().width = imageSize;
        }
    }

    @Override
    public void recycle() {
        // Only acts after setImage requested a load, so a tile never given an image is left alone.
        if (loadFlag > 0) {
            photoView.setVisibility(INVISIBLE);
            photoView.recycle();
            loadFlag = 0;
        }
    }

    @Override
    public void reload() {
        // Requires init to have run, and restarts the load only if recycle cleared the flag and
        // setImage set a URL.
        if (loadFlag == 0 && photoView.getPhotoUrl() != null && photoView.getPhotoUrl().length() > 0) {
            photoView.setVisibility(VISIBLE);
            photoView.load();
            loadFlag = 1;
        }
    }

    @Override
    public void onLoaded(PhotoView photoView) {
        loadFlag = 2;
    }

    @Override
    public void onClick(View v) {
        if (onTileClickListener != null) {
            onTileClickListener.onTileClick(this);
            return;
        }
        // Without a listener, a nonnegative originalID with fromID below -2 links by the absolute
        // fromID, so fromID -7 opens 7. Every other case opens the entity itself.
        if (entity.getOriginalID() >= 0 && entity.getFromID() < -2) {
            Entity.goLinkTo(getContext(), Math.abs(entity.getFromID()), entity.getTitle(), null);
        } else {
            goEntity();
        }
    }
}
