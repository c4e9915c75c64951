// Stand-in for the device's Google Maps v1 library (com.google.android.maps), written for running
// the app under Robolectric. No registry serves the real maps.jar.
package com.google.android.maps;

import android.app.Activity;

/**
 * Base class of the activities that show a MapView.
 */
public abstract class MapActivity extends Activity {

    /**
     * Tells whether the activity shows route information (the map service's terms ask for it).
     */
    protected abstract boolean isRouteDisplayed();
}
