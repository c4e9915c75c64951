/*
 * Binds one photo record to a tile inflated from the photo_frame layout. createTile sets the event
 * and photo and then calls init, which looks up the child views, picks a lock or blank
 * placeholder, and sets the title, price, time, points and audio-button views from the photo. load
 * and recycle pass through to the inner PhotoView, so they need init to have run first. A tap on
 * the play button starts or stops audio, and any other tap opens the photo. A long press on any
 * wired child flips the tile's selection mark.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.PhotoDetailActivity;
import com.garmeren.view.handler.RefreshHandler;

public class PhotoTile extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener {
    /**
     * Only stored and returned through getEvent; no logic in the tile reads it.
     */
    private DeviceLocationInfo event;
    private Photo photo;
    private PhotoView photoView;
    private View blankView;
    private TextView infoTag;
    private TextView titleTag;
    private TextView priceTag;
    private TextView pointTag;
    private PlayButton playBtn;
    private ImageView selectedTag;
    /**
     * The tile's own selection state, flipped by long presses. It starts false and is reported by
     * the isSelected override.
     */
    private boolean select = false;
    private RefreshHandler refreshHandler;

    public PhotoTile(Context context) {
        super(context);
    }

    public PhotoTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PhotoTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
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

    public RefreshHandler getRefreshHandler() {
        return refreshHandler;
    }

    public void setRefreshHandler(RefreshHandler refreshHandler) {
        this.refreshHandler = refreshHandler;
    }

    public void load() {
        photoView.load();
    }

    public void recycle() {
        photoView.recycle();
    }

    /**
     * Reads the photo field throughout, so setPhoto must come before this call, as createTile
     * does. All child lookups happen here, so toggleSelected, trigger and load fail before it
     * runs.
     */
    public void init() {
        blankView = findViewById(R.id.blankView);
        photoView = findViewById(R.id.photoView);
        // A locked photo shows the lock drawable and sets the PhotoView lock flag, which makes
        // PhotoView.load return early without fetching the URL.
        if (Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID())) {
            photoView.setErrorResId(R.drawable.lock_picture);
            photoView.setImageResource(R.drawable.lock_picture);
            photoView.setLockFlag(true);
        } else {
            photoView.setErrorResId(R.drawable.blank_picture);
            photoView.setImageResource(R.drawable.blank_picture);
        }
        photoView.setPhotoUrl(photo.getUrl());
        photoView.setOnClickListener(this);
        photoView.setOnLongClickListener(this);

        titleTag = findViewById(R.id.titleTag);
        if (photo.getTitle() != null) {
            titleTag.setText(photo.getTitle());
            titleTag.setVisibility(View.VISIBLE);
            titleTag.setOnClickListener(this);
            titleTag.setOnLongClickListener(this);
        }
        priceTag = findViewById(R.id.priceTag);
        // An empty price string counts as no price. For price "20" and discount "5", the text
        // reads "Price:20   Discount:5".
        if (photo.getPrice() != null && photo.getPrice().length() > 0) {
            priceTag.setText("Price:" + photo.getPrice() + "   Discount:" + photo.getDiscount());
            priceTag.setVisibility(View.VISIBLE);
            priceTag.setOnClickListener(this);
            priceTag.setOnLongClickListener(this);
        }

        infoTag = findViewById(R.id.infoTag);
        String agoTime = "";
        // Any exception from the elapsed-time formatting is swallowed, which leaves agoTime empty
        // so that the creation-date branch below runs.
        try {
            agoTime = DateUtils.parseBetweenTime(System.currentTimeMillis() - photo.getTakenTime());
        } catch (Exception e) {
            //do nothing
        }
        if (agoTime == null || agoTime.length() == 0) {
            agoTime = DateUtils.parseBetweenTime(photo.getCreateDate());
        }

        // The page's domain is appended to the time text, and the whole string is wrapped in
        // parentheses below, giving "(<time>@<domain>)".
        if (photo.getPageUrl() != null && photo.getPageUrl().length() > 0) {
            agoTime += "@" + CodeUtils.parseDomain(photo.getPageUrl());
        }

        if (agoTime != null && agoTime.length() > 0) {
            agoTime = "(" + agoTime + ")";
            infoTag.setText(agoTime);
            infoTag.setVisibility(View.VISIBLE);
            infoTag.setOnClickListener(this);
            infoTag.setOnLongClickListener(this);
        }

        pointTag = findViewById(R.id.pointsTag);
        // Null or zero points leave the text untouched. For 5 the text says "earn 5 CybPoints",
        // and for -5 Math.abs turns it into "pay 5 CybPoints".
        if (photo.getPoints() != null && photo.getPoints() != 0) {
            if (photo.getPoints() > 0) {
                pointTag.setText("Pin it and earn " + photo.getPoints() + " CybPoints");
            }
            if (photo.getPoints() < 0) {
                pointTag.setText("Pin it and pay " + Math.abs(photo.getPoints()) + " CybPoints");
            }
        }

        selectedTag = findViewById(R.id.selectedTag);
        playBtn = findViewById(R.id.playBtn);
        // Runs before the audio check, so a recording stored in the local database overwrites the
        // photo's own audio URL and duration.
        setAudioUrlFromCache();
        // The play button shows only for an unlocked photo with a non-empty audio URL. The URL is
        // kept in the button's tag, and a duration of 12 is shown as 12".
        if (!Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) && photo.getAudioUrl() != null && photo.getAudioUrl().length() > 0) {
            playBtn.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(this);
            playBtn.setOnLongClickListener(this);
            playBtn.setTag(photo.getAudioUrl());
            if (photo.getDuration() != null) {
                playBtn.setText(photo.getDuration() + "\"");
            } else {
                playBtn.setText("");
            }
        } else {
            playBtn.setVisibility(View.GONE);
            blankView.setVisibility(View.GONE);
        }
        infoTag.setVisibility(View.GONE);
        titleTag.setVisibility(View.GONE);
        priceTag.setVisibility(View.GONE);
        pointTag.setVisibility(View.GONE);
    }

    public static PhotoTile createTile(Context context, DeviceLocationInfo event, Photo photo) {
        // Inflating with a null root means the cast succeeds only if the root of photo_frame is a
        // PhotoTile.
        PhotoTile tile = (PhotoTile) LayoutInflater.from(context).inflate(R.layout.photo_frame, null);
        tile.setEvent(event);
        tile.setPhoto(photo);
        tile.init();
        return tile;
    }

    private void setAudioUrlFromCache() {
        // Looks up the stored voice-operation path by the photo's following ID and photo ID. If
        // one is found, it changes the shared Photo object itself, setting the audio URL and a
        // duration parsed from that path.
        String audioUrl = DatabaseManager.getInstance(getContext()).getOperationPath(photo.getFollowingID(), photo.getID(), Operation.ACTION_PHOTO_VOICE);
        if (audioUrl != null && audioUrl.length() > 0) {
            photo.setAudioUrl(audioUrl);
            photo.setDuration(CodeUtils.parseDuration(audioUrl));
        }
    }

    public void setImageSize(int size) {
        // Does nothing until init, or setPhotoView, has given the tile a PhotoView.
        if (photoView != null) {
            photoView.getLayoutParams().width = size;
            photoView.getLayoutParams().height = size;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        toggleSelected();
        return true;
    }

    @Override
    public void onClick(View v) {
        // Only the play button is a PlayButton. Taps on the image, title, price or info views all
        // go to goPhoto.
        if (v instanceof PlayButton) {
            AudioSwitchPlayer.playOrStopAudio(getContext(), photo.getAudioUrl(), playBtn);
        } else {
            goPhoto(photo);
        }
    }

    private void goPhoto(Photo photo) {
        // A non-negative original ID together with a from ID below -2 opens a link instead. For
        // example, from ID -7 passes 7 and the title to Entity.goLinkTo. Any other photo opens
        // PhotoDetailActivity with "id" set to the following ID and "photoId" set to the photo ID.
        if (photo.getOriginalID() >= 0 && photo.getFromID() < -2) {
            Entity.goLinkTo(getContext(), Math.abs(photo.getFromID()), photo.getTitle(), null);
        } else {
            Bundle paras = new Bundle();
            Intent intent = new Intent(getContext(), PhotoDetailActivity.class);
            paras.putInt("id", photo.getFollowingID());
            paras.putInt("photoId", photo.getID());
            intent.putExtras(paras);
            getContext().startActivity(intent);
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
        // selectedTag is assigned in init, so this must not run before init.
        this.select = !select;
        selectedTag.setVisibility(select ? View.VISIBLE : View.GONE);
    }

    public void trigger() {
        // Applies the same play-button rules as init again, without reloading the cached audio, so
        // callers can refresh the button after changing the photo's audio URL or duration.
        if (!Entity.checkNudge(photo.getOriginalID(), photo.getFromID(), photo.getAccountID()) && photo.getAudioUrl() != null && photo.getAudioUrl().length() > 0) {
            playBtn.setVisibility(View.VISIBLE);
            blankView.setVisibility(View.VISIBLE);
            playBtn.setOnClickListener(this);
            playBtn.setOnLongClickListener(this);
            playBtn.setTag(photo.getAudioUrl());
            if (photo.getDuration() != null) {
                playBtn.setText(photo.getDuration() + "\"");
            } else {
                playBtn.setText("");
            }
        } else {
            playBtn.setVisibility(View.GONE);
            blankView.setVisibility(View.GONE);
        }
    }
}
