// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * Something drawn over the map. The MapView draws its overlays in order and offers them touches,
 * the last one first.
 */
public abstract class Overlay {

    /**
     * Draws the overlay; the map calls it twice per frame, first with shadow true.
     */
    public void draw(Canvas canvas, MapView mapView, boolean shadow) {
    }

    /**
     * Gets every touch on the map before the map pans; returning true consumes it.
     */
    public boolean onTouchEvent(MotionEvent e, MapView mapView) {
        return false;
    }

    /**
     * Gets a tap on the map at point p; returning true stops the other overlays from getting it.
     */
    public boolean onTap(GeoPoint p, MapView mapView) {
        return false;
    }
}
