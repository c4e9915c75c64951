/*
 * A vertically scrolling waterfall grid of MapTile views built from a GeoInfo list. setColumn
 * creates vertical LinearLayouts inside the inflated columnContainer, and addMoreItems pages
 * through geoInfoList twenty items at a time, putting each tile into the column with the fewest
 * children. dealScroll, driven by onScrollChanged and by a delayed handler message, loads tiles
 * near the viewport and recycles the rest. Lifting a finger posts a delayed edge check whose
 * default listener pages in more tiles at the bottom. setColumn must run before tiles are added,
 * and getView must be called before the edge check can fire.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;

import java.util.ArrayList;
import java.util.List;

public class MapScrollView extends ScrollView {
    private List<GeoInfo> geoInfoList;
    private List<MapTile> mapTileList;
    private DeviceLocationInfo event;
    private LinearLayout columnContainer;
    private List<LinearLayout> columnList;
    /**
     * Items built per addMoreItems call; pageNum counts calls that added tiles, so pageNum *
     * pagesize is the index of the next item, e.g. 2 * 20 = 40.
     */
    private Integer pagesize = 20;
    private Integer pageNum = 0;
    private int tileWidth = 0;
    public int columnCount = 0;
    /**
     * On finger lift, posts message 1 after 200 ms so the edge check sees the settled scroll
     * position; nothing is posted until getView has stored the content view and a listener exists.
     * Returning false leaves normal scrolling intact.
     */
    View.OnTouchListener onTouchListener = new OnTouchListener() {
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
    private LayoutInflater mInflater;
    private int scroll_height;
    private int scrollTop;
    private int oldTop = 0;
    private Handler handler;
    private View view;
    private OnScrollListener onScrollListener;
    public Boolean isFront = false;

    public MapScrollView(Context context) {
        super(context);
        this.mInflater = LayoutInflater.from(context);
        init();
    }

    public MapScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.mInflater = LayoutInflater.from(context);
        init();
    }

    public MapScrollView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        this.mInflater = LayoutInflater.from(context);
        init();
    }

    @Override
    public int computeVerticalScrollRange() {
        return super.computeHorizontalScrollRange();
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    @Override
    public int computeVerticalScrollOffset() {
        return super.computeVerticalScrollOffset();
    }

    /**
     * Width w is split evenly with a 10-pixel right margin per column, e.g. w 720 and 3 columns
     * give tiles of 720 / 3 - 10 = 230; columnCount must be positive. Must run before addMoreItems
     * or removeAllChildren, which use columnList.
     */
    public void setColumn(int columnCount, int w) {
        this.columnCount = columnCount;
        tileWidth = w / columnCount - 10;
        columnList = new ArrayList<>();
        for (int i = 0; i < columnCount; i++) {
            LinearLayout column = new LinearLayout(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(tileWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.weight = 1;
            layoutParams.setMargins(0, 0, 10, 0);
            column.setOrientation(LinearLayout.VERTICAL);
            columnContainer.addView(column);
            columnList.add(column);
            column.setLayoutParams(layoutParams);
        }
    }

    /**
     * Resets paging and recycles every tile before dropping it, so the next addMoreItems starts
     * again at item 0; the columns themselves remain.
     */
    public void removeAllChildren() {
        pageNum = 0;
        geoInfoList.clear();
        for (MapTile pv : mapTileList) {
            pv.recycle();
        }
        mapTileList.clear();
        for (LinearLayout column : columnList) {
            column.removeAllViews();
        }
    }

    /**
     * Wraps the inflated columnContainer as the single scroll child and installs a handler.
     * Message 1 classifies the position as bottom, top or middle, and message 2 reruns dealScroll
     * at the last offset. The default listener pages in more tiles when the bottom is reached.
     */
    private void init() {
        geoInfoList = new ArrayList<>();
        mapTileList = new ArrayList<>();
        View container = mInflater.inflate(R.layout.waterfall_container, null);
        columnContainer = (LinearLayout) container.findViewById(R.id.columnContainer);
        addView(container, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        setOnTouchListener(onTouchListener);
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    case 1:
                        // Bottom wins when the content height is at most the scroll offset plus
                        // the visible height, e.g. 2000 <= 1400 + 600; only otherwise is offset 0
                        // treated as top.
                        if (view.getMeasuredHeight() <= getScrollY() + getHeight()) {
                            if (onScrollListener != null) {
                                onScrollListener.onBottom();
                            }
                        } else if (getScrollY() == 0) {
                            if (onScrollListener != null) {
                                onScrollListener.onTop();
                            }
                        } else {
                            if (onScrollListener != null) {
                                onScrollListener.onScroll();
                            }
                        }
                        break;
                    case 2:
                        dealScroll(scrollTop);
                        break;
                }
            }
        };
        onScrollListener = new OnScrollListener() {
            @Override
            public void onTop() {

            }

            @Override
            public void onScroll() {

            }

            @Override
            public void onBottom() {
                addMoreItems();
            }
        };
    }

    /**
     * Stores the scroll child for the bottom check; the touch listener posts nothing while view is
     * null.
     */
    public void getView() {
        view = getChildAt(0);
        if (view != null) {
        }
    }

    @Override
    public boolean canScrollVertically(int direction) {
        return true;
    }

    public void setOnScrollListener(OnScrollListener onScrollListener) {
        this.onScrollListener = onScrollListener;
    }

    @Override
    public void fling(int velocityY) {
        // Halving the velocity makes each fling travel less far.
        super.fling(velocityY / 2);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        dealScroll(t);
    }

    /**
     * Both the offset and the measured height are floored to multiples of 10, and tiles whose top
     * falls in a window around the viewport are loaded while all others are recycled. Example: t
     * 1234 and height 805 give currTop 1230 and scroll_height 800; since 1030 > 800, beginTop is
     * 1230 - 800 - 200 = 230 and endTop is 2030. Until currTop - 200 exceeds scroll_height, the
     * window starts at 0.
     */
    private void dealScroll(int t) {
        scrollTop = t;
        scroll_height = getMeasuredHeight() / 10 * 10;
        Integer currTop = t / 10 * 10;
        int offset = Math.abs(currTop - oldTop);
        if (offset <= 0 || offset >= 10) {
            Integer beginTop = currTop - 200 > scroll_height ? currTop - scroll_height - 200 : 0;
            Integer endTop = currTop + scroll_height;
            for (MapTile tile : mapTileList) {
                if (tile.getTop() >= beginTop && tile.getTop() < endTop) {
                    tile.load();
                } else {
                    tile.recycle();
                }
            }
        }
    }

    /**
     * Reapplies the load window at the stored offset before triggering each tile; toBack, by
     * contrast, recycles every tile regardless of position.
     */
    public void toFront() {
        dealScroll(scrollTop);
        for (MapTile tile : mapTileList) {
            tile.trigger();
        }
        isFront = true;
    }

    public void toBack() {
        isFront = false;
        for (MapTile tile : mapTileList) {
            tile.recycle();
        }
    }

    /**
     * Copies the given list into a new one; it does not reset pageNum or existing tiles, which
     * removeAllChildren does.
     */
    public void setGeoInfoList(List<GeoInfo> list) {
        this.geoInfoList = new ArrayList<>();
        this.geoInfoList.addAll(list);
    }

    public List<GeoInfo> getGeoInfoList() {
        return geoInfoList;
    }

    /**
     * Chooses by child count, not pixel height, and ties keep the earliest column; returns null
     * when there are no columns.
     */
    public LinearLayout getMinHeightContainer() {
        LinearLayout min = null;
        for (LinearLayout temp : columnList) {
            if(min == null) {
                min = temp;
            } else {
                if(min.getChildCount() > temp.getChildCount()) {
                    min = temp;
                }
            }
        }
        return min;
    }

    public List<MapTile> getSelected() {
        List<MapTile> selecteds = new ArrayList<>();
        for (MapTile tile : mapTileList) {
            if (tile.isSelected()) {
                selecteds.add(tile);
            }
        }
        return selecteds;
    }

    public void clearSelected() {
        for (MapTile tile : mapTileList) {
            if (tile.isSelected()) {
                tile.toggleSelected();
            }
        }
    }

    /**
     * Adds up to pagesize tiles starting at pageNum * pagesize: with 45 items, successive calls
     * add 0-19, then 20-39, then 40-44, and later calls add nothing. Only items with an index
     * below 10 load at once. The rest wait for message 2, posted after 200 ms even when nothing
     * was added, which runs dealScroll.
     */
    public void addMoreItems() {
        int currentCount = pageNum * pagesize;
        if (geoInfoList.size() > currentCount) {
            for (int i = currentCount ; i < (currentCount + pagesize) && i < geoInfoList.size() ; i++) {
                GeoInfo geoInfo = geoInfoList.get(i);
                MapTile mapTile = MapTile.createTile(getContext(), event, geoInfo);
                LinearLayout.LayoutParams paras = new LinearLayout.LayoutParams(tileWidth > 0 ? tileWidth : ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                paras.setMargins(0, 10, 0, 0);
                mapTileList.add(mapTile);
                getMinHeightContainer().addView(mapTile);
                mapTile.setLayoutParams(paras);
                mapTile.setImageSize(tileWidth);
                if (i < 10)
                    mapTile.load();
            }
            pageNum++;
        }
        handler.sendMessageDelayed(handler.obtainMessage(2), 200);
    }

    public int count() {
        return geoInfoList != null ? geoInfoList.size() : 0;
    }

    /**
     * Called from message 1 after a touch lift: onBottom when the end of the content is visible,
     * onTop at offset 0, otherwise onScroll.
     */
    public interface OnScrollListener {
        void onTop();

        void onScroll();

        void onBottom();
    }

}
