/*
 * Shows a cached event on a map and lets the user either view its places or pick a location on it.
 * onCreate reads the intent extras into fields, then builds the views, the map, the popup bubble
 * and the overlay items, and finally frames either the passed pin or the target and
 * current-position points. The items built once in config are swapped in and out of the single
 * LocationOverlay by fitTwoPoint and fitAllPoint. Each of those clears the overlay's list, refills
 * it, repopulates it and recentres the map. When itemId is present the screen only views places.
 * Without it, the map centre plus an optional radius is picked and then either returned to the
 * caller (modeFlag) or passed to AddMapActivity.
 */
package com.garmeren.view;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.dao.MapDao;
import com.garmeren.dao.SettingDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;
import com.garmeren.utils.Alert;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MapMask;
import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;
import com.google.android.maps.Projection;

import java.util.ArrayList;
import java.util.List;

public class EventMapActivity extends MapActivity implements View.OnClickListener,CompoundButton.OnCheckedChangeListener {
	/**
	 * Set only when the caller passed "itemId". Its presence selects viewing mode in initView and
	 * picks which GeoInfo becomes the flag-marked target in config.
	 */
	private Integer itemId;
	private DeviceLocationInfo event;
	/**
	 * Map-type toggles: index 0 is the traffic (non-satellite) button and index 1 the satellite
	 * button. The button for the active mode is disabled.
	 */
	private Button[] buttons = new Button[2];
	private TextView titleBar;
	private BackButton backBtn;
	private Button checkinBtn;
	private ImageButton viewerBtn,allBtn;
	private ImageButton pinBtn;
	
	private MapView mMapView;
	private MapController mMapController;
	private LocationOverlay mapOverlay;
	
	private int iniZoom = 17;
	
	/**
	 * Map centre in degrees, captured when the pin button is clicked and read later by the
	 * background address lookup.
	 */
	private Double currCenterLat,currCenterLog;
	
	/**
	 * Pin data from the extras. A non-null pinLat and pinLog make onCreate frame the pin instead
	 * of fitting points.
	 */
	private Double pinLat,pinLog,pinRadius;
	private String address,title;
	private CheckBox radiusBox;
	
	private MapMask mask;
	
	private View popView;
	private TextView popTitleView, popContentView;
	
	private Drawable blueTagDrawer,redTagDrawer,flagTagDrawer;
	
	/**
	 * currentLayItem is the device's own position and targetLayItem is the passed address or the
	 * GeoInfo matching itemId. geoLayItems holds every other valid GeoInfo.
	 */
	private OverlayItem currentLayItem;
	private OverlayItem targetLayItem;
	private List<OverlayItem> geoLayItems = new ArrayList<OverlayItem>();
	
	/**
	 * When true, picking a point returns it to the caller instead of opening AddMapActivity.
	 */
	private Boolean modeFlag = false;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.event_map);
		initParas();
		// initParas finishes the activity when the event is not cached, and returning here keeps
		// the remaining setup from using a null event.
		if (event == null) {
			return;
		}
		this.initView();
		this.initMapView();
		this.initPopView();
		// config must follow initMapView because it assigns the marker drawables loaded there.
		this.config();
		if (pinLat != null && pinLog != null) {
			this.fitPinPoint();
		} else {
			this.fitTwoPoint();
		}
	}
	
	private void initParas() {
		Intent intent = this.getIntent();
		Bundle bundle = intent.getExtras();
		// The event is looked up in DataCache by the "id" extra. A missing key reads as 0.
		event = DataCache.eventCache.get(bundle.getInt("id"));
		if (event == null) {
			this.finish();
		} else {
			if (bundle.containsKey("itemId")) {
				itemId = bundle.getInt("itemId");
			}
			if(bundle.containsKey("modeFlag")) {
				modeFlag = bundle.getBoolean("modeFlag");
			}
			// Radius, address and title are read only when both lat and log were passed, and title
			// only alongside an address.
			if (bundle.containsKey("lat") && bundle.containsKey("log")) {
				pinLat = bundle.getDouble("lat");
				pinLog = bundle.getDouble("log");
				if (bundle.containsKey("radius")) {
					pinRadius = bundle.getDouble("radius");
				}
				if (bundle.containsKey("address")) {
					address = bundle.getString("address");
					title = bundle.getString("title");
				}
			}
		}
	}

	private void initView() {
		buttons[0] = (Button) this.findViewById(R.id.trafficBtn);
		buttons[0].setOnClickListener(this);
		buttons[1] = (Button) this.findViewById(R.id.satelliteBtn);
		buttons[1].setOnClickListener(this);
		titleBar = (TextView) this.findViewById(R.id.title);
		titleBar.setText(ApplicationContext.getResString(R.string.MAP));
		checkinBtn = (Button) this.findViewById(R.id.checkInBtn);
		checkinBtn.setOnClickListener(this);
		// The label depends on whether the event belongs to this device: "send" for its owner,
		// "check in" for others.
		if (CommonDao.getInstance(this).getDevice_id().equals(event.getDeviceID())) {
			checkinBtn.setText(ApplicationContext.getResString(R.string.SEND));
		} else {
			checkinBtn.setText(ApplicationContext.getResString(R.string.CHECK_IN));
		}
		if(!SettingDao.getKeyPower(this)) {
			checkinBtn.setEnabled(false);
		} else {
			checkinBtn.setEnabled(true);
		}
		allBtn = (ImageButton)this.findViewById(R.id.allBtn);
		allBtn.setOnClickListener(this);
		pinBtn = (ImageButton) this.findViewById(R.id.pinBtn);
		pinBtn.setOnClickListener(this);
		viewerBtn = (ImageButton)this.findViewById(R.id.viewerBtn);
		viewerBtn.setOnClickListener(this);
		backBtn = (BackButton) this.findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		backBtn.setText(CommonDao.getInstance().getNavigate());
		mask = (MapMask)this.findViewById(R.id.mapMask);
		radiusBox = (CheckBox)this.findViewById(R.id.radiusBox);
		radiusBox.setOnCheckedChangeListener(this);
		
		if (CommonDao.getInstance(this).getDevice_email() == null) {
			pinBtn.setVisibility(View.INVISIBLE);
		}
		// Viewing mode shows the all-points and check-in controls and hides the picking controls.
		if (itemId != null) {
			pinBtn.setVisibility(View.GONE);
			allBtn.setVisibility(View.VISIBLE);
			checkinBtn.setVisibility(View.VISIBLE);
			mask.setVisibility(View.GONE);
			radiusBox.setVisibility(View.GONE);
		} else{
			pinBtn.setVisibility(View.VISIBLE);
			allBtn.setVisibility(View.GONE);
			checkinBtn.setVisibility(View.GONE);
			mask.setVisibility(View.VISIBLE);
			radiusBox.setVisibility(View.VISIBLE);
			// The radius circle starts shown and checked, then is turned off when no radius or a
			// zero radius was passed.
			mask.showRadius();
			radiusBox.setChecked(true);
			if(pinRadius == null || pinRadius == 0) {
				mask.hideRadius();
				radiusBox.setChecked(false);
			}
			// A passed address means the location is already chosen, so the picking controls are
			// hidden too.
			if (address != null) {
				mask.setVisibility(View.GONE);
				radiusBox.setVisibility(View.GONE);
				pinBtn.setVisibility(View.GONE);
			}
		}
	}

	private void initMapView() {
		mMapView = (com.google.android.maps.MapView) findViewById(R.id.mapView);
		mMapController = mMapView.getController();
		mMapView.setSatellite(false);
		mMapView.setEnabled(true);
		mMapView.setClickable(true);
		
		mMapView.setBuiltInZoomControls(true);
		
		// Blue marks the device's own position, red the passed address and yellow the itemId
		// target, as assigned in config.
		blueTagDrawer = this.getResources().getDrawable(R.drawable.map_pin_blue);
		redTagDrawer = this.getResources().getDrawable(R.drawable.map_pin_red);
		flagTagDrawer = this.getResources().getDrawable(R.drawable.map_pin_yellow);
		
		// Bounds from the intrinsic size are needed for the drawables to render, and the overlay
		// constructor reads them to offset the popup.
		blueTagDrawer.setBounds(0, 0, blueTagDrawer.getIntrinsicWidth(), blueTagDrawer.getIntrinsicHeight());
		redTagDrawer.setBounds(0, 0, redTagDrawer.getIntrinsicWidth(), redTagDrawer.getIntrinsicHeight());
		flagTagDrawer.setBounds(0, 0, flagTagDrawer.getIntrinsicWidth(), flagTagDrawer.getIntrinsicHeight());

		mapOverlay = new LocationOverlay(redTagDrawer);
		// The overlay listens to its own focus changes so that a tapped item opens the popup.
		mapOverlay.setOnFocusChangeListener(mapOverlay);
		// Populating the still-empty list puts the overlay in a consistent state before it is
		// attached.
		mapOverlay.pop();
		
		mMapView.getOverlays().add(mapOverlay);
	}
	
	 private void initPopView() {
			// The popup is inflated once and attached with no geo point. onFocusChanged later
			// supplies the point and offset.
			if (popView == null) {
				popView = getLayoutInflater().inflate(R.layout.map_pop, null);
				mMapView.addView(popView, new MapView.LayoutParams(
						MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, null, MapView.LayoutParams.BOTTOM_CENTER));
				popView.setVisibility(View.GONE);
				popTitleView = (TextView) popView.findViewById(R.id.map_title);
				popContentView = (TextView) popView.findViewById(R.id.map_content);
			}
		}

	public void config() {
		// The current-position item is built only when CommonDao accepts the stored location. Its
		// snippet shows the time elapsed since SettingDao's location time.
		if(CommonDao.getInstance().validateLocation(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog())) {
			currentLayItem = generateOverlayItem(CommonDao.getInstance().getLat(), CommonDao.getInstance().getLog(), 
					ApplicationContext.getResString(R.string.I_AM_HERE), DateUtils.parseBetweenTime(Long.valueOf(System.currentTimeMillis() - SettingDao.getLocationGeoTime(this))));
			currentLayItem.setMarker(blueTagDrawer);
		}
		// A passed pin becomes the red target only when a non-empty address came with it.
		if(CommonDao.getInstance().validateLocation(pinLat,pinLog) && address != null && address.length() > 0) {
			targetLayItem = generateOverlayItem(pinLat,pinLog, title, address);
			targetLayItem.setMarker(redTagDrawer);
		}
		// Each valid GeoInfo whose ID equals itemId replaces the target with a flag marker. Every
		// other valid GeoInfo is added to geoLayItems.
		if(DataCache.geoInfoList != null) {
    		for(GeoInfo geoInfo : DataCache.geoInfoList) {
    			if(CommonDao.getInstance().validateLocation(geoInfo.getLat(),geoInfo.getLog())) {
    				if (itemId != null && geoInfo.getID().equals(itemId)) {
        				targetLayItem = generateOverlayItem(geoInfo.getLat(), geoInfo.getLog(), geoInfo.getTitle(), DateUtils.parseBetweenTime(Long.valueOf(System.currentTimeMillis() - geoInfo.getTakenTime())));
        				targetLayItem.setMarker(flagTagDrawer);
    				} else {
    					geoLayItems.add(generateOverlayItem(geoInfo.getLat(), geoInfo.getLog(), geoInfo.getTitle(), 
    	    					DateUtils.parseBetweenTime(Long.valueOf(System.currentTimeMillis() - geoInfo.getTakenTime()))));	
    				}
    			}
    		}
    	}
	}
	@Override
	public void finish() {
		super.finish();
	}
	
	@Override
	public void onClick(View view) {
		Intent it = null;
		Bundle paras;
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.pinBtn:
			GeoPoint point = mMapView.getMapCenter();
			// The E6 values are integer microdegrees, so dividing by 1E6 gives degrees; for
			// example, 39904200 becomes 39.9042.
			currCenterLat = new Double("" + point.getLatitudeE6()) / 1E6;
			currCenterLog = new Double("" + point.getLongitudeE6()) / 1E6;
			// The geocode reads "lat,log", or "lat,log,radius" when the radius box is checked.
			String geocode = currCenterLat + "," + currCenterLog;
			Double radius = 0D;
			if(radiusBox.isChecked()) {
				Projection projection = mMapView.getProjection();
				// The radius is the distance from the centre to the left edge at mid height, that
				// is, half the visible width, as measured by CommonDao.distanceBetween.
				GeoPoint geoPoint = projection.fromPixels(0, mMapView.getHeight()/2);
				Double pointLat = new Double("" + geoPoint.getLatitudeE6()) / 1E6;
				Double pointLog = new Double("" + geoPoint.getLongitudeE6()) / 1E6;
				radius = CommonDao.getInstance().distanceBetween(pointLat, pointLog, currCenterLat, currCenterLog);
				geocode += ("," + radius);
			}
			if(modeFlag) {
				final ProgressDialog progress = Alert.showProgress(this);
				final String picked = geocode;
				// The lookup runs in the background while the progress dialog is showing. The
				// dialog is dismissed only after the lookup returns.
				new AsyncTask<Object, Object, String>() {
					@Override
					protected String doInBackground(Object... params) {
						// Reverse-geocodes the picked centre off the main thread.
						return MapDao.getInstance().getAddressByGeocode(currCenterLat, currCenterLog);
					}

					@Override
					protected void onPostExecute(String address) {
						progress.dismiss();
						// An empty or null lookup result falls back to the raw geocode string as
						// the address.
						if (address == null || address.length() == 0) address = picked;
						Intent intent = new Intent();
						Bundle paras0 = new Bundle();
						paras0.putString("geocode", picked);
						paras0.putString("address", address);
						intent.putExtras(paras0);
						setResult(RESULT_OK, intent);
						finish();
					}
				}.execute();
			} else {
				// AddMapActivity is started with request code 10. Its OK result is handled in
				// onActivityResult.
				it = new Intent(this, AddMapActivity.class);
				paras = new Bundle();
				paras.putInt("eventId", event.getID());
				paras.putDouble("lat", currCenterLat);
				paras.putDouble("log", currCenterLog);
				paras.putDouble("radius", radius);
				it.putExtras(paras);
				startActivityForResult(it, 10);
			}
			break;
		case R.id.checkInBtn:
			// Check-in needs the location-service setting on, the same setting that enables this
			// button in initView.
			if (!SettingDao.getKeyPower(this)) {
				Alert.showTextAlert(this,ApplicationContext.getResString(R.string.TIP_OPEN_LOCATION_SERVICE));
	    	} else{
				it = new Intent(this, CheckInMapActivity.class);
				paras = new Bundle();
				paras.putInt("eventId", event.getID());
				// Uses the same ownership test as the button label.
				if (CommonDao.getInstance(this).getDevice_id().equals(event.getDeviceID())) {
					paras.putString("wantto", "send");
				} else {
					paras.putString("wantto", "check");
				}
				it.putExtras(paras);
				this.startActivity(it);
	    	}
			break;
		case R.id.trafficBtn:
			buttons[0].setEnabled(false);
			buttons[1].setEnabled(true);
			mMapView.setSatellite(false);
			break;
		case R.id.satelliteBtn:
			buttons[1].setEnabled(false);
			buttons[0].setEnabled(true);
			mMapView.setSatellite(true);
			break;
		case R.id.viewerBtn:
			fitTwoPoint();
			break;
		case R.id.allBtn:
			fitAllPoint();
			break;
		default:
			break;
		}
	}

	protected boolean isRouteDisplayed() {
		return false;
	}
	
	@Override
	protected void onStop() {
		super.onStop();
	}
	
	@Override
    protected void onResume() {
		super.onResume();
		// Records this screen's title as the navigation label, which the next screen shows on its
		// back button, as initView does here.
		CommonDao.getInstance().setNavigate(titleBar.getText().toString());
		
    }
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// A successful add (request 10) flags the event for a map update and closes this screen as
		// well.
		if (resultCode == RESULT_OK){
			switch (requestCode) {
			case 10:
				if(event != null) {
					event.setUpdateMapFlag(true);
				}
				this.finish();
				break;
			default:
				break;
			}
		}
	}
	
	public void refresh(Object... paras) {
	}
	
	 /**
     * 绑定定位点
     */
    private void fitPinPoint() {
		// Adds to the overlay's list without clearing it. onCreate is its only caller, and at that
		// point the list is still empty.
		if (currentLayItem != null) {
			mapOverlay.getItems().add(currentLayItem);
		}
		if (targetLayItem != null) {
			mapOverlay.getItems().add(targetLayItem);
		}
		mapOverlay.pop();
		// Treats 111000 as the length of one degree of latitude. For example, a radius of 555
		// gives 555 × 1E6 / 111000 = 5000 microdegrees, and ×1.1 gives a span of 5500 in latitude
		// and 11000 in longitude.
		double temp = 111000;
		mMapController.animateTo(new GeoPoint((int)(pinLat * 1E6), (int)(pinLog * 1E6)));
		if(pinRadius != null){
			double perLat = pinRadius * 1E6 / temp;
			int spanDelta = (int)(Math.abs(perLat) * 1.1);
			mMapController.zoomToSpan(spanDelta, 2 * spanDelta);
		} else {
			mMapController.setZoom(iniZoom);
		}
	}

	/**
     * 绑定定位点及上传的地理位置点
     */
    private void fitTwoPoint() {
    	// The popup is hidden and focus cleared before swapping items, because the focused item
    	// may not be in the new list.
    	popView.setVisibility(View.GONE);
    	mapOverlay.setFocus(null);
		mapOverlay.getItems().clear();
		if (targetLayItem != null) {
			mapOverlay.getItems().add(targetLayItem);
		}
		if (currentLayItem != null) {
			mapOverlay.getItems().add(currentLayItem);
		}
		// populate must run after each list change so that ItemizedOverlay re-reads size() and
		// createItem().
		mapOverlay.pop();
		fitPoints(mapOverlay.getItems());
	}

	/**
     * 绑定所有数据
     */
    private void fitAllPoint() {
		popView.setVisibility(View.GONE);
		mapOverlay.setFocus(null);
		mapOverlay.getItems().clear();
		if (targetLayItem != null) {
			mapOverlay.getItems().add(targetLayItem);
		}
		// Shows the target and every other GeoInfo, but not the device's own position.
		if (geoLayItems != null) {
			mapOverlay.getItems().addAll(geoLayItems);
		}
		mapOverlay.pop();
		fitPoints(mapOverlay.getItems());
	}
    
    /**
     * Fallback when there is nothing to fit: zooms to the target at the initial level, and does
     * nothing when there is no target.
     */
    private void fitViewer() {
		if (targetLayItem != null) {
			mMapController.setZoom(iniZoom);
			mMapController.animateTo(targetLayItem.getPoint());
		}
	}
    
    private void fitPoints(List<OverlayItem> items) {
    	  // The seeds are the opposite extremes in microdegrees, so the first item sets all four
    	  // bounds. nw holds the largest latitude and smallest longitude, se the reverse.
    	  int nwLat = -90000000, nwLng = 180000000, seLat = 90000000, seLng = -180000000;
    	  if(items == null || items.size() == 0) {
    		  fitViewer();
    		  return;
    	  }
    	  for (OverlayItem item : items) {
    	    nwLat = Math.max(nwLat, item.getPoint().getLatitudeE6());
    	    nwLng = Math.min(nwLng, item.getPoint().getLongitudeE6());
    	    seLat = Math.min(seLat, item.getPoint().getLatitudeE6());
    	    seLng = Math.max(seLng, item.getPoint().getLongitudeE6());
    	  }
    	  // For example, latitudes of 10000000 and 20000000 give a centre of 15000000 and a
    	  // latitude span of 10000000 × 1.1 = 11000000.
    	  GeoPoint center  = new GeoPoint((nwLat + seLat) / 2, (nwLng+seLng) / 2);
    	  int spanLatDelta  = (int)(Math.abs(nwLat - seLat) * 1.1);
    	  int spanLngDelta  = (int)(Math.abs(seLng - nwLng) * 1.1);
    	  mMapController.animateTo(center);
    	  // A single item has a zero span, so a fixed zoom is used instead.
    	  if (items.size() == 1){
    	    mMapController.setZoom(iniZoom);
    	  } else {
    	    mMapController.zoomToSpan(spanLatDelta, spanLngDelta);
    	  }
    }
	
    public OverlayItem generateOverlayItem(Double lat, Double log, String title, String description) {
    	// Converts degrees to microdegrees, truncating through the int cast; for example, 39.9042
    	// becomes 39904200.
    	GeoPoint point = new GeoPoint((int)(lat*1e6), (int)(log*1e6));
    	return new OverlayItem(point, title, description);
    }
    
	/**
	 * ItemizedOverlay backed by the mutable items list through createItem and size. Callers must
	 * call pop after changing the list.
	 */
	class LocationOverlay extends ItemizedOverlay implements ItemizedOverlay.OnFocusChangeListener,View.OnClickListener {
		List<OverlayItem> items;
		/**
		 * Popup offset from the focused point: x is the marker's horizontal centre and y is minus
		 * its height, which places the popup above the pin. The constructor replaces these
		 * defaults.
		 */
		private int layout_x = 0;
		private int layout_y = -50;
		Drawable drawer;
		private GeoPoint point = null;

		public LocationOverlay(Drawable drawer) {
			super(drawer);
			items = new ArrayList<OverlayItem>();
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

		public List<OverlayItem> getItems() {
			return items;
		}

		public void draw(Canvas canvas, MapView mapView, boolean shadow) {
			// Nothing is drawn while the list is empty.
			if (items == null || items.size() == 0) {
				return;
			}
			try {
				super.draw(canvas, mapView, shadow);
				// After drawing, the default marker is realigned so that its bottom centre sits on
				// the point.
				super.boundCenterBottom(drawer);
			} catch (Exception e) {

			}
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
			// super.onTap sets focus on the tapped item, which reaches onFocusChanged. Returning
			// true consumes the tap.
			super.onTap(index);
			return true;
		}

		@Override
		public void onClick(View view) {
			
		}

		@Override
		public void onFocusChanged(ItemizedOverlay itemizedOverlay, OverlayItem newFocus) {
			// On gaining focus, the popup is anchored at the item's point with the marker offset,
			// the map pans there and the title and snippet are filled in. When focus is cleared,
			// the popup is hidden.
			if (newFocus != null) {
				MapView.LayoutParams params = (MapView.LayoutParams) popView.getLayoutParams();
				params.x = layout_x;
				params.y = layout_y;
				point = newFocus.getPoint();
				params.point = point;
				mMapController.animateTo(point);
				popTitleView.setText(newFocus.getTitle());
				popContentView.setText(newFocus.getSnippet());
				mMapView.updateViewLayout(popView, params);
				popView.setVisibility(View.VISIBLE);
			} else {
				popView.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only toggles the mask's circle. onClick reads the box to decide whether to measure a
		// radius.
		if(isChecked) {
			mask.showRadius();
		} else {
			mask.hideRadius();
		}
	}
	
}
