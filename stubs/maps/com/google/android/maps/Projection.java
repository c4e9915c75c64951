// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.graphics.Point;

/**
 * Converts between pixels of a MapView and points on the map, for the map's current centre and
 * zoom.
 */
public interface Projection {

    /**
     * The map point under the pixel (x, y) of the view.
     */
    GeoPoint fromPixels(int x, int y);

    /**
     * The pixel of the view where the point lies; fills and returns out, or a new Point when out is
     * null.
     */
    Point toPixels(GeoPoint in, Point out);
}
