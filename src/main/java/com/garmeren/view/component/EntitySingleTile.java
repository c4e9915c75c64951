/*
 * Builds and drives one feed tile for an Entity. createTile inflates the entity_frame layout,
 * attaches the entity, then calls init to fill the title, description, address, author, time and
 * comment-count views and pick a type icon, and setImage to show a photo or static map. Voice
 * clips come from the local operation store through setAudioUrlFromCache, which init calls before
 * it decides whether the play button shows. onClick sends taps to audio playback, a listener or a
 * detail screen. recycle and reload release and restore the photo using loadFlag, and callback
 * reacts to integer result codes.
 */
package com.garmeren.view.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Like;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.model.User;
import com.garmeren.utils.Alert;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.handler.CallbackHandler;

import org.json.JSONObject;

/**
 * Implements the click, callback and photo-loaded hooks itself, so every child view it wires can
 * pass this tile as both listener and tag.
 */
public class EntitySingleTile extends EntityTile implements View.OnClickListener, CallbackHandler,
        PhotoView.OnPhotoLoadedListener {

    private EntityScrollView container;
    private TextView titleTag;
    private TextView commentTag;
    private TextView descriptionView;
    private TextView addressView;
    private TextView infoTag;
    private TextView timeTag;
    private PhotoView photoView;
    private PlayButton playBtn;
    private ImageView icon;
    /**
     * When set, this takes over every tap that is not on the play button; when null, onClick picks
     * a navigation target itself.
     */
    private OnTileClickListener onTileClickListener;
    /**
     * Photo load state: 0 means not loaded or recycled, 1 means setImage or reload asked for a
     * load, and 2 is set by onLoaded. recycle acts only when the value is above 0, and reload acts
     * only when it is 0.
     */
    private int loadFlag = 0;
    private ProgressDialog progress;
    private RelativeLayout buttonBar;
    /**
     * Grid of quick-reply strings, shown only for type 3 entities; while it is visible, onClick
     * ignores every tap on the tile.
     */
    private GridView autoGrid;

    public EntitySingleTile(Context context) {
        super(context);
    }

    public EntitySingleTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntitySingleTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setContainer(EntityScrollView container) {
        this.container = container;
    }

    public void setOnTileClickListener(OnTileClickListener onTileClickListener) {
        this.onTileClickListener = onTileClickListener;
    }

    /**
     * The play button plays or stops audio. Any other view goes to the listener if one is set,
     * otherwise to a chat's original item, then a link, then goEntity, in that order of
     * precedence.
     */
    public void onClick(View view) {
        // Taps on the tile do nothing while the reply grid is shown, so only grid item clicks act.
        if (autoGrid.getVisibility() == View.VISIBLE)
            return;
        switch (view.getId()) {
        case R.id.playBtn:
            AudioSwitchPlayer.playOrStopAudio(getContext(), entity.getAudioUrl(), playBtn);
            break;
        default:
            if (onTileClickListener != null)
                onTileClickListener.onTileClick(EntitySingleTile.this);
            else if (!Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())
                    && entity.getReferenceObj() instanceof Chat && entity.getOriginalID() < 0 && entity.getFromID() < 0) {
                // Reached only when checkNudge is false, the reference object is a Chat, and both
                // originalID and fromID are negative; for example, originalID -3 with fromID -1
                // opens the chat's original item.
                Chat chat = (Chat) entity.getReferenceObj();
                Chat.goOriginalItem(getContext(), chat.getType(), chat.getSubType(), chat.getFollowingID(), chat.getFromID());
            } else if (entity.getOriginalID() >= 0 && entity.getFromID() < -2) {
                // For a non-negative originalID and a fromID below -2, the link target is the
                // absolute fromID, so -7 becomes 7, and the entity title goes with it.
                Entity.goLinkTo(getContext(), Math.abs(entity.getFromID()), entity.getTitle(), null);
            } else
                goEntity();
            break;
        }
    }

    /**
     * Must run after setEntity because every step reads entity; createTile calls them in that
     * order.
     */
    public void init(Boolean flag) {
        titleTag = (TextView) findViewById(R.id.titleTag);
        descriptionView = (TextView) findViewById(R.id.descriptionView);
        infoTag = (TextView) findViewById(R.id.infoTag);
        addressView = (TextView) findViewById(R.id.addressView);
        timeTag = (TextView) findViewById(R.id.timeTag);
        commentTag = (TextView) findViewById(R.id.commentTag);
        photoView = (PhotoView) findViewById(R.id.photoView);

        playBtn = (PlayButton) findViewById(R.id.playBtn);
        autoGrid = (GridView) findViewById(R.id.autoGrid);

        playBtn.setOnClickListener(this);
        playBtn.setTag(this);

        buttonBar = (RelativeLayout) findViewById(R.id.buttonBar);

        // When checkNudge holds, the title is a sent or received prefix, chosen by whether the
        // current account owns the entity, plus a word for types 0 to 2. Other types get only the
        // prefix and a trailing space.
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())) {
            String prex, nexX = "";
            if (CommonDao.getInstance().isOwner(null, entity.getAccountID()))
                prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
            else
                prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
            switch (entity.getType()) {
            case 0:
                nexX = ApplicationContext.getResString(R.string.PHOTO);
                break;
            case 1:
                nexX = ApplicationContext.getResString(R.string.LOCATION);
                break;
            case 2:
                nexX = ApplicationContext.getResString(R.string.CHAT);
                break;
            default:
                break;
            }

            titleTag.setText(prex + " " + nexX);
            titleTag.setVisibility(View.VISIBLE);
        } else if (entity.getTitle() == null || entity.getTitle().length() <= 0)
            titleTag.setVisibility(View.GONE);
        else {
            titleTag.setText(entity.getTitle());
            titleTag.setVisibility(View.VISIBLE);
        }

        // The description is rendered as HTML and stays hidden whenever checkNudge holds, even if
        // one exists.
        if (entity.getDescription() != null && !Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())) {
            descriptionView.setText(CodeUtils.fromHtml(entity.getDescription()));
            descriptionView.setVisibility(View.VISIBLE);
        } else
            descriptionView.setVisibility(View.GONE);

        if (entity.getAddress() == null || entity.getAddress().length() <= 0)
            addressView.setVisibility(View.GONE);
        else {
            addressView.setVisibility(View.VISIBLE);
            addressView.setText(entity.getAddress());
        }

        // Owners see the TO label with the account name of the user looked up by the absolute
        // originalID, so -42 reads user "42"; if no user is found, the tag is hidden. Other
        // viewers see the author's first and last names, with missing parts turned into empty
        // strings.
        if (CommonDao.getInstance().isOwner(null, entity.getAccountID())) {
            User user = DatabaseManager.getInstance(getContext()).getUser(Math.abs(entity.getOriginalID()) + "");
            if (user != null) {
                infoTag.setText(ApplicationContext.getResString(R.string.TO) + " " + user.accountName);
                infoTag.setVisibility(View.VISIBLE);
            } else
                infoTag.setVisibility(View.GONE);
        } else {
            infoTag.setText(ApplicationContext.getResString(R.string.AUTHOR_IS) + " "
                    + (entity.getM_FirstName() != null ? entity.getM_FirstName() : "") + " "
                    + (entity.getM_LastName() != null ? entity.getM_LastName() : ""));
            infoTag.setVisibility(View.VISIBLE);
        }
        infoTag.setTextColor(entity.getTypeColor());

        timeTag.setText(entity.getCreateDate());
        commentTag.setText(entity.getCommentCount() + " " + ApplicationContext.getResString(R.string.COMMENTS));

        // The count text is set first, but a zero count hides the view, so "0 comments" is never
        // shown.
        if (entity.getCommentCount() > 0) {
            commentTag.setTextColor(CodeUtils.convertColor("ffff004c"));
            commentTag.setVisibility(View.VISIBLE);
        } else
            commentTag.setVisibility(View.GONE);

        // With a photo, the photo voice clip is read from the cache, and setImage shows the
        // picture later. Without a photo, both the photo and its spacer are hidden.
        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            setAudioUrlFromCache(Operation.ACTION_PHOTO_VOICE);
        } else {
            photoView.setVisibility(View.GONE);
            findViewById(R.id.blankView).setVisibility(View.GONE);
        }

        // Each type looks up its own voice action. A later lookup replaces an earlier one only
        // when it finds a non-empty path, so a type 1 entity with a photo keeps the photo clip if
        // no geo clip exists.
        if (entity.getType() == 1) {
            setAudioUrlFromCache(Operation.ACTION_GEO_VOICE);
        } else if (entity.getType() == 3) {
            setIcon(R.drawable.item_vote);
            setAudioUrlFromCache(Operation.ACTION_LIKE_VOICE);
        } else if (entity.getType() == 4) {
            setIcon(R.drawable.quiz);
            setAudioUrlFromCache(Operation.ACTION_QUIZ_VOICE);
        } else if (entity.getType() == 2) {
            // When checkNudge holds, chats show icon_lock and skip the voice lookup.
            if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID()))
                setIcon(R.drawable.icon_lock);
            else {
                // Subtype 0 gets the audio icon, else the website icon, or no icon if both are
                // null; any other subtype gets the file icon.
                switch (entity.getSubType()) {
                case 0:
                    if (entity.getAudioUrl() != null)
                        setIcon(R.drawable.note_audio);
                    else if ((entity.getUrl()) != null)
                        setIcon(R.drawable.note_website);
                    break;
                default:
                    setIcon(R.drawable.note_file);
                    break;
                }
                setAudioUrlFromCache(Operation.ACTION_CHAT_VOICE);
            }
        } else
            buttonBar.setGravity(Gravity.CENTER);

        if (entity.getType() == 3) {
            if (entity.getReferenceObj() != null && entity.getReferenceObj() instanceof Like) {
                Like like = (Like) entity.getReferenceObj();
                if (like.getUrl() != null && like.getUrl().length() > 0 && !like.getUrl().contains("http://")) {
                    autoGrid.setVisibility(View.VISIBLE);
                    final String[] autos = like.getUrl().split(",");
                    if (autos.length > 1)
                        autoGrid.setNumColumns(2);
                    else
                        autoGrid.setNumColumns(1);

                    ArrayAdapter<String> autoAdapter = new ArrayAdapter<String>(getContext(), R.layout.button_text_view, autos);
                    autoGrid.setAdapter(autoAdapter);
                    autoGrid.invalidate();

                    autoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        // A tap queues an ACTION_ADD_TEXT operation whose JSON holds the event id,
                        // chat type, current time and the chosen text. It then records the reply
                        // time for that item and passes "excute_operation" to dealCache. If
                        // building the JSON throws, the trace is printed and the operation is
                        // still saved with the fields already added.
                        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                            JSONObject json = new JSONObject();
                            try {
                                json.put("id", entity.getFollowingID());
                                json.put("type", Chat.TYPE_CHAT.toString());
                                json.put("takentime", System.currentTimeMillis());
                                json.put("message", autos[i]);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            Operation op = new Operation();
                            op.setAction(Operation.ACTION_ADD_TEXT);
                            op.setEventId(entity.getFollowingID());
                            op.setParas(json.toString());
                            DatabaseManager.getInstance().saveOrUpdateOpera(op);
                            DatabaseManager.getInstance().updateAutoItemTime(entity.getFollowingID(), autos[i]);
                            CommonDao.getInstance().dealCache(getContext(), "excute_operation");
                        }
                    });

                    // Must come after setAdapter, because the helper measures the adapter's views.
                    setGridViewHeightBasedOnChildren(autoGrid);
                } else {
                    autoGrid.setVisibility(View.GONE);
                }

            } else {
                autoGrid.setVisibility(View.GONE);
            }
        } else {
            autoGrid.setVisibility(View.GONE);
        }

        titleTag.setOnClickListener(this);
        titleTag.setTag(this);

        infoTag.setOnClickListener(this);
        infoTag.setTag(this);

        commentTag.setOnClickListener(this);
        commentTag.setTag(this);

        // The tile itself also routes taps into onClick, so a tap anywhere outside the play button
        // reaches the listener or navigation.
        this.setOnClickListener(this);

        // Hides the play button when checkNudge holds or no audio path exists, including any path
        // found by setAudioUrlFromCache above. A duration of 12 is shown as 12".
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID()) || entity.getAudioUrl() == null
                || entity.getAudioUrl().length() <= 0) {
            playBtn.setVisibility(View.GONE);
            findViewById(R.id.blankView).setVisibility(View.GONE);
        } else {
            playBtn.setVisibility(View.VISIBLE);
            if (entity.getDuration() != null)
                playBtn.setText(entity.getDuration() + "\"");
            else
                playBtn.setText("");
        }

        // The button bar is hidden when there is audio or when no icon was added to it.
        if (entity.getAudioUrl() != null || buttonBar.getChildCount() == 0)
            buttonBar.setVisibility(View.GONE);
        else
            buttonBar.setVisibility(View.VISIBLE);

        // Hides the time under the same originalID and fromID test that onClick uses to open a
        // link.
        if (entity.getOriginalID() >= 0 && entity.getFromID() < -2)
            timeTag.setVisibility(View.GONE);
        else
            timeTag.setVisibility(View.VISIBLE);
    }

    /**
     * Width is fixed to lengthPx. Type 0 lets the height wrap its content, and other types get a
     * square. flag decides whether loading starts now (loadFlag 1) or waits for reload (loadFlag
     * 0).
     */
    public void setImage(boolean flag, String photoUrl, int rid, int lengthPx) {
        photoView.getLayoutParams().width = lengthPx;
        if (entity.getType() == 0)
            photoView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
        else
            photoView.getLayoutParams().height = lengthPx;
        photoView.setVisibility(View.VISIBLE);
        findViewById(R.id.blankView).setVisibility(View.VISIBLE);
        photoView.setOnPhotoLoadedListener(this);
        // For checkNudge entities, lock_picture replaces both the placeholder and the error image
        // and the view goes into lock mode, but the URL is still set.
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())) {
            photoView.setErrorResId(R.drawable.lock_picture);
            photoView.setImageResource(R.drawable.lock_picture);
            photoView.setLockFlag(true);
        } else {
            photoView.setErrorResId(rid);
            photoView.setImageResource(rid);
        }
        photoView.setPhotoUrl(photoUrl);
        if (flag) {
            photoView.load();
            loadFlag = 1;
        } else {
            loadFlag = 0;
        }
        photoView.setOnClickListener(this);
        photoView.setTag(this);
    }

    /**
     * Replaces the entity's audio URL and repeats init's play-button rule; unlike init, it also
     * shows the spacer view when audio is present.
     */
    public void setAudioBtn(String audioUrl) {
        entity.setAudioUrl(audioUrl);
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID()) || entity.getAudioUrl() == null
                || entity.getAudioUrl().length() <= 0) {
            playBtn.setVisibility(View.GONE);
            findViewById(R.id.blankView).setVisibility(View.GONE);
        } else {
            playBtn.setVisibility(View.VISIBLE);
            findViewById(R.id.blankView).setVisibility(View.VISIBLE);
            if (entity.getDuration() != null)
                playBtn.setText(entity.getDuration() + "\"");
            else
                playBtn.setText("");
        }
    }

    /**
     * Call after init, because playBtn, titleTag, infoTag and commentTag are bound there. icon is
     * null when init added no icon.
     */
    public void configOnLongClickListener(OnLongClickListener focusable) {
        playBtn.setOnLongClickListener(focusable);
        if (photoView != null)
            photoView.setOnLongClickListener(focusable);
        titleTag.setOnLongClickListener(focusable);
        infoTag.setOnLongClickListener(focusable);
        commentTag.setOnLongClickListener(focusable);
        if (icon != null)
            icon.setOnLongClickListener(focusable);
        setOnLongClickListener(focusable);
    }

    /**
     * Looks up a stored voice path by event id, entity id and action. Only a non-empty result
     * replaces the audio URL, and the duration is then parsed from that path.
     */
    private void setAudioUrlFromCache(Integer action) {
        String audioUrl = DatabaseManager.getInstance(getContext()).getOperationPath(entity.getFollowingID(), entity.getID(), action);
        if (audioUrl != null && audioUrl.length() > 0) {
            entity.setAudioUrl(audioUrl);
            entity.setDuration(CodeUtils.parseDuration(audioUrl));
        }
    }

    /**
     * Adds a new ImageView to buttonBar and keeps it in icon; clicks on it go through onClick's
     * default branch.
     */
    private void setIcon(int rid) {
        icon = new ImageView(getContext());
        icon.setImageResource(rid);
        buttonBar.addView(icon);
        RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        icon.setLayoutParams(layout);
        icon.setOnClickListener(this);
        icon.setTag(this);
    }

    /**
     * setEntity must come before init, and init before setImage, because setImage uses the views
     * and entity bound there. A type 1 entity with a photo calls setImage twice, so the static map
     * URL built from lat and log replaces the photo.
     */
    public static EntitySingleTile createTile(Context context, Entity entity, int imageSize, Boolean flag) {
        EntitySingleTile tile = (EntitySingleTile) LayoutInflater.from(context).inflate(R.layout.entity_frame, null);
        tile.setEntity(entity);
        tile.init(flag);
        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0)
            tile.setImage(flag, entity.getPhotoUrl(), R.drawable.blank_picture, imageSize);
        if (entity.getType() == 1) {
            tile.setImage(flag, CodeUtils.parseStaticMapUrl(entity.getLat(), entity.getLog()), R.drawable.icon_map, imageSize);
        }
        return tile;
    }

    /**
     * Uses the same sizing rule as setImage, and does nothing if init has not yet bound photoView.
     */
    @Override
    public void setImageSize(int size) {
        if (photoView != null) {
            photoView.getLayoutParams().width = size;
            if (entity.getType() == 0)
                photoView.getLayoutParams().height = LayoutParams.WRAP_CONTENT;
            else
                photoView.getLayoutParams().height = size;
        }
    }

    /**
     * Acts only on a leading Integer. -1 recycles the photo and removes the tile from container,
     * which setContainer must have set; 0 shows a failure alert; 1 hides the button bar. Every
     * Integer code, known or not, then cancels progress if one exists.
     */
    public void callback(Object... paras) {
        if (paras == null || paras.length <= 0 || !(paras[0] instanceof Integer))
            return;
        Integer i = (Integer) paras[0];
        switch (i) {
        case -1:
            if (photoView != null)
                photoView.recycle();
            container.removeView(this);
            break;
        case 0:
            Alert.showTextAlert(getContext(), "Failed");
            break;
        case 1:
            buttonBar.setVisibility(View.GONE);
            break;
        }
        if (progress != null)
            progress.cancel();
    }

    /**
     * Calls photoView.recycle only if a load was requested or finished, then resets loadFlag so
     * reload can start it again.
     */
    public void recycle() {
        if (loadFlag > 0) {
            photoView.setVisibility(View.INVISIBLE);
            photoView.recycle();
            loadFlag = 0;
        }
    }

    /**
     * Restarts the photo load only when none is pending and a URL exists. It then refreshes the
     * comment count from a Photo, Chat or GeoInfo reference, leaves it unchanged for any other
     * reference, and redraws commentTag using init's rule.
     */
    public void reload() {
        if (loadFlag == 0 && photoView.getPhotoUrl() != null && photoView.getPhotoUrl().length() > 0) {
            photoView.setVisibility(View.VISIBLE);
            photoView.load();
            loadFlag = 1;
        }
        if (entity.getReferenceObj() instanceof Photo) {
            entity.setCommentCount(((Photo) entity.getReferenceObj()).getCommentCount());
        } else if (entity.getReferenceObj() instanceof Chat) {
            entity.setCommentCount(((Chat) entity.getReferenceObj()).getCommentCount());
        } else if (entity.getReferenceObj() instanceof GeoInfo) {
            entity.setCommentCount(((GeoInfo) entity.getReferenceObj()).getCommentCount());
        }
        commentTag.setText(entity.getCommentCount() + " " + ApplicationContext.getResString(R.string.COMMENTS));
        if (entity.getCommentCount() > 0) {
            commentTag.setTextColor(CodeUtils.convertColor("ffff004c"));
            commentTag.setVisibility(View.VISIBLE);
        } else
            commentTag.setVisibility(View.GONE);
    }

    @Override
    public void onLoaded(PhotoView photoView) {
        // Marks the photo as fully loaded; recycle treats 2 the same as 1.
        loadFlag = 2;
    }

    // Sizes the two-column grid to fit all rows so it does not scroll inside the tile
    private void setGridViewHeightBasedOnChildren(GridView listView) {
        // Measures the first (count+1)/2 items, one per row, as the row heights. Five items give 3
        // rows, and each row adds its measured height plus 5dp of spacing.
        ListAdapter listAdapter = listView.getAdapter();
        if (listAdapter != null) {
            int tmpHeight = 0;
            for (int i = 0; i < (listAdapter.getCount() + 1) / 2; i++) {
                View listItem = listAdapter.getView(i, null, listView);
                // Passing 0 for both specs means unspecified, so each item reports its natural
                // size.
                listItem.measure(0, 0);
                tmpHeight += listItem.getMeasuredHeight();
            }
            ViewGroup.LayoutParams params = listView.getLayoutParams();
            params.height = tmpHeight + CodeUtils.dip2px(5) * ((listAdapter.getCount() + 1) / 2);
            listView.setLayoutParams(params);
        }
    };
}
