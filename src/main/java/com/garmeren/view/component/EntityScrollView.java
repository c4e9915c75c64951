/*
 * Shows entities as tiles in a scrolling grid of vertical columns that is filled one page at a
 * time. Callers must call setColumn before any entities are added or cleared, because it builds
 * the columns that every later tile goes into. When a touch is lifted, a delayed handler message
 * checks whether the view is at the bottom; the default scroll listener then appends the next
 * page, and afterwards it replays the last scroll offset. Tiles near the visible area are reloaded
 * and all other tiles are recycled. A long press opens a chat or photo form, opens a link, or
 * queues a text operation, depending on the tile's entity.
 */
package com.garmeren.view.component;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.Operation;
import com.garmeren.model.Photo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.ChatFormActivity;
import com.garmeren.view.PhotoFormActivity;
import com.garmeren.view.adaptor.EntityTileFactory;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Tiles are tracked in loadedList, in the order they were added, so that visibility passes and
 * toFront/toBack can reach each one whichever column holds it.
 */
public class EntityScrollView extends ScrollView implements View.OnLongClickListener {
    private List<Entity> entityList = new ArrayList<Entity>();
    private List<EntityTile> loadedList = new ArrayList<EntityTile>();
    private List<LinearLayout> columnList;
    private LinearLayout columnContainer;
    private LinearLayout mainContainer;
    /**
     * At most this many image-bearing tiles per page are created with immediate loading, and only
     * while the view is in front.
     */
    private Integer loadsize = 3;
    private Integer pagesize = 20;
    /**
     * Count of pages already appended; pageNum * pagesize is the index of the next entity to show.
     */
    private Integer pageNum = 0;
    private String from = "";
    /**
     * Set only by getView(); the touch listener posts no bottom/top check until this is non-null.
     */
    private View view;
    private Handler handler;
    private int columnCount = 0;
    public int tileWidth = 0;
    /**
     * Read when a page is appended, to decide whether the first image tiles load at once.
     */
    public Boolean isFront = false;

    private ProgressDialog progress;
    private OnScrollListener onScrollListener;
    private EntityTile.OnTileClickListener onTileClickListener;
    private Entity lentity;
    private DeviceLocationInfo event;
    private EntityTile ltile;
    private LayoutInflater mInflater;
    private LinearLayout eventTile;

    public EntityScrollView(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public EntityScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public EntityScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Builds one vertical column per count, each sized to an equal share of w minus a 10px right
     * margin: for 2 columns and w=720, tileWidth = 360 - 10 = 350. columnCount must be positive,
     * because zero makes the integer division throw ArithmeticException.
     */
    public void setColumn(int columnCount, int w) {
        this.columnCount = columnCount;
        tileWidth = w / columnCount;
        tileWidth -= 10;
        columnList = new ArrayList<LinearLayout>();
        for (int i = 0; i < columnCount; i++) {
            LinearLayout column = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tileWidth, LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1.0f;
            layoutParams.setMargins(0, 0, 10, 0);
            column.setOrientation(LinearLayout.VERTICAL);
            columnContainer.addView(column);
            columnList.add(column);
            column.setLayoutParams(layoutParams);
        }
    }

    public void setOnTileClickListener(EntityTile.OnTileClickListener onTileClickListener) {
        this.onTileClickListener = onTileClickListener;
    }

    /**
     * Replaces any earlier event panel with a new one built for this event, inserted at index 0 so
     * it sits above the columns.
     */
    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
        if (eventTile != null) {
            mainContainer.removeView(eventTile);
        }
        eventTile = EventPannel.createEventPannel(getContext(), event);
        LinearLayout.LayoutParams eventParas = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        eventParas.setMargins(0, 0, 0, 0);
        mainContainer.addView(eventTile, 0);
        eventTile.setLayoutParams(eventParas);
    }

    /**
     * Stores the event without building a panel; the "#" long-press branch reads event.getID() and
     * so needs this or setEvent first.
     */
    public void setEventOnly(DeviceLocationInfo event) {
        this.event = event;
    }

    /**
     * Also inserts at index 0, so whichever of this view and the event panel is added last appears
     * on top.
     */
    public void setMapView(View view) {
        LinearLayout.LayoutParams eventParas = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT);
        eventParas.setMargins(0, 0, 0, 0);
        mainContainer.addView(view, 0);
        view.setLayoutParams(eventParas);
    }

    public LinearLayout getEventTile() {
        return eventTile;
    }

    /**
     * Forwards every scroll change to the listener, so tiles are reloaded or recycled as the user
     * scrolls, not only when the finger lifts.
     */
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        onScrollListener.onAutoScroll(l, t, oldl, oldt);
    }

    // slow flings down to a quarter of their velocity
    public void fling(int velocityY) {
        super.fling(velocityY/4);
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    /**
     * Resets paging to the first page and empties each column. toBack runs before
     * loadedList.clear() so that the tiles just removed are still recycled. columnList must
     * already exist through setColumn.
     */
    public void removeAllChildren() {
        pageNum = 0;
        entityList = new ArrayList<Entity>();
        for (LinearLayout tile : columnList) {
            tile.removeAllViews();
        }
        toBack();
        loadedList.clear();
    }

    /**
     * Replays the last scroll offset through awake so visible tiles reload, refreshes each tile's
     * audio button, then marks the view as in front so later pages preload images.
     */
    public void toFront() {
        if (onScrollListener != null)
            onScrollListener.awake();
        for (EntityTile tile : loadedList) {
            tile.setAudioBtn(tile.getEntity().getAudioUrl());
        }
        isFront = true;
    }

    /**
     * Recycles every loaded tile while keeping them in loadedList, so toFront or a later scroll
     * can reload them.
     */
    public void toBack() {
        isFront = false;
        for (EntityTile tile : loadedList) {
            tile.recycle();
        }
    }

    /**
     * Reports the view as scrollable in both directions, whatever the content height.
     */
    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    /**
     * Wraps all content in one inflated container, because a ScrollView holds a single child;
     * columns go in its columnContainer.
     */
    private void init() {
        mainContainer = (LinearLayout) mInflater.inflate(R.layout.entity_list, null);
        columnContainer = (LinearLayout) mainContainer.findViewById(R.id.columnContainer);
        this.addView(mainContainer, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        this.setOnTouchListener(onTouchListener);
        this.setFadingEdgeLength(0);

        // Message 1 comes from a finger lift and classifies the position; message 2 comes after a
        // page is appended and triggers a reload pass.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Bottom is reached when content height <= scrollY + viewport height:
                        // content 3000, viewport 800, scrollY 2200 gives 3000 <= 3000, so onBottom
                        // runs and the bottom check wins over the top check.
                        if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
                            if (onScrollListener != null)
                                onScrollListener.onBottom();
                        } else if (getScrollY() == 0) {
                            if (onScrollListener != null)
                                onScrollListener.onTop();
                        } else {
                            if (onScrollListener != null)
                                onScrollListener.onScroll();
                        }
                        break;
                    case 2:
                        if (onScrollListener != null)
                            onScrollListener.awake();
                }
            }
        };

        // The default listener is installed here, so onScrollChanged has a listener unless a
        // caller replaces it with null.
        this.setOnScrollListener(new OnScrollListener() {

            // Last scroll offset seen, kept so awake() can rerun the visibility pass without a new
            // scroll event.
            private int t;
            private int oldTop = 0;
            int scroll_height = 0;

            @Override
            public void onTop() {
            }

            @Override
            public void onScroll() {
            }

            @Override
            public void onBottom() {
                addMorePhotos();
            }

            @Override
            public void awake() {
                onAutoScroll(0, t, 0, 0);
            }

            @Override
            public void onAutoScroll(int l, int t, int oldl, int oldt) {
                this.t = t;
                // Heights and offsets are rounded down to multiples of 10: with a measured height
                // of 1905 and t=2504, scroll_height=1900 and currTop=2500.
                scroll_height = getMeasuredHeight() / 10 * 10;
                Integer currTop = (t / 10) * 10;
                int offset = Math.abs(currTop - oldTop);

                if (offset <= 0 || offset >= 10) {
                    // Window of tile tops kept loaded. With the numbers above, 2300 > 1900 gives
                    // beginTop = 2500-1900-200 = 400 and endTop = 2500+950+200 = 3650. A tile
                    // whose top is in [400, 3650) reloads and every other tile is recycled.
                    // getTop() is measured within the tile's own column.
                    Integer beginTop = currTop - 200 > scroll_height ? (currTop - scroll_height - 200) : 0;
                    Integer endTop = currTop + scroll_height / 2 + 200;
                    for (EntityTile tile : loadedList) {
                        if ((tile.getTop() >= beginTop) && (tile.getTop() < endTop)) {
                            tile.reload();
                        } else {
                            //recycle one or more bitmap objects.  garbage collection is recommended.
                            tile.recycle();
                        }
                    }
                }
            }
        });
    }

    /**
     * Captures the single content child so the handler can measure its height; until this runs, a
     * finger lift triggers no paging.
     */
    public void getView() {
        view = this.getChildAt(0);
        if (view != null) {
        }
    }

    /**
     * The pressed view is either a tile itself or a child carrying its tile in its tag. Branches
     * are tried in order and only the first match runs.
     */
    public boolean onLongClick(View view) {
        if (view instanceof EntityTile) {
            ltile = (EntityTile) view;
        } else {
            ltile = (EntityTile) view.getTag();
        }
        lentity = ltile.getEntity();
        if (lentity.getExtraInfo() != null && lentity.getExtraInfo().startsWith("#")) {
            // Swaps the leading "#" for "?", so "#abc" becomes the message "?abc".
            String extraInfo = "?" + lentity.getExtraInfo().substring(1);
            JSONObject json = new JSONObject();
            try {
                json.put("id", event.getID());
                json.put("type", Chat.TYPE_CHAT.toString());
                json.put("takentime", System.currentTimeMillis());
                json.put("message", extraInfo);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // The message is queued as a stored add-text operation for the current event, not sent
            // directly. Auto items for the entity's following ID are then deleted, the cache
            // handler is told to process the queue, and the view scrolls back to the top.
            Operation op = new Operation();
            op.setAction(Operation.ACTION_ADD_TEXT);
            op.setEventId(event.getID());
            op.setParas(json.toString());
            DatabaseManager.getInstance(getContext()).saveOrUpdateOpera(op);
            DatabaseManager.getInstance().deleteAutoItems(lentity.getFollowingID());
            CommonDao.getInstance().dealCache(getContext(), "excute_operation");
            scrollTo(0, 0);
        } else if (lentity.getOriginalID() >= 0 && lentity.getFromID() < -2) {
            if(Math.abs(lentity.getFromID())<10000) {
                String url = "action=AddLink&udid=" + CommonDao.getInstance().getDevice_id() + "&linkid=" + Math.abs(lentity.getFromID());
                url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", url);
                CommonDao.getInstance().goBrowser(getContext(), url, lentity.getTitle());
            }
            else
            {
                ltile.goEntity();
            }
        } else if(lentity.getID()>0&&CommonDao.getInstance().isOwner(null, lentity.getAccountID())) {
            switch (lentity.getType()) {
                case 2: {
                    Chat chat = (Chat) lentity.getReferenceObj();
                    Intent editChatIntent = new Intent(getContext(), ChatFormActivity.class);
                    Bundle chatField = new Bundle();
                    chatField.putInt("eventId", chat.getFollowingID());
                    chatField.putInt("chatId", chat.getID());
                    chatField.putString("message", chat.getMessage());
                    chatField.putString("pageUrl", chat.getPageUrl());
                    chatField.putInt("originalId", chat.getOriginalID());
                    chatField.putString("audioUrl", chat.getAudioUrl());
                    chatField.putInt("points",chat.getPoints());
                    chatField.putInt("subType",chat.getSubType());
                    chatField.putDouble("lat",chat.getLat());
                    chatField.putDouble("log",chat.getLog());
                    chatField.putDouble("radius",chat.getRadius());
                    chatField.putString("address",chat.getAddress());
                    editChatIntent.putExtras(chatField);
                    getContext().startActivity(editChatIntent);
                    break;
                }
                case 0: {
                    Photo photo = (Photo) lentity.getReferenceObj();
                    Intent editPhotoIntent = new Intent(getContext(), PhotoFormActivity.class);
                    Bundle photoField = new Bundle();
                    photoField.putInt("eventId", photo.getFollowingID());
                    photoField.putInt("originalId", photo.getOriginalID());
                    photoField.putInt("photoId", photo.getID());
                    photoField.putString("title", photo.getTitle());
                    photoField.putString("description", photo.getDescription());
                    photoField.putInt("index", photo.getIndexNumber());
                    photoField.putString("pageUrl", photo.getPageUrl());
                    photoField.putString("price", photo.getPrice());
                    photoField.putString("discount", photo.getDiscount());
                    photoField.putInt("originalId", photo.getOriginalID());
                    photoField.putInt("points",photo.getPoints());
                    photoField.putDouble("lat",photo.getLat());
                    photoField.putDouble("log",photo.getLog());
                    photoField.putDouble("radius",photo.getRadius());
                    photoField.putString("address",photo.getAddress());
                    editPhotoIntent.putExtras(photoField);
                    getContext().startActivity(editPhotoIntent);
                    break;
                }
            }
        }
        // Reports the long click as not consumed to the framework.
        return false;
    }


    /**
     * Schedules the bottom/top check 200ms after the finger lifts, giving the scroll time to
     * settle. It returns false so ScrollView still handles the touch itself.
     */
    View.OnTouchListener onTouchListener = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                    if (view != null && onScrollListener != null) {
                        handler.sendMessageDelayed(handler.obtainMessage(1), 200);
                    }
                    break;
            }
            return false;
        }
    };

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    public interface OnScrollListener {
        void onAutoScroll(int l, int t, int oldl, int oldt);

        void onBottom();

        void onTop();

        void onScroll();

        void awake();
    }

    /**
     * Clears current tiles first, then keeps the caller's list itself as the source for paging;
     * nothing is shown until addMorePhotos runs.
     */
    public void setEntityList(List<Entity> list) {
        removeAllChildren();
        this.entityList = list;
    }

    /**
     * Picks the column with the fewest tiles, not the least pixel height; the strict comparison
     * sends ties to the earliest column. It returns null if no columns exist.
     */
    public LinearLayout getMinHeightContainer() {
        LinearLayout min = null;
        for (LinearLayout temp : columnList) {
            if (min == null) {
                min = temp;
            } else {
                if (min.getChildCount() > temp.getChildCount()) {
                    min = temp;
                }
            }
        }
        return min;
    }

    /**
     * Appends at most one page of pagesize entities. With pageNum=1 and 45 entities it adds
     * indexes 20..39, the next call adds 40..44, and later calls add nothing but still send
     * message 2.
     */
    public void addMorePhotos() {
        int currentCount = pageNum * pagesize;
        Entity entity = null;
        if (entityList.size() > currentCount) {
            for (int i = currentCount, j = 0; i < currentCount + pagesize && i < entityList.size(); i++) {
                entity = entityList.get(i);
                LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
                Boolean f = false;
                // j counts only image-bearing entities (a non-empty photo URL, or type 1 or 5). j
                // advances even when the view is in back, so only the first three such entities on
                // a page can load immediately.
                if ((entity.getPhotoUrl() != null && entity.getPhotoUrl().length() > 0) || entity.getType() == 1
                        || entity.getType() == 5) {
                    if (j++ < loadsize && isFront)
                        f = true;
                }
                EntityTile frame = EntityTileFactory.getEntityTile(getContext(), entity, tileWidth, f, 0);
        
                frame.configOnLongClickListener(this);
                if (onTileClickListener != null) {
                    frame.setOnTileClickListener(onTileClickListener);
                }
                // The first column gets the right-hand background and every other column gets the
                // left-hand one.
                ViewGroup minContainer = getMinHeightContainer();
                if (columnList.indexOf(minContainer) == 0)
                    frame.setBackgroundResource(R.drawable.chat_gray_right_bg);
                else
                    frame.setBackgroundResource(R.drawable.chat_gray_left_bg);
                minContainer.addView(frame);

                frame.setContainer(this);
                frame.setLayoutParams(paras);
                loadedList.add(frame);
            }
            pageNum++;
        }
        // Sent even when no entities were added, so a reload pass runs after each bottom hit.
        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
    }

    /**
     * Returns true only when a scroll moves farther vertically than horizontally, which marks the
     * gesture as a vertical scroll.
     */
    class YScrollDetector extends GestureDetector.SimpleOnGestureListener {
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            return (Math.abs(distanceY) > Math.abs(distanceX));
        }
    }

}
