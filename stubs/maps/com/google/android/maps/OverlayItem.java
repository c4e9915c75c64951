// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * One marked point of an ItemizedOverlay: its place, a title, a snippet and an optional marker of
 * its own.
 */
public class OverlayItem {
    protected final GeoPoint mPoint;
    protected final String mTitle;
    protected final String mSnippet;
    protected Drawable mMarker;

    public OverlayItem(GeoPoint point, String title, String snippet) {
        this.mPoint = point;
        this.mTitle = title;
        this.mSnippet = snippet;
    }

    public GeoPoint getPoint() {
        return mPoint;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getSnippet() {
        return mSnippet;
    }

    /**
     * The marker is drawn with its own bounds placed relative to the item's point; null means the
     * overlay's default marker.
     */
    public void setMarker(Drawable marker) {
        this.mMarker = marker;
    }

    /**
     * The item's own marker, or null when it uses the overlay's default marker. The state is not
     * used by this stand-in.
     */
    public Drawable getMarker(int stateBitset) {
        return mMarker;
    }
}
