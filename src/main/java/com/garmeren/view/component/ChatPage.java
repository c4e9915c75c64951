/*
 * Renders one chat item as a scrollable card with a title, a message bubble, an author and
 * distance line, the elapsed time, audio play or record buttons, an optional photo, a link to the
 * original item and a comment list. createPage inflates the layout, stores the event, chat and
 * container, binds the child views in init, fills them in config and then attaches the recording
 * handler. load re-runs config and starts photo, audio and comment loading. For private items, the
 * comment list's load callback decides whether the content may still be opened and reports that
 * through callbackHandler. showNudge and its close listener carry remainTime and seekTime from one
 * viewing to the next.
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
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.Comment;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.Quiz;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventMapActivity;
import com.garmeren.view.handler.CallbackHandler;

import java.util.Collections;
import java.util.List;

/**
 * Serves as the click listener for several of its own child views and as the long-click listener
 * for the play button, so both callbacks branch on the view or state involved.
 */
public class ChatPage extends ScrollView implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Must be set before init and config run, because config reads it on almost every line.
     */
    private Chat chat;
    /**
     * May be null; config then passes an empty string instead of its email to the owner check for
     * long-press re-recording.
     */
    private DeviceLocationInfo event;
    private LinearLayout tile;
    private TextView timeView;
    private TextView titleView;
    private TextView contentView;
    private TextView originalView;
    private TextView infoView;
    private TextView authorView;
    private TextView addressView;
    private PhotoView photoView;
    private PlayButton playerBtn;
    private ImageButton addAudioBtn;
    private CommentListView commentListView;
    /**
     * Parent view handed to NudgeItemWindow when the private content is opened.
     */
    private ViewGroup container;
    /**
     * Receives the results of AudioRecordDialog, which opens from the add-audio button or after
     * the long-press confirmation; createPage sets it only after config.
     */
    private Handler recordHandler;
    /**
     * Must be set before comment loading finishes for a private item, because onLoaded calls it
     * directly with the chat ID and the unlock result.
     */
    public CallbackHandler callbackHandler;
    /**
     * Set to true only when onLoaded finds that a private item can still be opened; config resets
     * it to false each time it runs.
     */
    public Boolean unlockFlag = false;
    /**
     * Stays true until the first unlock in onLoaded. While it is true, any comment by the current
     * user locks the item; after that, such a comment locks it only once remainTime has run out.
     */
    public Boolean firstFlag = true;

    /**
     * Position reported by the nudge window when it closes, passed back on the next open so
     * viewing can resume there.
     */
    private int seekTime = 0;
    /**
     * Starts at the chat's points in setChat and is replaced by the window's remaining value on
     * each close; a value of zero or less, together with the user's own comment, locks the item.
     */
    private int remainTime = 0;

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    public Chat getChat() {
        return chat;
    }

    /**
     * Resets the remaining time from the chat, so for a chat worth 10 points remainTime becomes 10
     * and any progress from an earlier chat is discarded.
     */
    public void setChat(Chat chat) {
        this.chat = chat;
        remainTime = chat.getPoints();
    }

    public ChatPage(Context context) {
        super(context);
    }

    public ChatPage(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ChatPage(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setContainer(ViewGroup container) {
        this.container = container;
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    public void setCallbackHandler(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    /**
     * The order matters: the fields must be stored before init and config, since config reads chat
     * and event. The inflated chat_item root must itself be a ChatPage for the cast to succeed.
     */
    public static ChatPage createPage(Context context, DeviceLocationInfo event, Chat item,
                                      final ViewGroup container, Handler audioHandler) {
        ChatPage page = (ChatPage) LayoutInflater.from(context).inflate(R.layout.chat_item, null);
        page.setEvent(event);
        page.setChat(item);
        page.setContainer(container);
        page.init();
        page.config();

        page.setAudioHandler(audioHandler);
        return page;
    }

    /**
     * Looks up every child view once and registers this page as the click listener for the title,
     * content, original link, address, add-audio and play views; onClick then dispatches by view
     * ID.
     */
    private void init() {
        tile = (LinearLayout) findViewById(R.id.tileView);

        titleView = (TextView) findViewById(R.id.titleView);
        titleView.setOnClickListener(this);

        contentView = (TextView) findViewById(R.id.contentView);
        contentView.setOnClickListener(this);

        originalView = (TextView) findViewById(R.id.originalView);
        originalView.setOnClickListener(this);

        authorView = (TextView) findViewById(R.id.authorView);
        timeView = (TextView) findViewById(R.id.timeView);

        infoView = (TextView) findViewById(R.id.infoView);

        addressView = (TextView) findViewById(R.id.addressView);
        addressView.setOnClickListener(this);

        photoView = (PhotoView) findViewById(R.id.photoView);

        addAudioBtn = (ImageButton) findViewById(R.id.addAudioBtn);
        addAudioBtn.setOnClickListener(this);

        playerBtn = (PlayButton) findViewById(R.id.playerBtn);
        playerBtn.setOnClickListener(this);

        commentListView = (CommentListView) findViewById(R.id.commentListView);
    }

    /**
     * Recomputes all text and visibility from the current chat, so it can be called again, as load
     * does. Each call also replaces the comment list's loaded listener.
     */
    public void config() {
        if (chat.getTitle() != null && chat.getTitle().length() > 0) {
            titleView.setVisibility(View.VISIBLE);
            titleView.setText(chat.getTitle());
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Joins the message with a ">>" marker when a page URL exists. For example, message "Hi"
        // with a URL gives "Hi>>", while no message and no URL give "", which hides the content
        // view.
        String pt = ((chat.getMessage() != null) ? chat.getMessage() : "") +
                (chat.getPageUrl() != null ? ">>" : "");
        if (pt != null && pt.length() > 0) {
            // Items owned by the current account, or with a negative ID, get the gray right-side
            // bubble; all others get the green left-side bubble.
            if (CommonDao.getInstance().isOwner(null, chat.getAccountID()) || chat.getID().intValue() < 0) {
                tile.setBackgroundResource(R.drawable.chat_gray_right_bg);
            } else {
                tile.setBackgroundResource(R.drawable.chat_green_left_bg);
            }

            // For private items, the real message is replaced by a label built from the sent or
            // received string, the chat string and, for the owner, the receiver's account name.
            if (Entity.checkNudge(chat.getOriginalID(), chat.getFromID(), chat.getAccountID())) {
                String prex;
                if (CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
                    prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
                } else {
                    prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
                }

                String postx = "";
                // The receiver is looked up by the absolute value of the original ID as a string,
                // so an original ID of -42 looks up "42".
                User receiver = DatabaseManager.getInstance(getContext()).getUser(""+Math.abs(chat.getOriginalID()));
                if (null != receiver && CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
                    postx = " to " + receiver.accountName;
                }

                contentView.setText(prex + " " + ApplicationContext.getResString(R.string.CHAT) + postx);
            } else {
                contentView.setText(CodeUtils.fromHtml(pt));
            }

            contentView.setVisibility(View.VISIBLE);

            // Link items get a distinct text color so they read as tappable.
            if (chat.getPageUrl() != null) {
                contentView.setTextColor(CodeUtils.convertColor("ff0000ff"));
            } else {
                contentView.setTextColor(CodeUtils.convertColor("ff000000"));
            }
        } else {
            contentView.setVisibility(View.GONE);
        }

        // The address line appears only when validateLocation accepts the chat's coordinates.
        if (CommonDao.getInstance().validateLocation(chat.getLat(), chat.getLog())) {
            addressView.setText("Near " + chat.getAddress());
            addressView.setVisibility(View.VISIBLE);
        } else {
            addressView.setVisibility(View.GONE);
        }

        // The distance suffix is added only when both coordinates are present; parseMeterToMile
        // converts the distance from the current position.
        authorView.setText(ApplicationContext.getResString(R.string.AUTHOR_IS) + " "
                + chat.getM_FirstName() + " " + chat.getM_LastName() +
                ((chat.getLat() != null && chat.getLog() != null) ? CodeUtils.parseMeterToMile(CommonDao.getInstance().distanceBetween(
                        chat.getLat(), chat.getLog()), " ") : ""));

        // Elapsed time is measured from the taken time. If that yields null or empty text,
        // parseBetweenTime is applied to the create date instead.
        String agoTime = DateUtils.parseBetweenTime(System.currentTimeMillis() - chat.getTakenTime());
        if (agoTime == null || agoTime.length() == 0) {
            agoTime = DateUtils.parseBetweenTime(chat.getCreateDate());
        }
        timeView.setText(agoTime);

        // A locally cached voice recording overrides the chat's audio URL and duration before the
        // play button's visibility is decided below.
        setAudioUrlFromCache();

        // Private items hide both audio buttons and switch the comment list into its private mode.
        if (Entity.checkNudge(chat.getOriginalID(), chat.getFromID(), chat.getAccountID())) {
            playerBtn.setVisibility(View.GONE);
            addAudioBtn.setVisibility(View.GONE);
            unlockFlag = false;
            commentListView.setNudgeFlag(true);
        } else {
            // Non-private items show the player only when an audio URL exists. Without audio, only
            // the owner sees the add-audio button. With audio, only the owner, checked against the
            // event's email, can long-press to re-record.
            playerBtn.setVisibility(chat.getAudioUrl() != null && chat.getAudioUrl().length() > 0 ? VISIBLE : GONE);

            unlockFlag = false;
            if (playerBtn.getVisibility() == GONE) {
                if (CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
                    addAudioBtn.setVisibility(View.VISIBLE);
                } else {
                    addAudioBtn.setVisibility(View.GONE);
                }
            } else {
                addAudioBtn.setVisibility(View.GONE);

                if (chat.getDuration() != null) {
                    playerBtn.setText(chat.getDuration() + "\"");
                } else {
                    playerBtn.setText(" ");
                }
                if (CommonDao.getInstance().isOwner(event != null ? event.getEMail() : "", chat.getAccountID())) {
                    playerBtn.setOnLongClickListener(this);
                } else {
                    playerBtn.setOnLongClickListener(null);
                }
            }
        }

        // Provisional count taken from the chat; onLoaded replaces it with the size of the loaded
        // list.
        infoView.setText(chat.getCommentCount() + " " + ApplicationContext.getResString(R.string.COMMENTS));

        // The photo appears only for non-private items with subtype 1 and a non-empty page URL.
        if (!Entity.checkNudge(chat.getOriginalID(), chat.getFromID(), chat.getAccountID())
                && chat.getSubType() == 1 && chat.getPageUrl() != null && chat.getPageUrl().length() > 0) {
            photoView.setPhotoUrl(chat.getPageUrl());
            photoView.setVisibility(VISIBLE);
        } else {
            photoView.setVisibility(GONE);
        }

        // The original-item link appears for non-private items whose original and from IDs are
        // both negative.
        if (!Entity.checkNudge(chat.getOriginalID(), chat.getFromID(), chat.getAccountID())
                && chat.getOriginalID() < 0 && chat.getFromID() < 0) {
            originalView.setVisibility(VISIBLE);
        } else {
            originalView.setVisibility(GONE);
        }

        commentListView.setEvent(event, chat.getID(), 6);
        commentListView.setOnLoadedListener(new CommentListView.OnLoadedListener() {
            @Override
            public void onLoaded(List<Comment> cl) {
                // A null list is counted as zero and replaced by an empty list, so the loops below
                // simply find nothing.
                if (cl != null) {
                    infoView.setText(cl.size() + " " + ApplicationContext.getResString(R.string.COMMENTS));
                    chat.setCommentCount(cl.size());
                } else {
                    infoView.setText("0 " + ApplicationContext.getResString(R.string.COMMENTS));
                    chat.setCommentCount(0);
                    cl = Collections.emptyList();
                }
                // Decides whether a private item is still viewable. For example, with 10 points,
                // if the window closes with 3 remaining, the reload keeps the item unlocked; if it
                // closes with 0 remaining, the user's comment locks it.
                if (Entity.checkNudge(chat.getOriginalID(), chat.getFromID(), chat.getAccountID())) {
                    // a private item already commented on by the current user counts as viewed
                    boolean has = false;
                    if (firstFlag) {
                        for (Comment comment : cl) {
                            if (comment.getAccountID().equals(CommonDao.getInstance().getAccountId())) {
                                has = true;
                                break;
                            }
                        }

                        if (has) {
                            photoView.setImageResource(R.drawable.nudge_after);
                            photoView.setErrorResId(R.drawable.nudge_after);
                            contentView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
                            unlockFlag = false;
                            callbackHandler.callback(chat.getID(), unlockFlag);
                            return;
                        }
                    } else {
                        for (Comment comment : cl) {
                            if (comment.getAccountID().equals(CommonDao.getInstance().getAccountId())
                                    && remainTime <= 0) {
                                has = true;
                                break;
                            }
                        }

                        if (has) {
                            photoView.setImageResource(R.drawable.nudge_after);
                            photoView.setErrorResId(R.drawable.nudge_after);
                            contentView.setText(ApplicationContext.getResString(R.string.MESSAGE_PRIVATE_ITEM_REJECT));
                            unlockFlag = false;
                            callbackHandler.callback(chat.getID(), unlockFlag);
                            return;
                        }
                    }

                    // Unlock path: clearing firstFlag makes later reloads use the remaining-time
                    // rule, and the before image marks the content as still viewable.
                    firstFlag = false;
                    unlockFlag = true;
                    photoView.setImageResource(R.drawable.nudge_before);
                    photoView.setErrorResId(R.drawable.nudge_before);
                    String prex;
                    if (CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
                        prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
                    } else {
                        prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
                    }

                    String postx = "";
                    User receiver = DatabaseManager.getInstance().getUser("" + Math.abs(chat.getOriginalID()));
                    if (null != receiver && CommonDao.getInstance().isOwner(null, chat.getAccountID())) {
                        postx = " to " + receiver.accountName;
                    }

                    contentView.setText(prex + " " + ApplicationContext.getResString(R.string.CHAT) + postx);
                    callbackHandler.callback(chat.getID(), unlockFlag);
                }
            }
        });
    }

    /**
     * Acts only on type 8 items. It uses the absolute from ID and navigates only when DataCache
     * holds the matching item for the subtype: 6 looks up a chat, 2 a photo, 5 a geo entry, 3 a
     * like and 4 a quiz. Any other type or subtype does nothing.
     */
    public void goOriginalItem() {
        Integer itemID = Math.abs(chat.getFromID());

        if (chat.getType() == 8) {
            if (6 == chat.getSubType()) {
                Chat item = DataCache.getChatById(itemID);
                if (item != null) {
                    CommonDao.getInstance().goChatItem(getContext(), chat.getFollowingID(), itemID);
                }
            } else if (2 == chat.getSubType()) {
                Photo item = DataCache.getPhotoById(itemID);
                if (item != null) {
                    CommonDao.getInstance().goPhotoItem(getContext(), chat.getFollowingID(), itemID);
                }
            } else if (5 == chat.getSubType()) {
                GeoInfo item = DataCache.getGeoById(itemID);
                if (item != null) {
                    CommonDao.getInstance().goMapItem(getContext(), chat.getFollowingID(), itemID);
                }
            } else if (3 == chat.getSubType()) {
                Like item = DataCache.getLikeById(itemID);
                if (item != null) {
                    CommonDao.getInstance().goLikeItem(getContext(), chat.getFollowingID(), itemID);
                }
            } else if (4 == chat.getSubType()) {
                Quiz item = DataCache.getQuizById(itemID);
                if (item != null) {
                    CommonDao.getInstance().goQuizItem(getContext(), chat.getFollowingID(), itemID);
                }
            }
        }
    }

    /**
     * Reads the locally stored voice path for this chat's voice action; the duration is parsed
     * from the path string itself.
     */
    private void setAudioUrlFromCache() {
        String audioUrl = DatabaseManager.getInstance(getContext()).
                getOperationPath(chat.getFollowingID(), chat.getID(), Operation.ACTION_CHAT_VOICE);
        if (audioUrl != null && audioUrl.length() > 0) {
            chat.setAudioUrl(audioUrl);
            chat.setDuration(CodeUtils.parseDuration(audioUrl));
        }
    }

    /**
     * Changes only the existing layout params of the photo, and does nothing if init has not bound
     * the photo view yet.
     */
    public void setImageSize(int width, int height) {
        if (photoView != null) {
            photoView.getLayoutParams().width = width;
            photoView.getLayoutParams().height = height;
        }
    }

    /**
     * Runs config again so any newly cached audio is picked up, then loads the photo, prefetches
     * the audio file and loads comments, signalling whether the chat already reports comments.
     */
    public void load() {
        config();
        photoView.load();

        if (chat.getAudioUrl() != null && chat.getAudioUrl().length() > 0) {
            AudioSwitchPlayer.downloadAudioFile(chat.getAudioUrl());
        }

        commentListView.loadData(chat.getCommentCount() > 0);
    }

    public void recycle() {
        photoView.recycle();
        commentListView.recycle();
    }

    public void addComment(String message, String audioPath) {
        commentListView.addComment(message, audioPath);
    }

    /**
     * Used after recording: showing the player hides the add button and enables long-press
     * re-recording without an owner check. Passing false only hides the player and leaves the add
     * button as it was.
     */
    public void setPlayerBtnEnable(Boolean b) {
        playerBtn.setVisibility(b ? VISIBLE : GONE);

        if (b) {
            addAudioBtn.setVisibility(GONE);

            playerBtn.setOnLongClickListener(this);
            if (chat.getDuration() != null) {
                playerBtn.setText(chat.getDuration() + "\"");
            } else {
                playerBtn.setText("");
            }
        }
    }

    /**
     * Uses the same play-or-stop toggle as tapping the button, so calling it while audio plays
     * stops it.
     */
    public void playPhotoAudio() {
        // Auto play starts the audio only when the page shows its play button.
        if (playerBtn.getVisibility() == View.VISIBLE) {
            AudioSwitchPlayer.playOrStopAudio(getContext(), chat.getAudioUrl(), playerBtn);
        }
    }

    private void setAudioHandler(Handler recordHandler) {
        this.recordHandler = recordHandler;
    }

    /**
     * Dispatches by child view ID; clicks from views without a case here do nothing.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.originalView:
                Chat.goOriginalItem(getContext(), chat.getType().byteValue(), chat.getSubType(), chat.getFollowingID(), chat.getFromID());
                break;

            case R.id.addAudioBtn:
                AudioRecordDialog.show(getContext(), recordHandler, false, false);
                break;

            case R.id.playerBtn:
                AudioSwitchPlayer.playOrStopAudio(getContext(), chat.getAudioUrl(), playerBtn);
                break;

            case R.id.addressView:
                // Opens the map screen with the following ID, coordinates, radius, title and
                // address as extras under the keys EventMapActivity reads.
                Intent intent = new Intent(getContext(), EventMapActivity.class);

                Bundle para = new Bundle();
                para.putInt("id", chat.getFollowingID());
                para.putDouble("lat", chat.getLat());
                para.putDouble("log", chat.getLog());
                para.putDouble("radius", chat.getRadius());
                para.putString("title", chat.getTitle());
                para.putString("address", chat.getAddress());
                intent.putExtras(para);

                getContext().startActivity(intent);
                break;
            case R.id.titleView:
                if (chat.getPageUrl() != null && chat.getPageUrl().length() > 0) {
                    if (chat.getPageUrl().indexOf("://") < 0) {
                        chat.setPageUrl("http://" + chat.getPageUrl());
                    }

                    CommonDao.getInstance().goBrowser(getContext(), chat.getPageUrl(), null);
                }
                break;
        }
    }

    /**
     * Refuses to reopen a locked item that has points and no remaining time; with 10 points,
     * remainTime 0 and unlockFlag false, it shows a message. Items with 0 points always open.
     */
    public void showNudge() {
        if (!unlockFlag && chat.getPoints() > 0 && remainTime <= 0) {
            Alert.showMessage("You have saw this photo. Can't do again.");
            return;
        }

        NudgeItemWindow.showChat(container, chat.getMessage(), chat.getAudioUrl(), chat.getPoints(), remainTime, seekTime,
                new NudgeItemWindow.OnCloseWindowListener() {
                    @Override
                    public void onClose(int remain, int seek) {

                        // Stores the window's remaining time and position so the next open resumes
                        // from them.
                        remainTime = remain;
                        seekTime = seek;

                        // The first viewing posts a "Read it" comment; later viewings reload the
                        // list instead. Both routes lead back to onLoaded, which may then lock the
                        // item.
                        if (!commentListView.hasCommented()) {
                            commentListView.addComment("Read it", null);
                        } else {
                            commentListView.triggerReload();
                        }
                    }
                });
    }

    public Boolean getUnlockFlag() {
        return unlockFlag;
    }

    public void hideNudge() {
        NudgeItemWindow.closeWindow();
    }

    /**
     * Asks for confirmation before recording a replacement. Returning true consumes the long press
     * so no click follows it.
     */
    @Override
    public boolean onLongClick(View view) {
        String msg = ApplicationContext.getResString(R.string.QUESTION_NEW_CHAT_RECENT_AUDIO);

        Alert.showConfirmAlert(getContext(), ApplicationContext.getResString(R.string.WARNING),
                msg, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        AudioRecordDialog.show(getContext(), recordHandler, false, false);
                    }
                });
        return true;
    }
}
