// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.List;

/**
 * An overlay of marked points. The subclass supplies its items through size() and createItem(i);
 * populate() reads them, and must run again after they change. One item at a time has the focus.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {

    public interface OnFocusChangeListener {
        void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus);
    }

    private final Drawable defaultMarker;
    private final List<Item> items = new ArrayList<Item>();
    private Item focus;
    private OnFocusChangeListener onFocusChangeListener;

    public ItemizedOverlay(Drawable defaultMarker) {
        this.defaultMarker = defaultMarker;
    }

    protected abstract Item createItem(int i);

    public abstract int size();

    /**
     * Reads the items again: createItem(i) for every i below size(). The focus is left as it is.
     */
    protected final void populate() {
        items.clear();
        int count = size();
        for (int i = 0; i < count; i++) {
            items.add(createItem(i));
        }
    }

    /**
     * The item at the position, as read by the last populate().
     */
    public final Item getItem(int position) {
        return items.get(position);
    }

    /**
     * The point of the first item, or null when there is none.
     */
    public GeoPoint getCenter() {
        return items.isEmpty() ? null : items.get(0).getPoint();
    }

    /**
     * Gives the focus to the item (null clears it) and tells the listener when the focus changed.
     */
    public void setFocus(Item item) {
        if (item == focus) {
            return;
        }
        focus = item;
        if (onFocusChangeListener != null) {
            onFocusChangeListener.onFocusChanged(this, item);
        }
    }

    public void setOnFocusChangeListener(OnFocusChangeListener listener) {
        this.onFocusChangeListener = listener;
    }

    /**
     * Called when the item at the index was tapped: it gets the focus.
     */
    protected boolean onTap(int index) {
        setFocus(items.get(index));
        return true;
    }

    /**
     * Finds the topmost item whose marker covers the tapped pixel and passes its index to
     * onTap(int).
     */
    @Override
    public boolean onTap(GeoPoint p, MapView mapView) {
        Projection projection = mapView.getProjection();
        Point tap = projection.toPixels(p, null);
        Point at = new Point();
        for (int i = items.size() - 1; i >= 0; i--) {
            Item item = items.get(i);
            projection.toPixels(item.getPoint(), at);
            Drawable marker = markerOf(item);
            if (marker != null && marker.getBounds().contains(tap.x - at.x, tap.y - at.y)) {
                return onTap(i);
            }
        }
        return false;
    }

    /**
     * Draws each item's marker (or the default marker) with its bounds placed at the item's
     * projected point. Nothing is drawn in the shadow pass.
     */
    @Override
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Projection projection = mapView.getProjection();
        Point at = new Point();
        for (Item item : items) {
            Drawable marker = markerOf(item);
            if (marker == null) {
                continue;
            }
            projection.toPixels(item.getPoint(), at);
            canvas.save();
            canvas.translate(at.x, at.y);
            marker.draw(canvas);
            canvas.restore();
        }
    }

    /**
     * Sets the marker's bounds so that the middle of its bottom edge lies on the item's point.
     */
    protected static Drawable boundCenterBottom(Drawable marker) {
        int width = marker.getIntrinsicWidth();
        int height = marker.getIntrinsicHeight();
        marker.setBounds(new Rect(-width / 2, -height, width - width / 2, 0));
        return marker;
    }

    private Drawable markerOf(Item item) {
        Drawable marker = item.getMarker(0);
        return marker != null ? marker : defaultMarker;
    }
}
