/*
 * A band one third of the screen width tall that shows up to maxCount items as a mosaic of
 * ThemeTiles, or a single banner photo when there are no items. init picks a container layout by
 * item count, sizes each tile from its tag and fills it. When there are more items than slots, a
 * timer posts to a handler every ten seconds, and the handler swaps one visible item with a queued
 * item of the same type. toFront and toBack restart or stop the timer and load or release photos.
 * Taps open an activity chosen by the tapped item's type.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Item;
import com.garmeren.utils.Constants;
import com.garmeren.view.ChatListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.MapListActivity;
import com.garmeren.view.PhotoListActivity;
import com.garmeren.view.task.GoEvenTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List of {@link ThemeTile}
 *
 */
public class ThemeTileGroup extends LinearLayout implements View.OnClickListener {
    /**
     * The handler is created only when items are waiting in the queue. Both callers of startTimer
     * check that waitItems is non-empty first, so the timer task never runs without it.
     */
    private Handler handler;
    /**
     * maxCount is 3 on screens narrower than 3.5 inches and 6 otherwise. It caps the number of
     * visible tiles and is the range of getRandomIndex.
     */
    private Integer maxCount;
    private Timer timer;
    /**
     * items[i] is always the item shown by tileViews.get(i). onClick and the handler both rely on
     * this shared index.
     */
    private Item[] items;
    /**
     * This queue holds items waiting to be shown. The handler takes items from the front and adds
     * the swapped-out item at the back, so its size stays constant.
     */
    private List<Item> waitItems = new ArrayList<>();
    private List<ThemeTile> tileViews = new ArrayList<>();

    public ThemeTileGroup(Context context) {
        super(context);
    }

    public ThemeTileGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ThemeTileGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * This only sizes the band: on a 1080 px wide device it is 1080 × 360.
     */
    public void init(final DeviceLocationInfo event) {
        getLayoutParams().width = CommonDao.getInstance().getDevice_width();
        getLayoutParams().height = CommonDao.getInstance().getDevice_width() / 3;
    }

    public void init(final DeviceLocationInfo event, List<Item> allItems) {
        // Set default layout parameters
        getLayoutParams().width = CommonDao.getInstance().getDevice_width();
        getLayoutParams().height = CommonDao.getInstance().getDevice_width() / 3;
        maxCount = CommonDao.getInstance().getDeviceWidthInch() < 3.5 ? 3 : 6;

        if (allItems != null && allItems.size() > 0) {
            // Show items on device
            if (allItems.size() > maxCount) {
                // With 8 items and maxCount 6, items 0–5 are shown and items 6–7 are queued.
                // waitItems is a subList view backed by allItems, so the handler's removals and
                // additions also change the caller's list.
                items = allItems.subList(0, maxCount).toArray(new Item[maxCount]);
                waitItems = allItems.subList(maxCount, allItems.size());
            }
            else {
                items = allItems.toArray(new Item[allItems.size()]);
            }

            LayoutInflater mInflater = LayoutInflater.from(getContext());
            RelativeLayout tileContainer = null;

            // items.length is between 1 and maxCount, which is at most 6, so one branch always
            // matches. With one item, only the first child of the 1–2 layout is bound.
            if (items.length == 1 || items.length == 2)
                tileContainer = (RelativeLayout) mInflater.inflate(R.layout.theme_images_1_2, null);
            else if (items.length == 3)
                tileContainer = (RelativeLayout) mInflater.inflate(R.layout.theme_images_3, null);
            else if (items.length == 4 || items.length == 5)
                tileContainer = (RelativeLayout) mInflater.inflate(R.layout.theme_images_4_5, null);
            else if (items.length == 6)
                tileContainer = (RelativeLayout) mInflater.inflate(R.layout.theme_images_6, null);

            addView(tileContainer);
            tileContainer.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

            for (int i = 0; i < items.length; i++) {
                final Item item = items[i];
                // The container's i-th child must be a ThemeTile that has a tag, because the code
                // casts it and reads getTag().toString().
                final ThemeTile msgTile = (ThemeTile) tileContainer.getChildAt(i);
                tileViews.add(msgTile);

                msgTile.setOnClickListener(this);

                // Layout parameters
                String tag = msgTile.getTag().toString();
                // On a 1080 px wide screen, a tile tagged "4" becomes 720 × 360, one tagged "3"
                // becomes 360 × 360, and one tagged "2" becomes 180 × 180. Tiles with any other
                // tag keep the sizes from their layout.
                if ("4".equals(tag)) {
                    msgTile.setLayoutWidth(CommonDao.getInstance().getDevice_width() / 3 * 2);
                    msgTile.setLayoutHeight(CommonDao.getInstance().getDevice_width() / 3);
                }
                else if ("3".equals(tag)) {
                    msgTile.setLayoutWidth(CommonDao.getInstance().getDevice_width() / 3);
                    msgTile.setLayoutHeight(CommonDao.getInstance().getDevice_width() / 3);
                }
                else if ("2".equals(tag)) {
                    msgTile.setLayoutWidth(CommonDao.getInstance().getDevice_width() / 6);
                    msgTile.setLayoutHeight(CommonDao.getInstance().getDevice_width() / 6);
                }

                // Show content
                if (item.type == 1) {
                    msgTile.config(null, item.url);
                }
                else if (item.type == 0) {
                    msgTile.config(item.url, null);
                    msgTile.load();
                }
                else if (item.url.contains("http")) {
                    msgTile.config(item.url, null);
                    msgTile.load();
                }
                else {
                    msgTile.config(null, item.url);
                }
            }

            // Animate
            if (waitItems != null && waitItems.size() > 0) {
                handler = new Handler() {
                    @Override
                    public void handleMessage(Message msg) {
                        // replaceIndex is within the items array, because the handler exists only
                        // when allItems had more than maxCount entries, which makes items.length
                        // equal maxCount.
                        int replaceIndex = getRandomIndex();
                        if (waitItems.size() != 0) {
                            Item temp2 = waitItems.remove(0);
                            Item temp1 = items[replaceIndex];

                            // If no visible item has the queued item's type, it goes back to the
                            // end of the queue and nothing changes this tick.
                            int tries = 0;
                            // The search moves forward and wraps to 0. With 6 slots and a start of
                            // 4, it checks slots 4, 5, 0, 1, 2 and 3 in that order, so every slot
                            // is tried once before the item is requeued.
                            while (temp1.type != temp2.type) {
                                if (++tries == items.length) {
                                    waitItems.add(temp2);
                                    return;
                                }
                                replaceIndex++;

                                if (replaceIndex == items.length)
                                    replaceIndex = 0;

                                temp1 = items[replaceIndex];
                            }

                            // The displaced item joins the end of the queue, so the rotation keeps
                            // cycling through all items for as long as the timer runs.
                            waitItems.add(temp1);
                            items[replaceIndex] = temp2;

                            ThemeTile view = tileViews.get(replaceIndex);
                            view.photo.enforceReset();
                            if (temp2.type == 1) {
                                view.config(null, temp2.url);
                            }
                            else if (temp2.type == 0) {
                                view.config(temp2.url, null);
                                view.load();
                            }
                            else if (temp2.url.contains("http")) {
                                view.config(temp2.url, null);
                                view.load();
                            }
                            else {
                                view.config(null, temp2.url);
                            }
                        }
                    }
                };

                startTimer();
            }

            setVisibility(VISIBLE);
        }
        else if (event != null) {

            // The banner is a standalone PhotoView inside the band. A ThemeTile that is never
            // added to the layout holds it as its photo, so toFront and toBack still load and
            // recycle the banner through tileViews. items stays null on this path, and no click
            // listener is set.
            ThemeTile tile = new ThemeTile(getContext());
            final PhotoView themeView = new PhotoView(getContext());
            addView(themeView);
            themeView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
            themeView.getLayoutParams().height = CommonDao.getInstance().getDevice_width() / 3;
            // The current time modulo 5 picks one of the first five entries of Constants.COLORS.
            // For example, a time ending in 7 gives index 2.
            themeView.setBackgroundResource(Constants.COLORS[new Long(System.currentTimeMillis() % 5).intValue()]);
            themeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.photo = themeView;
            tileViews.add(tile);

            if (event.getThemeImageUrl() != null) {
                String photoUrl;
                if (event.getThemeImageUrl().contains(",")) {
                    photoUrl = event.getThemeImageUrl().substring(0, event.getThemeImageUrl().indexOf(","));
                }
                else {
                    photoUrl = event.getThemeImageUrl();
                }
                themeView.setPhotoUrl(photoUrl);
                themeView.setTransparentFlag(true);
                themeView.load();
            }

            setVisibility(VISIBLE);
        }
        else {
            // With neither items nor an event, the built-in theme drawable is shown and no URL is
            // set.
            ThemeTile tile = new ThemeTile(getContext());
            final PhotoView themeView = new PhotoView(getContext());
            addView(themeView);
            themeView.getLayoutParams().width = CommonDao.getInstance().getDevice_width();
            themeView.getLayoutParams().height = CommonDao.getInstance().getDevice_width() / 3;
            themeView.setBackgroundResource(Constants.COLORS[new Long(System.currentTimeMillis() % 5).intValue()]);
            themeView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            tile.photo = themeView;
            tileViews.add(tile);
            themeView.setImageResource(R.drawable.theme);

            setVisibility(VISIBLE);
        }
    }

    /**
     * startTimer does nothing while a timer already exists, so repeated calls never stack
     * schedules.
     */
    public void toFront() {
        for (ThemeTile p : tileViews)
            p.load();

        if (waitItems != null && waitItems.size() > 0)
            startTimer();
    }

    /**
     * The timer is stopped before the photos are released, so no swap can rebind a tile after it
     * has been recycled.
     */
    public void toBack() {
        stopTimer();
        for (ThemeTile p : tileViews)
            p.recycle();
    }

    /**
     * After this, tileViews is empty, so toFront and toBack do nothing. When waitItems is a
     * subList view, clear also removes those entries from the caller's list.
     */
    public void recycle() {
        toBack();
        waitItems.clear();
        tileViews.clear();
        removeAllViews();
    }

    @Override
    public void onClick(View view) {
        if (view instanceof ThemeTile) {
            final ThemeTile v = (ThemeTile) view;
            // The tapped tile's position in tileViews is its index in items. A tile that is not in
            // the list gives -1 here.
            final Item item = items[tileViews.indexOf(v)];

            // An item with no itemId always opens its event summary. Otherwise type 0 opens
            // photos, 1 opens chat, 2 opens the map, 3 runs GoEvenTask only when eventId is
            // positive, 4 opens the event, and any other type does nothing.
            if (item.itemId == null)
                goEvent(item.eventId);
            else {
                switch (item.type) {
                    case 0:
                        goPhoto(item);
                        break;
                    case 1:
                        goChat(item);
                        break;
                    case 2:
                        goMap(item);
                        break;
                    case 3:
                        if (item.eventId != null && item.eventId > 0)
                            GoEvenTask.go(getContext(), item.eventId, item.title);
                        break;
                    case 4:
                        goEvent(item.eventId);
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * id must be non-null, because putInt unboxes it.
     */
    public void goEvent(Integer id) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), EventSummaryActivity.class);
        paras.putInt("id", id);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goPhoto(Item item) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), PhotoListActivity.class);
        paras.putInt("id", item.eventId);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goMap(Item item) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), MapListActivity.class);
        paras.putInt("id", item.eventId);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    private void goChat(Item item) {
        Bundle paras = new Bundle();
        Intent intent = new Intent(getContext(), ChatListActivity.class);
        paras.putInt("id", item.eventId);
        paras.putByte("type", Chat.TYPE_CHAT);
        intent.putExtras(paras);
        getContext().startActivity(intent);
    }

    /**
     * The task runs on the timer's own thread, first after 10 s and then every 10 s. It only posts
     * a message, so the swap runs on the thread whose looper the handler was created with.
     */
    public void startTimer() {
        try
        {
            if (timer == null) {
                timer = new Timer();
                timer.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        handler.sendEmptyMessage(0);
                    }
                }, 10000, 10000);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A cancelled Timer cannot schedule again, so the field is cleared to let startTimer create a
     * new one.
     */
    public void stopTimer() {
        try
        {
            if (timer != null) {
                timer.cancel();
                timer = null;
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Math.random() * 100 gives 0–99, which is then reduced modulo maxCount. For example, 0.4271
     * gives 42, and 42 % 6 = 0.
     */
    public int getRandomIndex() {
        return new Double(Math.random() * 100).intValue() % maxCount;
    }
}
