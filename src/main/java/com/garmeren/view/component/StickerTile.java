/*
 * Shows one photo in the waterfall and reports taps on it. createTile inflates the tile layout,
 * sets the event and photo, and calls init, which finds the PhotoView, picks a lock or blank
 * placeholder and sets the photo URL. load and recycle pass straight to that PhotoView, so they
 * need init to have run. A tile built with a plain constructor has no PhotoView until init is
 * called. Taps on the photo reach the OnTileClickListener with the Photo, and toggleSelected shows
 * or hides the selection mark.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Photo;

public class StickerTile extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener{

	private DeviceLocationInfo event;
	private Photo photo;
	private PhotoView photoView;
    private boolean select = false;
    private ImageView selectedTag;
    private StickerScrollView.OnTileClickListener onTileClickListener;

	public StickerTile(Context context) {
		super(context);
	}

	public StickerTile(Context context, AttributeSet attrset) {
		super(context, attrset);
	}

	public StickerTile(Context context, AttributeSet attr,
			int defStyle) {
		super(context, attr, defStyle);
	}

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public Photo getPhoto() {
		return photo;
	}

	public void setPhoto(Photo photo) {
		this.photo = photo;
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public void setOnTileClickListener(StickerScrollView.OnTileClickListener onTileClickListener) {
		this.onTileClickListener = onTileClickListener;
	}

	public void load() {
		photoView.load();
	}

	public void recycle() {
		photoView.recycle();
	}
	
	public void init() {
		photoView= (PhotoView) findViewById(R.id.photoView);
		// && binds tighter than ||, so the lock look applies when originalID is −2 with fromID
		// above 0, or when originalID is below −2 with fromID −2.
		if(photo.getOriginalID() == -2 && photo.getFromID() > 0 || photo.getOriginalID() < -2 && photo.getFromID() == -2){
			photoView.setErrorResId(R.drawable.lock_picture);
			photoView.setImageResource(R.drawable.lock_picture);
			photoView.setLockFlag(true);
		}else{
			photoView.setErrorResId(R.drawable.blank_picture);
			photoView.setImageResource(R.drawable.blank_picture);
		}
		photoView.setPhotoUrl(photo.getUrl());
		photoView.setOnClickListener(this);
        selectedTag = (ImageView) findViewById(R.id.selectedTag);
	}

	public static StickerTile createTile(Context ctx, DeviceLocationInfo evt, Photo pt) {
		LayoutInflater inflater = LayoutInflater.from(ctx);
		StickerTile tile = (StickerTile) inflater.inflate(
				R.layout.sticker_tile, null);
		tile.setEvent(evt);
		tile.setPhoto(pt);
		tile.init();
		return tile;
	}
	
	/**
	 * Makes the image square at the tile width, and does nothing before init has run.
	 */
	public void setImageSize(int size){
		if(photoView != null){
			photoView.getLayoutParams().width = size;
			photoView.getLayoutParams().height = size;
		}
	}

	@Override
	public boolean onLongClick(View v) {
		// Reports any long press as handled and does nothing else.
		return true;
	}

	@Override
	public void onClick(View v) {
		if (null != onTileClickListener) {
			onTileClickListener.onTileClick(this, photo);
		}
	}

	
	public PhotoView getPhotoView() {
		return photoView;
	}

	public void setPhotoView(PhotoView photoView) {
		this.photoView = photoView;
	}

    @Override
    public boolean isSelected() {
        return select;
    }
    public void toggleSelected() {
        select = !select;
        // Needs init to have found selectedTag.
        selectedTag.setVisibility(select ? View.VISIBLE : View.GONE);
    }
}
