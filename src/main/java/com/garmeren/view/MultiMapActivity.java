/*
 * Shows a map with one pin overlay and a popup that follows whichever pin has focus. onCreate must
 * run init, initMap and initPopView in that order: init reads the required "title" extra, initMap
 * builds the overlay and fits the camera to its pins, and initPopView adds the popup that
 * onFocusChanged later moves. Buttons switch between map and satellite mode, refit the camera to
 * all pins, list pin titles in a chooser whose choice returns through callback, or open a dialog
 * of cached events. Choosing an event starts AddMapActivity with the event id and the map center
 * captured when the dialog opened.
 */
package com.garmeren.view;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.adaptor.EventComparator;
import com.garmeren.view.adaptor.IconLoader;
import com.garmeren.view.component.IconOverlayItem;
import com.garmeren.view.component.OperationAlertDialog;
import com.garmeren.view.handler.CallbackHandler;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class MultiMapActivity extends MapActivity implements View.OnClickListener, CallbackHandler {
    private Button checkInBtn;
    private ImageButton allBtn;
    private com.garmeren.view.component.BackButton backBtn;
    private ImageButton pinBtn;

    private Button satelliteBtn;
    private Button trafficBtn;
    private GeoPoint viewPoint;

    private MapController mapController;
    private LinearLayout bottomBar;
    private TextView titleView;

    /**
     * Zoom level used whenever the view centers on a single pin or on a focused item.
     */
    private int iniZoom = 17;
    private LocationOverlay tagOverlay;
    private Drawable tagDrawer;
    private MapView mapView;
    private View popView;
    private TextView popTitleView;
    private TextView popContentView;
    private ImageView popIconView;
    private ImageButton viewerBtn;

    private List<String> nameList;
    private List<Integer> idList;
    /**
     * Map center in degrees, captured when the pin dialog opens and read later by that dialog's
     * item listener.
     */
    Double currCenterLat = 0.0;
    Double currCenterLog = 0.0;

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
        titleView = (TextView) findViewById(R.id.title);
        checkInBtn = (Button) findViewById(R.id.checkInBtn);
        // The check-in button is hidden on this screen.
        checkInBtn.setVisibility(View.GONE);
        trafficBtn = (Button) findViewById(R.id.trafficBtn);
        trafficBtn.setOnClickListener(this);
        satelliteBtn = (Button) findViewById(R.id.satelliteBtn);
        satelliteBtn.setOnClickListener(this);
        backBtn = (com.garmeren.view.component.BackButton) findViewById(R.id.backBtn);
        backBtn.setOnClickListener(this);
        allBtn = (ImageButton) findViewById(R.id.allBtn);
        allBtn.setOnClickListener(this);
        viewerBtn = (ImageButton) findViewById(R.id.viewerBtn);
        viewerBtn.setOnClickListener(this);

        pinBtn = (ImageButton) findViewById(R.id.pinBtn);
        pinBtn.setOnClickListener(this);
        Intent intent = getIntent();
        Bundle paras = intent.getExtras();
        // Requires the launching intent to carry extras with a "title" string.
        titleView.setText(paras.getString("title"));
    }

    private void initMap() {

        mapView = (MapView) findViewById(R.id.mapView);
        mapController = mapView.getController();
        mapView.setEnabled(true);
        mapView.setClickable(true);
        mapView.setBuiltInZoomControls(true);

        tagDrawer = this.getResources().getDrawable(R.drawable.map_pin_red);
        // Bounds must be set before the overlay is built, because the LocationOverlay constructor
        // derives the popup offset from them.
        tagDrawer.setBounds(0, 0, tagDrawer.getIntrinsicWidth(), tagDrawer.getIntrinsicHeight());
        tagOverlay = new LocationOverlay(tagDrawer);
        // The overlay listens to its own focus changes, which is how the popup gets shown, moved
        // and hidden.
        tagOverlay.setOnFocusChangeListener(tagOverlay);
        // populate makes ItemizedOverlay rebuild its items through size and createItem; it has to
        // run after the item list changes and before the overlay is drawn.
        tagOverlay.pop();
        mapView.getOverlays().add(tagOverlay);

        fitPoints(tagOverlay.items);
    }

    private void initPopView() {
        if (popView == null) {
            popView = getLayoutInflater().inflate(R.layout.map_pop, null);
            // The popup lives inside the map view with its bottom center as anchor and no point
            // yet; onFocusChanged fills in the point and makes it visible.
            mapView.addView(popView, new MapView.LayoutParams(MapView.LayoutParams.WRAP_CONTENT,
                    MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
            popView.setVisibility(View.GONE);

            popTitleView = (TextView) popView.findViewById(R.id.map_title);
            popContentView = (TextView) popView.findViewById(R.id.map_content);
            popIconView = (ImageView) popView.findViewById(R.id.map_icon);
            popIconView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.backBtn:
            finish();
            break;
        case R.id.pinBtn:
            showPinEventsDialog();
            break;
        case R.id.trafficBtn:
            // The two buttons act as a toggle: the disabled one marks the active mode.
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
            // Titles are listed with their overlay positions as ids, and the chosen position comes
            // back through callback.
            if (tagOverlay.size() != 0) {
                String[] names = new String[tagOverlay.size()];
                Integer[] indexs = new Integer[tagOverlay.size()];
                for (int i = 0; i < tagOverlay.size(); i++) {
                    names[i] = tagOverlay.getItem(i).getTitle();
                    indexs[i] = i;
                }
                OperationAlertDialog.show(this, this, names, indexs);
            }
            break;

        case R.id.allBtn:
            fitPoints(tagOverlay.items);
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

    /**
     * Computes the bounding box of all pins in microdegrees. The starting values lie outside the
     * valid range so the first pin replaces them; for pins at (10.0, 20.0) and (10.02, 20.01) the
     * center is (10010000, 20005000) and the spans are 20000 × 1.1 = 22000 and 10000 × 1.1 =
     * 11000, with the 10% padding keeping the pins off the edges.
     */
    private void fitPoints(List<IconOverlayItem> items) {
        if (items != null && items.size() != 0) {
            int nwLat = -90000000;
            int nwLng = 180000000;
            int seLat = 90000000;
            int seLng = -180000000;
            for (IconOverlayItem item : items) {
                nwLat = Math.max(nwLat, item.getPoint().getLatitudeE6());
                nwLng = Math.min(nwLng, item.getPoint().getLongitudeE6());
                seLat = Math.min(seLat, item.getPoint().getLatitudeE6());
                seLng = Math.max(seLng, item.getPoint().getLongitudeE6());
            }
            GeoPoint center = new GeoPoint((nwLat + seLat) / 2, (nwLng + seLng) / 2);

            int spanLatDelta = (int) (Math.abs(nwLat - seLat) * 1.1);
            int spanLngDelta = (int) (Math.abs(seLng - nwLng) * 1.1);

            mapController.animateTo(center);
            // A single pin has zero span, so a fixed zoom replaces zoomToSpan.
            if (items.size() == 1) {
                mapController.setZoom(iniZoom);
            }
            else {
                // Several pins on the same spot also give zero span, so a minimal 4000 by 4000
                // microdegree box is used instead.
                if (spanLatDelta == 0 && spanLngDelta == 0) {
                    spanLatDelta = 4000;
                    spanLngDelta = 4000;
                }
                mapController.zoomToSpan(spanLatDelta, spanLngDelta);
            }
        }
        else {
            // With no pins, fitViewer moves the camera only if viewPoint has been set.
            fitViewer();
        }

    }

    @Override
    public void callback(Object... paras) {
        if (paras != null && paras.length != 0) {
            Integer index = (Integer) paras[0];
            // The index comes from the chooser built in onClick; positions at or past the overlay
            // size are ignored.
            if (tagOverlay.size() > index) {
                // Calls the listener directly instead of changing the overlay's focus: first with
                // null to hide the popup, then with the chosen item to center on it and show it
                // again.
                tagOverlay.onFocusChanged(tagOverlay, null);
                IconOverlayItem item = (IconOverlayItem) tagOverlay.getItem(index);
                tagOverlay.onFocusChanged(tagOverlay, item);
            }
        }
    }

    class LocationOverlay extends ItemizedOverlay implements
            ItemizedOverlay.OnFocusChangeListener, View.OnClickListener {

        List<IconOverlayItem> items = new ArrayList<IconOverlayItem>();
        Drawable drawer;

        /**
         * Offset of the popup from its anchor point. The constructor replaces it with the marker's
         * horizontal center and its negative height, so the popup sits above the pin.
         */
        private int layout_x = 0;
        private int layout_y = -50;
        private GeoPoint point = null;

        public LocationOverlay(Drawable drawer) {
            super(drawer);
            this.drawer = drawer;
            layout_x = drawer.getBounds().centerX();
            layout_y = -drawer.getBounds().height();
        }

        public void pop() {
            populate();
        }

        public void clear() {
            items.clear();
        }

        /**
         * Each map must supply Double values under "lat" and "log" and non-null values under "by"
         * and "ago"; those last two become the title and the snippet.
         */
        public void addList(List<Map<String, Object>> infoList) {
            if (infoList != null) {
                for (Map<String, Object> info : infoList) {
                    addItem((Double) (info.get("lat")), (Double) (info.get("log")), info.get("by")
                            .toString(), info.get("ago").toString());
                }
            }
        }

        public void addItem(Double lat, Double log, String title, String description) {
            // Degrees become microdegrees, and the int cast truncates: 12.3456789 becomes
            // 12345678.
            GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            // A null or empty description is shown as "N/A".
            items.add(new IconOverlayItem(point, title, (description == null || description.length() <= 0) ? "N/A" : description));
        }

        public void addItem(Integer index, Double lat, Double log, String title,
                String description, String iconUrl) {
            GeoPoint point = new GeoPoint((int) (lat * 1E6), (int) (log * 1E6));
            // Same "N/A" rule as above; the index and icon URL come back later through getIndex
            // and getIconUrl when the item gains focus.
            items.add(new IconOverlayItem(index, point, title, (description != null && description.length() > 0) ? description
                    : "N/A", iconUrl));
        }

        public void addItem(GeoPoint point, String title, String description) {
            items.add(new IconOverlayItem(point, title, description));
        }

        public void addItem(Integer index, GeoPoint point, String title, String description,
                String iconUrl) {
            items.add(new IconOverlayItem(index, point, title, description, iconUrl));
        }

        @Override
        public void draw(Canvas canvas, MapView mapView, boolean shadow) {
            super.draw(canvas, mapView, shadow);

            // Moves the marker bounds so the point anchors at the drawable's bottom center;
            // because this runs after super.draw, it takes effect from the next draw on.
            boundCenterBottom(drawer);
        };

        @Override
        protected OverlayItem createItem(int i) {
            // populate calls this once for each index below size, so items must not change between
            // populate and drawing.
            return items.get(i);

        }

        @Override
        public int size() {
            return items.size();
        }

        @Override
        protected boolean onTap(int index) {

            // Returning true reports the tap as handled to the map.
            super.onTap(index);

            return true;
        }

        @Override
        public void onClick(View v) {

        }

        @Override
        public void onFocusChanged(ItemizedOverlay overlay, OverlayItem newFocus) {
            if (newFocus != null) {

                IconOverlayItem iconFocus = (IconOverlayItem) newFocus;
                // Reuses the layout params given when initPopView added the popup, so initPopView
                // must run before any item gains focus.
                MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();

                params.x = layout_x;
                params.y = layout_y;

                point = iconFocus.getPoint();
                params.point = point;
                // Every focus change resets the zoom to iniZoom before centering on the item.
                mapController.setZoom(iniZoom);
                mapController.animateTo(point);
                // Display the name of the item being tapped
                popTitleView.setText(iconFocus.getTitle());
                popContentView.setText(iconFocus.getSnippet());
                mapView.updateViewLayout(popView, params);
                popView.setVisibility(View.VISIBLE);
                // The placeholder goes in first so the previous item's icon does not stay visible
                // while IconLoader fetches the new one.
                popIconView.setImageResource(R.drawable.blank_picture);

                if (iconFocus.getIconUrl() != null && iconFocus.getIconUrl().length() > 0) {
                    IconLoader iconLoader = new IconLoader(popIconView, iconFocus.getIconUrl());
                    iconLoader.execute();
                }
                // The tag records the focused item's index.
                popView.setTag(iconFocus.getIndex());
            }
            else {
                popView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * show list down when pin pressed
     */
    
    public void showPinEventsDialog() {
    	// The center is captured once here and passed to AddMapActivity, so later panning does not
    	// change it.
    	GeoPoint point = mapView.getMapCenter();
    	// Microdegrees are turned into degrees by dividing by one million: 12345678 becomes
    	// 12.345678.
    	currCenterLat = new Double(""+point.getLatitudeE6())/1000000;
        currCenterLog = new Double(""+point.getLongitudeE6())/1000000;

    	AlertDialog.Builder builder = new AlertDialog.Builder(this);
    	// Events from cache group 2 come first, and group 1 is appended to the same list.
    	List<DeviceLocationInfo> eventList = 
    			DataCache.getEventByUINoTemp(2);
    	eventList.addAll(DataCache.getEventByUINoTemp(1));
    	
    	// refine list
    	// remove some event.
    	List<DeviceLocationInfo> tmpList = new ArrayList<DeviceLocationInfo>();
    	idList = new ArrayList<Integer>();
    	nameList = new ArrayList<String>();
        for (int j = 0; j < eventList.size(); j++){
       		DeviceLocationInfo e = eventList.get(j);
       		// Events without a device name are skipped, since the name is the label shown in the
       		// dialog.
       		if(e.getDeviceName()==null) continue;
       		// Events whose device is the host or whose email and account belong to the owner are
       		// always kept; any other event is dropped if it has the public weekend flag or the
       		// domain type.
       		if(CommonDao.getInstance().isHost(e.getDeviceID()) 
       			|| CommonDao.getInstance().isOwner(e.getEMail(), e.getAccountID())){
       			tmpList.add(e);
       		}else{
       			if(DeviceLocationInfo.WEEKFLAG_PUBLIC.equals(e.getWeekendFlag()) 
       				|| DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(e.getType())){
       				continue;
       			}else tmpList.add(e);
       		}
        }
        EventComparator comparator = new EventComparator();
    	// The list is sorted before names and ids are taken, so dialog positions follow the
    	// comparator's order.
    	Collections.sort(tmpList, comparator);
    	// nameList and idList are filled in step, so one dialog position indexes the same event in
    	// both.
    	for(int i = 0; i<tmpList.size(); i++){
    		DeviceLocationInfo e = tmpList.get(i);
    		nameList.add(e.getDeviceName());
    		idList.add(e.getID());
    	}
    	
    	builder.setItems(nameList.toArray(new String[nameList.size()]), 
        				new DialogInterface.OnClickListener(){
					        public void onClick(DialogInterface dialog, int item) {
					            // The id at the tapped position belongs to the tapped name.
					            Integer eid = idList.get(item);
					            Intent toPin = new Intent(MultiMapActivity.this, 
					            		AddMapActivity.class);
					            Bundle paras = new Bundle();
					            paras.putInt("eventId", eid);
					            // These are the coordinates captured when the dialog opened, not
					            // the map center at tap time.
					            paras.putDouble("lat", currCenterLat);
					            paras.putDouble("log", currCenterLog);
					            toPin.putExtras(paras);
					            MultiMapActivity.this.startActivity(toPin);
					            dialog.cancel();
					        }
		   });
    	builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
    	builder.show();
 	}
}
