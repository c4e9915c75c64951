/*
 * Displays one entity as a tile with an optional caption and a square picture, and turns taps into
 * either opening the entity or queueing a text operation. createTile inflates the layout, sets the
 * entity and runs init to bind and fill the views. It then calls setImage for a photo URL or, for
 * type 1, for a static map built from the entity's coordinates. recycle and reload free and
 * restore the picture through the loadFlag states, and reload also copies the comment count from
 * the entity's reference object.
 */
package com.garmeren.view.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;

import org.json.JSONObject;

public class EntityOnlyTile extends EntityTile implements View.OnClickListener, View.OnLongClickListener, PhotoView.OnPhotoLoadedListener {

    private PhotoView photoView;
    private TextView textView;
    /**
     * 0 means no load pending or picture freed, 1 means load requested, and 2 means loaded per the
     * onLoaded callback.
     */
    private int loadFlag = 0;
    private ProgressDialog progress;
    /**
     * Scrolled back to the top after a message is queued, and skipped while null.
     */
    private EntityScrollView container;

    public EntityOnlyTile(Context context) {
        super(context);
    }

    public EntityOnlyTile(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EntityOnlyTile(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setContainer(EntityScrollView container) {
        this.container = container;
    }

    /**
     * An outside listener is dropped, so taps always run this tile's own onClick.
     */
    @Override
    public void setOnTileClickListener(OnTileClickListener onTileClickListener) {

    }

    @Override
    public void onClick(View v) {
        // An extraInfo starting with '#' becomes a message whose leading '#' is replaced by '?',
        // so '#abc' is sent as '?abc'.
        if (entity.getExtraInfo() != null && entity.getExtraInfo().startsWith("#")) {
            String msg = "?" + entity.getExtraInfo().substring(1);
            JSONObject json = new JSONObject();
            try {
                json.put("id", entity.getFollowingID());
                json.put("type", Chat.TYPE_CHAT.toString());
                json.put("takentime", System.currentTimeMillis());
                json.put("message", msg);
            } catch (Exception e) {
                // A failed put is only logged, and the operation is still saved with whatever
                // fields were already set.
                e.printStackTrace();
            }
            Operation op = new Operation();
            op.setAction(Operation.ACTION_ADD_TEXT);
            op.setEventId(entity.getFollowingID());
            op.setParas(json.toString());

            // The message is stored as an add-text operation keyed by followingID. The auto items
            // for that ID are then deleted and the cache pass named excute_operation is run.
            DatabaseManager.getInstance(getContext()).saveOrUpdateOpera(op);
            DatabaseManager.getInstance().deleteAutoItems(entity.getFollowingID());
            CommonDao.getInstance().dealCache(getContext(), "excute_operation");

            if (container != null) {
                container.scrollTo(0, 0);
            }
        } else {
            goEntity();
        }
    }

    @Override
    public void init(Boolean loadImageFlag) {
        photoView = (PhotoView) findViewById(R.id.photoView);
        textView = (TextView) findViewById(R.id.textView);

        // Nudge entities get a generated caption instead of their title. It starts with the send
        // text if the current user owns the account, or the receive text otherwise, followed by a
        // type word.
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())) {
            String prex;
            if (CommonDao.getInstance().isOwner(null, entity.getAccountID())) {
                prex = ApplicationContext.getResString(R.string.SEND_PRIVATE_ITEM);
            } else {
                prex = ApplicationContext.getResString(R.string.RECEIVE_PRIVATE_ITEM);
            }
            String nexX = "";

            // Types 0, 1 and 2 map to a word; any other type leaves nexX empty, so the caption is
            // the prefix plus a trailing space.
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
            }

            textView.setText(prex + " " + nexX);
            textView.setVisibility(View.VISIBLE);
        } else if (entity.getTitle() != null && entity.getTitle().length() > 0) {
            textView.setText(entity.getTitle());
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }

        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            photoView.setVisibility(View.VISIBLE);
        } else {
            photoView.setVisibility(View.GONE);
        }

        textView.setTag(this);
        setOnClickListener(this);
    }

    @Override
    public void setImage(boolean loadImageFlag, String photoUrl, int defaultResId, int imageWidth) {
        // The picture is forced square, with imageWidth on both sides.
        photoView.getLayoutParams().width = imageWidth;
        photoView.getLayoutParams().height = imageWidth;
        photoView.setVisibility(VISIBLE);
        photoView.setOnPhotoLoadedListener(this);
        // Locked entities show the lock picture as both placeholder and error image.
        if (Entity.checkNudge(entity.getOriginalID(), entity.getFromID(), entity.getAccountID())) {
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
        photoView.setTag(this);
    }

    @Override
    public void setAudioBtn(String audioUrl) {

    }

    @Override
    public void configOnLongClickListener(View.OnLongClickListener onLongClickListener) {

    }

    public static EntityOnlyTile createTile(Context context, Entity entity, int tileWidth, Boolean loadImage) {
        // The layout's root must be an EntityOnlyTile, or the cast fails.
        EntityOnlyTile tile = (EntityOnlyTile) LayoutInflater.from(context).inflate(R.layout.entity_only_item, null);

        // Order matters here, because init needs the entity and setImage needs the views that init
        // binds.
        tile.setEntity(entity);
        tile.init(loadImage);

        if (entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) {
            tile.setImage(loadImage, entity.getPhotoUrl(), R.drawable.blank_picture, tileWidth);
        }

        // A type 1 entity that also has a photo URL gets setImage twice, and the map URL and icon
        // from the second call replace the photo.
        if (entity.getType() == 1) {
            tile.setImage(loadImage, CodeUtils.parseStaticMapUrl(entity.getLat(), entity.getLog()), R.drawable.icon_map, tileWidth);
        }

        return tile;
    }

    @Override
    public void setImageSize(int imageSize) {
        if (photoView != null) {
            photoView.getLayoutParams().width = imageSize;
            // Type 0 keeps the given width but lets the height follow the content, while other
            // types stay square.
            if (entity.getType() == 0) {
                photoView.getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
            } else {
                photoView.getLayoutParams().height = imageSize;
            }
        }
    }

    @Override
    public void recycle() {
        if (loadFlag > 0) {
            photoView.setVisibility(INVISIBLE);
            photoView.recycle();
            loadFlag = 0;
        }
    }

    @Override
    public void reload() {
        // Requires init to have run, and restarts the load only after recycle cleared the flag and
        // only if setImage left a URL.
        if (loadFlag == 0 && photoView.getPhotoUrl() != null && photoView.getPhotoUrl().length() > 0) {
            photoView.setVisibility(VISIBLE);
            photoView.load();
            loadFlag = 1;
        }

        // The comment count is refreshed from the reference object on every reload, whether or not
        // the picture was reloaded. Other reference types leave it unchanged.
        if (entity.getReferenceObj() instanceof Photo) {
            entity.setCommentCount(((Photo) entity.getReferenceObj()).getCommentCount());
        } else if (entity.getReferenceObj() instanceof Chat) {
            entity.setCommentCount(((Chat) entity.getReferenceObj()).getCommentCount());
        } else if (entity.getReferenceObj() instanceof GeoInfo) {
            entity.setCommentCount(((GeoInfo) entity.getReferenceObj()).getCommentCount());
        }
    }

    @Override
    public void onLoaded(PhotoView photoView) {
        loadFlag = 2;
    }

    @Override
    public boolean onLongClick(View v) {
        goEntity();
        // Returning false leaves the long press unconsumed.
        return false;
    }
}
