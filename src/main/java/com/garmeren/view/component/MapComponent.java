/*
 * Shows GeoCode locations as pins on a Google MapView inflated together with four buttons, and
 * keeps a popup bubble pinned to whichever pin has focus. Callers pass points through setItem,
 * setItems or setCenter, and the inner LocationOverlay holds its own list of IconOverlayItem that
 * drives what is drawn. A focus change moves the single popup onto the chosen pin, zooms there
 * and, once the animation finishes, calls trigger. trigger reports the entries of the last
 * setItems list whose pixel position lies inside the layout bounds to an ItemFilterListener, and
 * reports centre and radius to an OnLocationChangedListener. Button taps and the item-picker
 * dialog return through onClick and callback.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.GeoCode;
import com.garmeren.view.adaptor.IconLoader;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.listener.ItemFilterListener;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class MapComponent extends LinearLayout implements View.OnClickListener, CallbackHandler {
    /**
     * Zoom level used whenever radius is null, only one pin is fitted, or a pin gains focus.
     */
    private int iniZoom = 17;
    /**
     * initMap reads this during construction, so the map starts interactive; setStatic and
     * setDynamic change it afterwards.
     */
    private boolean isDynamic = true;
    private MapView mapView;
    private Button trafficBtn, satelliteBtn;
    private ImageButton viewerBtn;
    private ImageButton allBtn;
    private MapController mapController;
    private LocationOverlay tagOverlay;
    private Drawable tagDrawer;
    private LayoutInflater mInflater;
    /**
     * Raw list of GeoCode that trigger filters; it is replaced only by setItems and may become
     * null there.
     */
    private List geoList = new ArrayList();
    private ViewGroup disallowView;
    private ItemFilterListener itemFilterListener;
    private OnLocationChangedListener onLocationChangedListener;

    /**
     * Turns off enabling, clicking and the built-in zoom controls together; mapView exists only
     * after init, which every constructor runs.
     */
    public void setStatic() {
        isDynamic = false;
        mapView.setEnabled(isDynamic);
        mapView.setClickable(isDynamic);
        mapView.setBuiltInZoomControls(isDynamic);
    }

    public void setDynamic() {
        isDynamic = true;
        mapView.setEnabled(isDynamic);
        mapView.setClickable(isDynamic);
        mapView.setBuiltInZoomControls(isDynamic);
    }

    /**
     * Receives the map centre in degrees and the radius computed by getLatLogRadius each time
     * trigger runs.
     */
    public interface OnLocationChangedListener {
        public void onLocationChanged(double lat, double log, double radius);
    }

    public MapComponent(Context context) {
        super(context);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MapComponent(Context context, AttributeSet attrs) {
        super(context, attrs);
        mInflater = LayoutInflater.from(context);
        init();
    }

    public MapComponent(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mInflater = LayoutInflater.from(context);
        init();
    }

    /**
     * Must finish before any other member is used, because mapView, the buttons, tagOverlay and
     * the popup are all created here.
     */
    public void init() {
        // Inflated with a null root, so the size comes from the fill-parent params passed to
        // addView below.
        View contentView = mInflater.inflate(R.layout.inner_map, null);
        final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        addView(contentView, layoutParams);
        mapView = (MapView) contentView.findViewById(R.id.mapView);
        trafficBtn = (Button) contentView.findViewById(R.id.trafficBtn);
        trafficBtn.setOnClickListener(this);
        satelliteBtn = (Button) contentView.findViewById(R.id.satelliteBtn);
        satelliteBtn.setOnClickListener(this);
        viewerBtn = (ImageButton) contentView.findViewById(R.id.viewerBtn);
        viewerBtn.setOnClickListener(this);
        allBtn = (ImageButton) contentView.findViewById(R.id.allBtn);
        allBtn.setOnClickListener(this);
        initMap();
        initPop();
    }

    private void initMap() {
        mapController = mapView.getController();
        mapView.setEnabled(isDynamic);
        mapView.setClickable(isDynamic);
        mapView.setBuiltInZoomControls(isDynamic);
        tagDrawer = getResources().getDrawable(R.drawable.map_pin_red);
        // Bounds must be set before the overlay is built, because the LocationOverlay constructor
        // reads them to compute the popup offset.
        tagDrawer.setBounds(0, 0, tagDrawer.getIntrinsicWidth(), tagDrawer.getIntrinsicHeight());
        tagOverlay = new LocationOverlay(tagDrawer);
        mapView.getOverlays().add(tagOverlay);
    }

    private View popView;
    private TextView popTitleView;
    private TextView popContentView;
    private ImageView popIconView;

    /**
     * The null check means repeated calls add the popup to the map only once; it sits hidden with
     * no anchor point until onFocusChanged assigns one.
     */
    public void initPop() {
        if (popView == null) {
            popView = mInflater.inflate(R.layout.map_pop, null);
            mapView.addView(popView, new MapView.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
            popView.setVisibility(View.GONE);
            popTitleView = (TextView) popView.findViewById(R.id.map_title);
            popContentView = (TextView) popView.findViewById(R.id.map_content);
            popIconView = (ImageView) popView.findViewById(R.id.map_icon);
            popIconView.setVisibility(View.VISIBLE);
        }
    }

    public void setItemFilterListener(ItemFilterListener itemFilterListener) {
        this.itemFilterListener = itemFilterListener;
    }

    public void setOnLocationChangedListener(OnLocationChangedListener onLocationChangedListener) {
        this.onLocationChangedListener = onLocationChangedListener;
    }

    /**
     * Clears the overlay first so this becomes the only pin; geoList is left as it was, so trigger
     * still filters the previous setItems list.
     */
    public void setItem(GeoCode code) {
        tagOverlay.clear();
        setItem(code.getLat(), code.getLog(), code.getRadius(), code.getAddress(), code.getTitle(), code.getIconUrl());
    }

    public void setItem(Double lat, Double log, Double radius, String address, String title, String iconURL) {
        // When validateLocation rejects the pair, neither the pin nor the camera changes, though
        // the GeoCode overload has already cleared the overlay.
        if (CommonDao.getInstance().validateLocation(lat, log)) {
            tagOverlay.setOnFocusChangeListener(tagOverlay);
            // The pin always gets index 0, which onFocusChanged later stores as the popup tag.
            tagOverlay.addItem(0, lat, log, title, address, iconURL);
            // populate makes the ItemizedOverlay see the item just added to the list.
            tagOverlay.pop();
            double temp = 111000;// metres per degree of latitude
            // Degrees become integer microdegrees; for example 35.681236 becomes 35681236, with
            // the cast truncating toward zero.
            mapController.animateTo(new GeoPoint((int) (lat * 1E6), (int) (log * 1E6)));
            if (radius != null) {
                // Radius is taken as metres and turned into microdegrees of latitude: 1110 m gives
                // 1110*1e6/111000 = 10000, padded by 1.1 to 11000, with 22000 requested for the
                // longitude span.
                double perLat = (radius * 1e6 / temp);
                int spanDelta = (int) (Math.abs(perLat) * 1.1);
                mapController.zoomToSpan(spanDelta, (spanDelta * 2));
            } else {
                mapController.setZoom(iniZoom);
            }
        }
    }

    /**
     * Same zoom rule as setItem, but adds no pin and jumps to the centre instead of animating.
     */
    public void setCenter(Double lat, Double log, Double radius) {
        if (CommonDao.getInstance().validateLocation(lat, log)) {
            mapController.setCenter(new GeoPoint((int) (lat * 1E6), (int) (log * 1E6)));
            if (radius != null) {
                double temp = 111000;// metres per degree of latitude
                double perLat = (radius * 1e6 / temp);
                int spanDelta = (int) (Math.abs(perLat) * 1.1);
                mapController.zoomToSpan(spanDelta, (spanDelta * 2));
            } else {
                mapController.setZoom(iniZoom);
            }
        }
    }

    public void setItems(List itemList) {
        tagOverlay.clear();
        // Kept by reference, so later changes the caller makes to this list are seen by trigger.
        geoList = itemList;
        if (geoList != null) {
            for (Object obj : geoList) {
                GeoCode code = (GeoCode) obj;
                Double lat = code.getLat();
                Double log = code.getLog();
                if (CommonDao.getInstance().validateLocation(lat, log)) {
                    // The index is the position found by indexOf in the caller's list, not in the
                    // overlay, which holds fewer items when locations are skipped; entries equal
                    // under equals all get the first match's position.
                    tagOverlay.addItem(
                            geoList.indexOf(obj),
                            lat,
                            log,
                            code.getTitle(),
                            code.getAddress(),
                            code.getIconUrl());
                }
            }
        }
        // With no valid items the camera and focus listener are left untouched.
        if (tagOverlay.items.size() > 0) {
            tagOverlay.setOnFocusChangeListener(tagOverlay);
            fitPoints(tagOverlay.items);
            tagOverlay.pop();
        }
    }

    public int count() {
        return tagOverlay.items != null ? tagOverlay.items.size() : 0;
    }

    /**
     * paras[0] must be a non-negative Integer position in the overlay, as built by the viewer
     * button. The first call with null hides the popup, then the second shows it for the chosen
     * item, so choosing the already focused item still refreshes it.
     */
    @Override
    public void callback(Object... paras) {
        if (paras != null && paras.length != 0) {
            Integer index = (Integer) paras[0];
            if (tagOverlay.size() > index) {
                tagOverlay.onFocusChanged(tagOverlay, null);
                IconOverlayItem item = (IconOverlayItem) tagOverlay.getItem(index);
                tagOverlay.onFocusChanged(tagOverlay, item);
            }
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.trafficBtn:
                // The two mode buttons act as a toggle: the button for the mode just chosen is
                // disabled and the other re-enabled.
                trafficBtn.setEnabled(false);
                satelliteBtn.setEnabled(true);
                mapView.setSatellite(false);
                break;
            case R.id.satelliteBtn:
                satelliteBtn.setEnabled(false);
                trafficBtn.setEnabled(true);
                mapView.setSatellite(true);
                break;
            case R.id.viewerBtn:
                // Builds parallel arrays of titles and overlay positions 0 to size-1; passing this
                // as handler sends the chosen position back through callback.
                if (tagOverlay.size() != 0) {
                    String[] names = new String[tagOverlay.size()];
                    Integer[] indexs = new Integer[tagOverlay.size()];
                    for (int i = 0; i < tagOverlay.size(); i++) {
                        names[i] = tagOverlay.getItem(i).getTitle();
                        indexs[i] = i;
                    }
                    OperationAlertDialog.show(getContext(), this, names, indexs);
                }
                break;
            case R.id.allBtn:
                fitPoints(tagOverlay.items);
                break;
            default:
                break;
        }
    }

    public void fitCenter(Double lat, Double log) {
        if (lat < -90 || lat > 90 || log < -180 || log > 180 || (lat == 0 && log == 0)) {
            ;
        } else {
        }
    }

    /**
     * Fits the camera to the bounding box of the items, or to the position stored in CommonDao
     * when there are none.
     */
    private void fitPoints(List<IconOverlayItem> items) {
        if (items != null && items.size() != 0) {
            // Each bound starts at the opposite extreme so the first item replaces it: north
            // latitude grows by max, west longitude shrinks by min, and so on.
            int nwLat = -90000000, nwLng = 180000000, seLat = 90000000, seLng = -180000000;
            for (IconOverlayItem item : items) {
                nwLat = Math.max(nwLat, item.getPoint().getLatitudeE6());
                nwLng = Math.min(nwLng, item.getPoint().getLongitudeE6());

                seLat = Math.min(seLat, item.getPoint().getLatitudeE6());
                seLng = Math.max(seLng, item.getPoint().getLongitudeE6());
            }
            // Example: pins at 35.0,139.0 and 35.01,139.02 give centre 35005000,139010000 and
            // spans 10000*1.1 = 11000 and 20000*1.1 = 22000 microdegrees.
            GeoPoint center = new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);
            int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.1);
            int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);
            mapController.animateTo(center);
            // One pin has zero span, so a fixed zoom is used instead.
            if (items.size() == 1) {
                mapController.setZoom(iniZoom);
            } else {
                // Several pins at the same spot also give zero span; 4000 microdegrees is used in
                // both directions.
                if (spanLatDelta == 0 && spanLngDelta == 0) {
                    spanLatDelta = 4000;
                    spanLngDelta = 4000;
                }
                mapController.zoomToSpan(spanLatDelta, spanLngDelta);
            }
        } else {
            // The stored position is skipped when out of range or when either coordinate is
            // exactly zero.
            if (CommonDao.getInstance().getLat() < -90 || CommonDao.getInstance().getLat() > 90
                    || CommonDao.getInstance().getLog() < -180 || CommonDao.getInstance().getLog() > 180
                    || CommonDao.getInstance().getLat() == 0 || CommonDao.getInstance().getLog() == 0) {
                ;
            } else {
                fitViewer(new GeoPoint((int) (CommonDao.getInstance().getLat() * 1E6), (int) (CommonDao.getInstance().getLog() * 1E6)));
            }
        }
    }

    /**
     * Zoom is set before animating, so the animation runs at the final zoom level.
     */
    private void fitViewer(GeoPoint viewPoint) {
        if (viewPoint != null) {
            mapController.setZoom(iniZoom);
            mapController.animateTo(viewPoint);
        }
    }

    public void reset() {
        fitPoints(tagOverlay.items);
    }

    /**
     * automatically triggered when the MapView has been drag at the end
     */
    public void trigger() {
        // Filtering runs only with a listener set. The bounds come from this component's layout
        // params, so they must hold explicit pixel sizes, such as from setLayoutWH; MATCH_PARENT
        // or WRAP_CONTENT are negative and leave the list empty. Points on the top or left pixel
        // edge, x or y equal to 0, are excluded.
        if (itemFilterListener != null) {
            List items = new ArrayList();
            Projection proj = mapView.getProjection();
            if (geoList != null) {
                for (Object obj : geoList) {
                    GeoCode code = (GeoCode) obj;
                    Double lat = code.getLat();
                    Double log = code.getLog();
                    if (CommonDao.getInstance().validateLocation(lat, log)) {
                        GeoPoint item = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
                        Point inPoint = new Point();
                        // toPixels fills inPoint and returns it, so point and inPoint are the same
                        // object.
                        Point point = proj.toPixels(item, inPoint);
                        if (point.x > 0 && point.y > 0 && point.x < getLayoutParams().width && point.y < getLayoutParams().height) {
                            items.add(code);
                        }
                    }
                }
                itemFilterListener.onFilter(0, items);
            } else {
                // A null geoList is reported as null, not as an empty list.
                itemFilterListener.onFilter(0, null);
            }
        }
        if (onLocationChangedListener != null) {
            // Array order is latitude, longitude, radius, as built by getLatLogRadius.
            Double[] geos = getLatLogRadius();
            onLocationChangedListener.onLocationChanged(geos[0], geos[1], geos[2]);
        }
    }

    /**
     * judge if an item can be seen on screen
     */
    public boolean canSee(double lat, double log) {
        // Unlike trigger, this tests against the MapView's own layout params; the same need for
        // explicit pixel sizes applies.
        Projection proj = mapView.getProjection();
        boolean result = false;
        if (CommonDao.getInstance().validateLocation(lat, log)) {
            GeoPoint item = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            Point inPoint = new Point();
            Point point = proj.toPixels(item, inPoint);
            if (point.x > 0 && point.y > 0 && point.x < mapView.getLayoutParams().width && point.y < mapView.getLayoutParams().height) {
                result = true;
            }
        }
        return result;
    }

    /**
     * The items list feeds createItem and size, so populate must run after it changes; pop and
     * draw both do so. The overlay is its own focus listener and drives the outer popup,
     * controller and trigger.
     */
    class LocationOverlay extends ItemizedOverlay implements ItemizedOverlay.OnFocusChangeListener, OnClickListener {
        List<IconOverlayItem> items = new ArrayList<IconOverlayItem>();
        /**
         * Popup offset from the anchor point; the constructor replaces these defaults.
         */
        private int layout_x = 0, layout_y = -50;
        private GeoPoint point = null;
        Drawable drawer;

        public LocationOverlay(Drawable drawer) {
            super(drawer);
            this.drawer = drawer;
            // A pin whose bounds are 0,0,40,60 gives x = 20 and y = -60.
            layout_x = drawer.getBounds().centerX();
            layout_y = -drawer.getBounds().height();
        }

        public void pop() {
            populate();
        }

        /**
         * Does not repopulate; the next pop or draw brings the overlay in line.
         */
        public void clear() {
            items.clear();
        }

        /**
         * Each map needs Double values under lat and log and non-null values under by and ago,
         * since toString is called on them.
         */
        public void addList(List<Map<String, Object>> infoList) {
            if (infoList != null) {
                for (Map<String, Object> info : infoList) {
                    addItem((Double) info.get("lat"),
                            (Double) info.get("log"),
                            info.get("by").toString(),
                            info.get("ago").toString());
                }
            }
        }

        /**
         * A null or empty description is shown as N/A; the GeoPoint overloads below pass the
         * description through unchanged.
         */
        public void addItem(Double lat, Double log, String title, String description) {
            GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            items.add(new IconOverlayItem(
                    point,
                    title,
                    (description == null || description.length() <= 0 ? "N/A" : description)));
        }

        public void addItem(Integer index, Double lat, Double log, String title, String description, String iconUrl) {
            GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            items.add(new IconOverlayItem(
                    index,
                    point,
                    title,
                    (description == null || description.length() <= 0 ? "N/A" : description),
                    iconUrl));
        }

        public void addItem(GeoPoint point, String title, String description) {
            items.add(new IconOverlayItem(point, title, description));
        }

        public void addItem(Integer index, GeoPoint point, String title, String description, String iconUrl) {
            items.add(new IconOverlayItem(index, point, title, description, iconUrl));
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);
            // Re-bounds the pin so its bottom centre sits on the point, and repopulates on every
            // draw so items added or cleared since the last draw are shown.
            boundCenterBottom(drawer);
            populate();
        }

        @Override
        protected OverlayItem createItem(int i) {
            return items.get(i);
        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        protected boolean onTap(int index) {
            // The super call handles focus, which reaches onFocusChanged through the listener set
            // by setItem or setItems; returning true marks the tap as consumed.
            super.onTap(index);
            return true;
        }

        @Override
        public void onClick(View view) {
        }

        /**
         * Stops the outer view from stealing the gesture, and treats a finger lift as the end of a
         * drag; returning false lets the map still pan and zoom.
         */
        public boolean onTouchEvent(MotionEvent event, MapView map) {
            if (disallowView != null) {
                disallowView.requestDisallowInterceptTouchEvent(true);
            }
            if (MotionEvent.ACTION_UP == event.getAction()) {
                trigger();
            }
            return false;
        }

        @Override
        public void onFocusChanged(ItemizedOverlay itemizedOverlay, OverlayItem newFocus) {
            // Does nothing while the overlay is empty, so a cleared overlay keeps the popup in its
            // last state.
            if (itemizedOverlay.size() > 0) {
                if (newFocus != null) {
                    IconOverlayItem iconFocus = (IconOverlayItem) newFocus;
                    // The popup's MapView params are reused and re-anchored to the focused point
                    // with the offset from the constructor.
                    MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();
                    params.x = layout_x;
                    params.y = layout_y;
                    point = iconFocus.getPoint();
                    params.point = point;
                    mapController.setZoom(iniZoom);
                    // The Runnable runs when the animation ends, so listeners are told about the
                    // map as it is after moving.
                    mapController.animateTo(point, new Runnable() {
                        @Override
                        public void run() {
                            trigger();
                        }
                    });
                    popTitleView.setText(iconFocus.getTitle());
                    popContentView.setText(iconFocus.getSnippet());
                    mapView.updateViewLayout(popView, params);
                    popView.setVisibility(View.VISIBLE);
                    //display icon image
                    popIconView.setImageResource(R.drawable.blank_picture);
                    if (iconFocus.getIconUrl() != null && iconFocus.getIconUrl().length() > 0) {
                        IconLoader iconLoader = new IconLoader(popIconView, iconFocus.getIconUrl());
                        iconLoader.execute();
                        popIconView.setVisibility(View.VISIBLE);
                    } else {
                        popIconView.setVisibility(View.GONE);
                    }
                    // The tag holds the item's index: the geoList position for setItems items and
                    // 0 for setItem.
                    popView.setTag(iconFocus.getIndex());
                } else {
                    // Null focus, which callback sends first, hides the popup.
                    popView.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * @param disallowView
     * the outer view that is told not to intercept touch events while the map is touched,
     * needed when the MapView sits inside a ScrollView
     */
    public void setDisallowView(ViewGroup disallowView) {
        this.disallowView = disallowView;
    }

    /**
     * These are the sizes trigger and canSee test against; the component must already have layout
     * params, set when it is added to a parent.
     */
    public void setLayoutWH(int w, int h) {
        this.getLayoutParams().width = w;
        this.getLayoutParams().height = h;
        mapView.getLayoutParams().width = w;
        mapView.getLayoutParams().height = h;
    }

    /**
     * get latitude, longitude, radius
     * @return latitude, longitude, radius
     */
    public Double[] getLatLogRadius() {
        GeoPoint point = mapView.getMapCenter();
        String lat = point.getLatitudeE6() + "";
        Double pointLat = null, pointLog = null, currCenterLat = null, currCenterLog = null, radius = null;
        // Microdegrees become degrees through a string: 35681236 becomes "35681236", then
        // 35.681236.
        currCenterLat = new Double(lat) / 1000000;
        String log = point.getLongitudeE6() + "";
        currCenterLog = new Double(log) / 1000000;
        Projection projection = mapView.getProjection();
        // Takes the point at the left edge, half way down the map. The radius is its distance from
        // the map center as computed by CommonDao.distanceBetween.
        point = projection.fromPixels(0, mapView.getHeight() / 2);
        lat = point.getLatitudeE6() + "";
        pointLat = new Double(lat) / 1000000;
        log = point.getLongitudeE6() + "";
        pointLog = new Double(log) / 1000000;

        radius = CommonDao.getInstance().distanceBetween(pointLat, pointLog, currCenterLat, currCenterLog);
        return new Double[]{currCenterLat, currCenterLog, radius};
    }
}
