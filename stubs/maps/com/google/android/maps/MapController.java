// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

/**
 * Moves and zooms one MapView. Moves are not animated: the map jumps at once.
 */
public class MapController {
    private final MapView mapView;

    MapController(MapView mapView) {
        this.mapView = mapView;
    }

    public void animateTo(GeoPoint point) {
        mapView.moveTo(point);
    }

    /**
     * Moves the map, then runs the runnable on the main thread once the map is at the point.
     */
    public void animateTo(GeoPoint point, Runnable runnable) {
        mapView.moveTo(point);
        mapView.post(runnable);
    }

    public void setCenter(GeoPoint point) {
        mapView.moveTo(point);
    }

    /**
     * Sets the zoom level (kept within 1 to 21) and returns the level set.
     */
    public int setZoom(int zoomLevel) {
        return mapView.zoomTo(zoomLevel);
    }

    /**
     * Zooms in as far as possible while the view still shows both spans (microdegrees) around the
     * centre.
     */
    public void zoomToSpan(int latSpanE6, int lonSpanE6) {
        mapView.zoomToSpan(latSpanE6, lonSpanE6);
    }
}
