/*
 * Shows one location, passed in as latitude, longitude, title and address extras, as a red pin on
 * a map centred on it at zoom 10. LocationOverlay holds the pins and is its own focus listener.
 * When a pin gains focus, the callback moves a single shared popup view onto that pin and fills it
 * with the pin's title and snippet. init must run first because the overlay is built from the
 * coordinates it reads, and initPopView needs the map view that initMap looks up.
 */
package com.garmeren.view;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SimpleMapActivity extends MapActivity implements View.OnClickListener {

    private MapView mapView;
    private MapController mapController;

    private LocationOverlay tagOverlay;

    private Drawable tagDrawer;

    private TextView popTitleView;
    private TextView popContentView;
    private TextView titleView;

    private View popView;

    private LinearLayout bottomBar;

    private com.garmeren.view.component.BackButton backBtn;
    private ImageButton pinBtn;
    private String title;
    private String address;
    private Double lat;
    private Double log;

    private GeoPoint viewPoint;

    /**
     * Zoom level used for the initial view, for a single point in fitPoints, and in fitViewer.
     */
    private int iniZoom = 10;

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.event_map);
        init();
        initMap();
        initPopView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    public void init() {

        bottomBar = (LinearLayout) findViewById(R.id.confirmView);
        // The confirmation bar and pin button come from the event_map layout and are hidden on
        // this screen.
        bottomBar.setVisibility(View.GONE);

        titleView = (TextView) findViewById(R.id.title);

        backBtn = (com.garmeren.view.component.BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);

        pinBtn = (ImageButton) findViewById(R.id.pinBtn);
        pinBtn.setVisibility(View.INVISIBLE);

        Intent intent = getIntent();

        Bundle paras = intent.getExtras();

        titleView.setText(paras.getString("title"));
        title = paras.getString("title");
        address = paras.getString("address");
        // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates put the pin at
        // latitude 0, longitude 0.
        lat = paras.getDouble("lat");
        log = paras.getDouble("log");

    }

    private void initMap() {
        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);

        tagDrawer = getResources().getDrawable(R.drawable.map_pin_red);
        // Explicit bounds let the LocationOverlay constructor compute the popup offset from the
        // marker's width and height.
        tagDrawer.setBounds(0, 0, tagDrawer.getIntrinsicWidth(), tagDrawer.getIntrinsicHeight());
        tagOverlay = new LocationOverlay(tagDrawer);
        tagOverlay.setOnFocusChangeListener(tagOverlay);
        tagOverlay.addItem(lat, log, title, address);
        // populate must run after the items are added and before the overlay is drawn, since it
        // calls size and createItem to build the overlay's item list.
        tagOverlay.pop();

        mapView.getOverlays().add(tagOverlay);

        mapController.setZoom(iniZoom);
        // getCenter uses the populated items, so this must follow pop; with one pin the map
        // centres on it.
        mapController.setCenter(tagOverlay.getCenter());
    }

    private void initPopView() {
        // The popup is created once and shared by every pin; it starts hidden, and onFocusChanged
        // positions and shows it.
        if (popView == null) {
            popView = getLayoutInflater().inflate(R.layout.map_pop, null);
            mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
            popView.setVisibility(View.GONE);
            popTitleView = (TextView) popView.findViewById(R.id.map_title);
            popContentView = (TextView) popView.findViewById(R.id.map_content);
        }
    }

    protected boolean isRouteDisplayed() {
        return false;
    }

    class LocationOverlay extends ItemizedOverlay implements ItemizedOverlay.OnFocusChangeListener, View.OnClickListener {
        List<OverlayItem> items = new ArrayList<OverlayItem>();
        private int layout_x = 0;
        private int layout_y = -50;
        private GeoPoint point = null;
        Drawable drawer;

        public LocationOverlay(Drawable drawer) {
            super(drawer);
            this.drawer = drawer;
            // Offsets place the popup relative to the focused point: for marker bounds 0,0,40,60
            // the popup goes 20 pixels right and 60 pixels up.
            layout_x = drawer.getBounds().centerX();
            layout_y = (0 - drawer.getBounds().height());
        }

        public void pop() {
            this.populate();
        }

        public void clear() {
            this.items.clear();
        }

        public void addList(List<Map<String, Object>> infoList) {
            if (infoList != null) {
                for (Map<String, Object> info : infoList) {
                    // Each map must carry lat and log as Double, plus by and ago, which become the
                    // pin's title and snippet.
                    addItem((Double) info.get("lat"), (Double) info.get("log"), info.get("by").toString(), info.get("ago").toString());
                }
            }
        }

        public void addItem(Double lat, Double log, String title, String description) {
            // Degrees become integer microdegrees, truncated toward zero: 12.5 becomes 12500000.
            GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            items.add(new OverlayItem(point, title, description));
        }

        public void addItem(GeoPoint point, String title, String description) {
            items.add(new OverlayItem(point, title, description));
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            // Runs after the pins are drawn, so the bottom-centre bounds it sets on the shared
            // marker take effect from the next draw, centring the marker's bottom edge on its
            // point.
            boundCenterBottom(drawer);
        }

        @Override
        protected OverlayItem createItem(int i) {
            return items.get(i);
        }

        @Override
        public void onClick(View view) {

        }


        @Override
        public int size() {
            return items.size();
        }

        @Override
        protected boolean onTap(int index) {
            super.onTap(index);
            // Returning true marks the tap on a pin as handled.
            return true;
        }

        @Override
        public void onFocusChanged(ItemizedOverlay itemizedOverlay, OverlayItem newFocus) {
            // A null focus means no pin is selected, so the popup is hidden; otherwise it is
            // anchored at the pin with the stored offsets and the map animates there.
            if (newFocus != null) {
                MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();
                params.x = layout_x;
                params.y = layout_y;
                point = newFocus.getPoint();
                params.point = point;
                mapController.animateTo(point);
                popTitleView.setText(newFocus.getTitle());
                popContentView.setText(newFocus.getSnippet());
                mapView.updateViewLayout(popView, params);
                popView.setVisibility(View.VISIBLE);
            } else {
                popView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backBtn:
                finish();
                break;
            default:
                break;
        }
    }

    private void fitViewer() {
        if (viewPoint != null) {
            mapController.setZoom(iniZoom);
            mapController.animateTo(viewPoint);
        }
    }

    private void fitPoints(List<OverlayItem> items) {
        if (items != null && items.size() != 0) {
            // The box starts inverted, with north at the southern limit and west at the eastern
            // limit, so the first item sets every bound.
            int nwLat = -90 * 1000000;
            int nwLng = 180 * 1000000;
            int seLat = 90 * 1000000;
            int seLng = -180 * 1000000;
            for (OverlayItem item : items) {
                nwLat = Math.max(nwLat, item.getPoint().getLatitudeE6());
                nwLng = Math.min(nwLng, item.getPoint().getLongitudeE6());
                seLat = Math.min(seLat, item.getPoint().getLatitudeE6());
                seLng = Math.max(seLng, item.getPoint().getLongitudeE6());
            }

            // The sums stay within int range, since latitudes are at most 90,000,000 and
            // longitudes 180,000,000 in magnitude. For example, latitudes 10,000,000 and
            // 20,000,000 give a centre of 15,000,000 and a padded span of 11,000,000.
            GeoPoint center = new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);
            int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.1);
            int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);

            mapController.animateTo(center);
            // A single item has zero span, so a fixed zoom is used instead of zoomToSpan.
            if (items.size() == 1) {
                mapController.setZoom(iniZoom);
            } else {
                mapController.zoomToSpan(spanLatDelta, spanLngDelta);
            }
        } else {
            // With no items it falls back to viewPoint, and does nothing when that is unset.
            fitViewer();
        }
    }

}
