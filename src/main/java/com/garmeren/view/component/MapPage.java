/*
 * Scrolling detail page for one GeoInfo item inside a DeviceLocationInfo event, showing title,
 * author with distance, age, address, description, a map area with a mask overlay, audio controls
 * and a comment list. createPage inflates the layout, stores the event, item, container and record
 * handler, then binds views in init. load runs config, starts the audio download and asks the
 * comment list for data. When comments arrive, the onLoaded callback registered in config decides,
 * for items where Entity.checkNudge is true, whether the mask is unlocked and reports that through
 * callbackHandler. showNudge and its close listener carry remainTime and seekTime from one opening
 * of NudgeItemWindow to the next.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.handler.CallbackHandler;

import java.util.Collections;
import java.util.List;

public class MapPage extends ScrollView implements View.OnClickListener, View.OnLongClickListener {
    private DeviceLocationInfo event;
    private GeoInfo geoInfo;
    private TextView titleView;
    private TextView authorView;
    private TextView timeView;
    private TextView addressView;
    private TextView infoView;
    private TextView descriptionView;
    private LinearLayout mapContainer;
    private ImageView maskView;
    private CommentListView commentListView;
    private PlayButton playerBtn;
    private ImageButton addAudioBtn;
    private ViewGroup container;
    private Handler recordHandler;
    /**
     * Called from the comment-load callback only for items where Entity.checkNudge is true, so it
     * must be set before load runs for such items, or that call throws NullPointerException.
     */
    public CallbackHandler callbackHandler;
    /**
     * Set true only when the comment-load callback lets a checkNudge item through; config resets
     * it to false, and showNudge reads it to decide whether the window may open.
     */
    public Boolean unlockFlag = false;
    /**
     * Reset to true by config. While true, the comment-load callback rejects the current user on
     * any comment of theirs; after one successful pass it turns false, and rejection then also
     * needs remainTime to be zero or less.
     */
    public Boolean firstFlag = true;
    /**
     * Position handed to NudgeItemWindow and updated from its close callback, so a later opening
     * resumes where the last one stopped.
     */
    private int seekTime = 0;
    /**
     * Starts as the item's points in setGeoInfo and is replaced by the value returned when
     * NudgeItemWindow closes.
     */
    private int remainTime = 0;

    public MapPage(final Context context) {
        super(context);
    }

    public MapPage(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public MapPage(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    public void setGeoInfo(GeoInfo geoInfo) {
        this.geoInfo = geoInfo;
        // geoInfo must be non-null here; the remaining value is re-seeded each time an item is
        // assigned.
        this.remainTime = geoInfo.getPoints();
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public GeoInfo getGeoInfo() {
        return geoInfo;
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    /**
     * The map_item layout's root must be a MapPage or the cast fails. Fields are set before init
     * so views can be bound, but config is not called here: callers use load, and callbackHandler
     * must be attached separately.
     */
    public static MapPage createPage(Context context, DeviceLocationInfo event, GeoInfo geoInfo, ViewGroup container, Handler audioHandler) {
        MapPage page = (MapPage) LayoutInflater.from(context).inflate(R.layout.map_item, null);
        page.setEvent(event);
        page.setGeoInfo(geoInfo);
        page.setContainer(container);
        page.setAudioHandler(audioHandler);
        page.init();
        return page;
    }

    private void setAudioHandler(Handler handler) {
        recordHandler = handler;
    }

    public void setCallbackHandler(CallbackHandler handler) {
        this.callbackHandler = handler;
    }

    /**
     * Binds child views by id and registers this page as click listener for the title, map area,
     * add-audio and play buttons; must run before config, setImageSize or load.
     */
    public void init() {
        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setOnClickListener(this);
        authorView = (TextView) findViewById(R.id.authorView);
        timeView = (TextView) findViewById(R.id.timeView);
        addressView = (TextView) findViewById(R.id.addressView);
        infoView = (TextView) findViewById(R.id.infoView);
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        mapContainer = (LinearLayout) findViewById(R.id.photoView);
        mapContainer.setOnClickListener(this);
        maskView = (ImageView) findViewById(R.id.maskView);

        addAudioBtn = (ImageButton) findViewById(R.id.addAudioBtn);
        addAudioBtn.setOnClickListener(this);

        playerBtn = (PlayButton) findViewById(R.id.playerBtn);
        playerBtn.setOnClickListener(this);

        commentListView = (CommentListView) findViewById(R.id.commentListView);

    }

    /**
     * Fills every view from geoInfo and registers the comment-load callback; each call, including
     * the one made by load, resets firstFlag and unlockFlag.
     */
    public void config() {
        firstFlag = true;
        // Three title cases: checkNudge items get a send or receive prefix chosen by ownership,
        // otherwise a non-empty title is shown, otherwise the title is hidden.
        if (Entity.checkNudge(geoInfo.getOriginalID(), geoInfo.getFromID(), geoInfo.getAccountID())) {
            String prex;
            if (CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())) {
                prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
            } else {
                prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
            }
            // User rows are looked up by the absolute original ID as text, e.g. -42 becomes "42";
            // the " to " suffix is added only when the user exists and the current account owns
            // the item.
            User user = DatabaseManager.getInstance(getContext()).getUser("" + Math.abs(geoInfo.getOriginalID().intValue()));
            String s = user != null && CommonDao.getInstance().isOwner(null, geoInfo.getAccountID()) ? " to " + user.accountName : "";
            titleView.setText(prex + " " + ApplicationContext.getResString(R.string.LOCATION) + s);
            titleView.setVisibility(View.VISIBLE);
        } else if (geoInfo.getTitle() != null && geoInfo.getTitle().length() > 0) {
            titleView.setText(geoInfo.getTitle());
            titleView.setVisibility(View.VISIBLE);
        } else {
            titleView.setVisibility(View.GONE);
        }

        authorView.setText(ApplicationContext.getResString(R.string.AUTHOR_IS) + " "
                + geoInfo.getM_FirstName() + " "
                + geoInfo.getM_LastName() + CodeUtils.parseMeterToMile(CommonDao.getInstance().distanceBetween(geoInfo.getLat(), geoInfo.getLog()), " "));
        // Age is the elapsed milliseconds between now and the taken time, formatted by DateUtils.
        timeView.setText(DateUtils.parseBetweenTime(System.currentTimeMillis() - geoInfo.getTakenTime()));

        // Runs before the audio checks so a locally stored voice path replaces the item's URL and
        // duration first.
        setAudioUrlFromCache();

        // For checkNudge items both audio buttons are hidden and the comment list is switched into
        // its nudge mode.
        if (Entity.checkNudge(geoInfo.getOriginalID(), geoInfo.getFromID(), geoInfo.getAccountID())) {
            playerBtn.setVisibility(View.GONE);
            addAudioBtn.setVisibility(View.GONE);
            unlockFlag = false;
            commentListView.setNudgeFlag(true);
        } else {
            // Otherwise the player shows only for a non-empty audio URL; without one, only the
            // owner gets the add-audio button.
            playerBtn.setVisibility(geoInfo.getAudioUrl() != null && geoInfo.getAudioUrl().length() > 0 ? View.VISIBLE : View.GONE);
            unlockFlag = false;
            if (playerBtn.getVisibility() == View.GONE) {
                if (CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())) {
                    addAudioBtn.setVisibility(View.VISIBLE);
                } else {
                    addAudioBtn.setVisibility(View.GONE);
                }
            } else {
                addAudioBtn.setVisibility(View.GONE);
                if (geoInfo.getDuration() != null) {
                    // Duration is shown with a trailing double quote, e.g. 12 becomes 12".
                    playerBtn.setText(geoInfo.getDuration() + "\"");
                } else {
                    playerBtn.setText("");
                }
                // Only the owner gets the long-press prompt to record new audio; the listener is
                // cleared for others because the same page can be configured again.
                if (CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())) {
                    playerBtn.setOnLongClickListener(this);
                } else {
                    playerBtn.setOnLongClickListener(null);
                }
            }
        }

        if (geoInfo.getAddress() != null && geoInfo.getAddress().length() > 0) {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(geoInfo.getAddress());
        } else {
            addressView.setVisibility(View.GONE);
        }

        if (geoInfo.getDescription() != null && geoInfo.getDescription().length() > 0) {
            descriptionView.setVisibility(View.VISIBLE);
            descriptionView.setText(CodeUtils.fromHtml(geoInfo.getDescription()));
        } else {
            descriptionView.setVisibility(View.GONE);
        }

        // The mask covers the map only for checkNudge items; its image is switched between
        // nudge_before and nudge_after by the comment callback.
        if (Entity.checkNudge(geoInfo.getOriginalID(), geoInfo.getFromID(), geoInfo.getAccountID())) {
            maskView.setVisibility(View.VISIBLE);
        } else {
            maskView.setVisibility(View.GONE);
        }

        commentListView.setEvent(event, geoInfo.getID(), 5);
        commentListView.setOnLoadedListener(new CommentListView.OnLoadedListener() {
            @Override
            public void onLoaded(List<Comment> cl) {
                // The count is stored back on geoInfo, so a later load passes whether comments
                // exist.
                if (cl != null) {
                    infoView.setText(cl.size() + " " + ApplicationContext.getResString(R.string.COMMENTS));
                    geoInfo.setCommentCount(cl.size());
                } else {
                    infoView.setText(0 + " " + ApplicationContext.getResString(R.string.COMMENTS));
                    geoInfo.setCommentCount(0);
                }
                if (Entity.checkNudge(geoInfo.getOriginalID(), geoInfo.getFromID(), geoInfo.getAccountID())) {
                    boolean isCurrentUserRejected = false;
                    if (cl == null) {
                        cl = Collections.emptyList();
                    }
                    // On the first pass any comment by the current account rejects. Later passes
                    // reject only once remainTime is zero or below, e.g. remainTime 3 keeps the
                    // item unlocked even with the user's comment present.
                    if (firstFlag) {
                        // A null list is treated as an empty one.
                        for (Comment comment : cl) {
                            if (comment.getAccountID().equals(CommonDao.getInstance().getAccountId())) {
                                isCurrentUserRejected = true;
                                break;
                            }
                        }
                        if (isCurrentUserRejected) {
                            maskView.setImageResource(R.drawable.nudge_after);
                            titleView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
                            unlockFlag = false;
                            // Rejection reports false to callbackHandler and returns before
                            // firstFlag is cleared, so the next load is still treated as a first
                            // pass.
                            callbackHandler.callback(MapPage.this.geoInfo.getID(), unlockFlag);
                            return;
                        }
                    } else {
                        for (Comment comment : cl) {
                            if (comment.getAccountID().equals(CommonDao.getInstance().getAccountId())) {
                                if (remainTime <= 0) {
                                    isCurrentUserRejected = true;
                                    break;
                                }
                            }
                        }
                        if (isCurrentUserRejected) {
                            maskView.setImageResource(R.drawable.nudge_after);
                            titleView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
                            unlockFlag = false;
                            callbackHandler.callback(MapPage.this.geoInfo.getID(), unlockFlag);
                            return;
                        }
                    }
                    // Reaching here unlocks: firstFlag turns false so later loads use the
                    // remainTime rule, the mask switches to nudge_before, the title is rebuilt as
                    // in config, and true is reported.
                    firstFlag = false;
                    unlockFlag = true;
                    maskView.setImageResource(R.drawable.nudge_before);
                    String prex;
                    if (CommonDao.getInstance().isOwner(null, geoInfo.getAccountID())) {
                        prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
                    } else {
                        prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
                    }
                    User user = DatabaseManager.getInstance().getUser("" + Math.abs(geoInfo.getOriginalID().intValue()));
                    String s = user != null && CommonDao.getInstance().isOwner(null, geoInfo.getAccountID()) ? " to " + user.accountName : "";
                    titleView.setText(prex + " " + ApplicationContext.getResString(R.string.LOCATION) + s);
                    callbackHandler.callback(MapPage.this.geoInfo.getID(), unlockFlag);
                }
            }
        });

    }

    /**
     * Looks up a stored voice operation path for this item; when non-empty it overrides the audio
     * URL and the duration, which CodeUtils.parseDuration derives from the path.
     */
    private void setAudioUrlFromCache() {
        String audioUrl = DatabaseManager.getInstance(getContext()).getOperationPath(geoInfo.getFollowingID(), geoInfo.getID(), Operation.ACTION_GEO_VOICE);
        if (audioUrl != null && audioUrl.length() > 0) {
            geoInfo.setAudioUrl(audioUrl);
            geoInfo.setDuration(CodeUtils.parseDuration(audioUrl));
        }
    }

    /**
     * Map area and mask get the same size so the mask fully overlays the map; does nothing before
     * init has bound the views.
     */
    public void setImageSize(int width, int height) {
        if (mapContainer != null) {
            mapContainer.getLayoutParams().width = width;
            mapContainer.getLayoutParams().height = height;
            maskView.getLayoutParams().width = width;
            maskView.getLayoutParams().height = height;
        }
    }

    /**
     * The component is made visible and given the item after it is added to the map area.
     */
    public void insertMapComponent(MapComponent comp) {
        mapContainer.addView(comp);
        comp.setVisibility(View.VISIBLE);
        comp.setItem(geoInfo);
    }

    /**
     * config runs first so the cached audio URL is in place before the download, and so the
     * comment callback is registered before the comment load starts.
     */
    public void load() {
        config();
        if (geoInfo.getAudioUrl() != null && geoInfo.getAudioUrl().length() > 0) {
            AudioSwitchPlayer.downloadAudioFile(geoInfo.getAudioUrl());
        }
        // Passes whether the stored comment count is positive.
        commentListView.loadData(geoInfo.getCommentCount() > 0);
    }

    public void recycle() {
        if (commentListView != null) {
            commentListView.recycle();
        }
    }

    public void addComment(String message, String audioUrl) {
        commentListView.addComment(message, audioUrl);
    }

    /**
     * When b is true, shows the player with the stored duration and hides add-audio, attaching the
     * long-press prompt without the ownership check config applies; when false, only the player is
     * hidden.
     */
    public void setPlayerBtnEnable(Boolean b) {
        playerBtn.setVisibility(b ? View.VISIBLE : View.GONE);
        if (b) {
            addAudioBtn.setVisibility(View.GONE);
            playerBtn.setOnLongClickListener(this);
            if (geoInfo.getDuration() != null) {
                playerBtn.setText(geoInfo.getDuration() + "\"");
            } else {
                playerBtn.setText("");
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.playerBtn:
                AudioSwitchPlayer.playOrStopAudio(getContext(), geoInfo.getAudioUrl(), playerBtn);
                break;
            // Opens EventMapActivity with the item's coordinates under "lat" and "log", the event
            // ID as "id" and the item ID as "itemId"; event must be set.
            case R.id.photoView: {
                Bundle paras = new Bundle();
                Intent intent = new Intent(getContext(), EventMapActivity.class);
                paras.putDouble("lat", geoInfo.getLat());
                paras.putDouble("log", geoInfo.getLog());
                paras.putInt("id", event.getID());
                paras.putInt("itemId", geoInfo.getID());
                intent.putExtras(paras);
                getContext().startActivity(intent);
            }
            break;
            case R.id.addAudioBtn:
                AudioRecordDialog.show(getContext(), recordHandler, false, false);
                break;
        }
    }


    @Override
    public boolean onLongClick(View view) {
        Alert.showConfirmAlert(getContext(),
                ApplicationContext.getResString(R.string.WARNING),
                ApplicationContext.getResString(R.string.QUESTION_NEW_AUDIO_IN_MAP),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AudioRecordDialog.show(getContext(), recordHandler, false, false);
                    }
                });
        return true;
    }

    public void playPhotoAudio() {
    }

    /**
     * The window opens if the item is already unlocked, has no points, or still has remainTime
     * left; otherwise a message is shown. On close the returned remain and seek values are stored,
     * then a "Read it" comment is added if the user has none yet, or else the comment list is
     * reloaded.
     */
    public void showNudge() {
        if (unlockFlag || geoInfo.getPoints() <= 0 || remainTime > 0) {
            NudgeItemWindow.showPhoto(container, CodeUtils.parseStaticMapUrl(geoInfo.getLat(), geoInfo.getLog()), geoInfo.getAudioUrl(), geoInfo.getPoints(), remainTime, seekTime, new NudgeItemWindow.OnCloseWindowListener() {
                @Override
                public void onClose(int remain, int seek) {
                    remainTime = remain;
                    seekTime = seek;
                    if (!commentListView.hasCommented()) {
                        commentListView.addComment("Read it", null);
                    } else {
                        commentListView.triggerReload();
                    }
                }
            });
        } else {
            Alert.showMessage("You have saw this photo. Can't do again.");
        }
    }

    public Boolean getUnlockFlag() {
        return unlockFlag;
    }

    public void hideNudge() {
        NudgeItemWindow.closeWindow();
    }

}
