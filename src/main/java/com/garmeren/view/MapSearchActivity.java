/*
 * Lets the user pick a search keyword and area on a map and returns them to the caller as an
 * activity result. init reads optional extras: a comma-separated category list, a marker point, a
 * previous search center and a saved keyword. Typing a keyword, picking a category or pressing the
 * location button all end in submit, which sets RESULT_OK with keyword, lat, log and radius and
 * finishes. Map moves recolour the location button depending on the distance from the last center
 * and look up the new address with GetAddressTask.
 */
package com.garmeren.view;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.MapDao;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.component.BackButton;
import com.garmeren.view.component.MapComponent;
import com.garmeren.view.component.PopMenu;
import com.google.android.maps.MapActivity;

import java.util.ArrayList;
import java.util.List;

public class MapSearchActivity extends MapActivity implements
		MapComponent.OnLocationChangedListener, View.OnClickListener, TextView.OnEditorActionListener {
	private MapComponent mapView;

	private ImageButton categoryBtn;
	private EditText keywordView;
	private BackButton backBtn;
	private Button locationBtn;

	/**
	 * Comma-separated categories; when non-empty, the category button is shown.
	 */
	private String infoStr;
	/**
	 * Marker point from the extras; null fields mean none was passed.
	 */
	private Double pointLat;
	private Double pointLog;
	private Double pointRadius;
	private String pointAddress;

	/**
	 * Last search center; the location button replaces it with the map center when it submits.
	 */
	private Double centerLat;
	private Double centerLog;
	private Double centerRadius;
	
	private TextView titleView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map_search);

		init();
	}

	@Override
	public void onResume() {
		super.onResume();
		
		backBtn.setText(CommonDao.getInstance().getNavigate());
	}

	@Override
	protected boolean isRouteDisplayed() {
		return false;
	}

	public void init() {
		backBtn = (BackButton) findViewById(R.id.backBtn);
		backBtn.setOnClickListener(this);
		
		titleView = (TextView) findViewById(R.id.title);
		
		categoryBtn = (ImageButton) findViewById(R.id.categoryBtn);
		categoryBtn.setOnClickListener(this);

		keywordView = (EditText) findViewById(R.id.keywordView);
		keywordView.setOnEditorActionListener(this);

		locationBtn = (Button) findViewById(R.id.locationBtn);
		locationBtn.setOnClickListener(this);

		mapView = (MapComponent) findViewById(R.id.mapView);
		mapView.setOnLocationChangedListener(this);

		Intent in = getIntent();
		Bundle para = in.getExtras();
		if (para != null) {
			if (para.containsKey("info"))
				infoStr = para.getString("info");
			// The point is read only when both coordinates are present; radius and address are
			// optional.
			if (para.containsKey("pointLat") && para.containsKey("pointLog")) {
				pointLat = para.getDouble("pointLat");
				pointLog = para.getDouble("pointLog");
				if (para.containsKey("pointRadius"))
					pointRadius = para.getDouble("pointRadius");
				if (para.containsKey("pointAddress"))
					pointAddress = para.getString("pointAddress");
			}
			if (para.containsKey("centerLat") && para.containsKey("centerLog")) {
				centerLat = para.getDouble("centerLat");
				centerLog = para.getDouble("centerLog");
				if (para.containsKey("centerRadius"))
					centerRadius = para.getDouble("centerRadius");
			}
			if(para.containsKey("saveKeyword")) {
				keywordView.setText(para.getString("saveKeyword"));
			}
		}

		if (infoStr != null && infoStr.length() > 0)
			categoryBtn.setVisibility(View.VISIBLE);
		else
			categoryBtn.setVisibility(View.GONE);
		if (CommonDao.getInstance().validateLocation(pointLat, pointLog)) {
			mapView.setItem(pointLat, pointLog, pointRadius, pointAddress,
					null, null);
		}

		// A valid center takes precedence and gets its label from an address lookup; with only a
		// point, the label uses its address or coordinates, e.g. "Search around 12.5,34.1".
		if (CommonDao.getInstance().validateLocation(centerLat, centerLog)) {
			mapView.setCenter(centerLat, centerLog, centerRadius);
			new GetAddressTask(centerLat, centerLog).execute();
		} else if (CommonDao.getInstance().validateLocation(pointLat, pointLog)) {
			mapView.setCenter(pointLat, pointLog, pointRadius);
			if (pointAddress != null && pointAddress.length() > 0)
				locationBtn.setText("Search around " + pointAddress);
			else
				locationBtn.setText("Search around " + pointLat + ","
						+ pointLog);
		}
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.backBtn:
			finish();
			break;
		case R.id.locationBtn:
			// When no center was passed in, the map counts as moved, so this path searches.
			Double[] geos = mapView.getLatLogRadius();
			double dist = (centerLat == null || centerLog == null) ? Double.MAX_VALUE
					: CommonDao.getInstance().distanceBetween(
					centerLat.doubleValue(), centerLog.doubleValue(),
					geos[0].doubleValue(), geos[1].doubleValue());
			// Searches only when the map is more than 50 from the last center; otherwise the press
			// does nothing.
			if (dist > 50) {
				centerLat = geos[0];
				centerLog = geos[1];
				String key = keywordView.getText().toString();
				submit(key, geos[0], geos[1], geos[2]);
			}
			break;
		case R.id.categoryBtn:
			// Each comma-separated entry becomes a menu item, e.g. "food,bar" gives two, and the
			// tapped index selects the keyword.
			final String[] cateArr = infoStr.split(",");
			final List<String> cateList = new ArrayList<String>();
			for (String c : cateArr)
				cateList.add(c);
			PopMenu.show(this, new PopMenu.OnItemClickListener() {

				@Override
				public void onItemClick(int index) {
					Double[] geos = mapView.getLatLogRadius();
					submit(cateList.get(index), geos[0], geos[1], geos[2]);
					keywordView.setText(cateList.get(index));
				}
			}, Gravity.CENTER, cateList, null, null, categoryBtn);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		// An empty keyword is submitted as ":" so a search still runs over the visible area.
		if(textView.getText() != null && textView.getText().toString().length() > 0) {
			Double[] geos = mapView.getLatLogRadius();
			submit(textView.getText().toString(), geos[0], geos[1], geos[2]);
		} else {
			Double[] geos = mapView.getLatLogRadius();
			submit(":", geos[0], geos[1], geos[2]);
		}
			
		// Returning false leaves the editor's default handling of the action in place.
		return false;
	}

	public void submit(String keyword, Double lt, Double lg, Double radius) {
		Intent intent = new Intent();
		Bundle paras = new Bundle();
		paras.putString("keyword", keyword);
		paras.putDouble("lat", lt);
		paras.putDouble("log", lg);
		// A radius of zero or less is replaced by 10000.
		paras.putDouble("radius", radius > 0 ? radius : 10000);
		intent.putExtras(paras);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * Resolves an address for a coordinate off the UI thread and shows it on the location button.
	 */
	private class GetAddressTask extends AsyncTask<Object, Object, Object> {
		private String address = "";
		private Double lat;
		private Double log;

		GetAddressTask(Double lat, Double log) {
			this.lat = lat;
			this.log = log;
		}

		@Override
		protected Object doInBackground(Object... objects) {
			address = MapDao.getInstance().getAddressByGeocode(lat, log);
			// Without an address, the label falls back to "lat,log".
			if (address == null)
				address = lat + "," + log;
			return null;
		}

		protected void onPostExecute(Object obj) {
			locationBtn.setText("Search around " + address);
		}

	}

	@Override
	public void onLocationChanged(double lt, double lg, double radius) {
		// Distance is measured from the map's current center rather than from lt and lg, while the
		// address lookup uses lt and lg.
		Double[] geos = mapView.getLatLogRadius();
		double dist = (centerLat == null || centerLog == null) ? Double.MAX_VALUE
				: CommonDao.getInstance().distanceBetween(
				centerLat.doubleValue(), centerLog.doubleValue(),
				geos[0].doubleValue(), geos[1].doubleValue());
		// The colour shows whether a location-button press would search, using the same 50
		// threshold as onClick.
		if (dist > 50) {
			locationBtn.setTextColor(CodeUtils.convertColor("ffff0000"));
		} else
			locationBtn.setTextColor(CodeUtils.convertColor("ff000000"));
		new GetAddressTask(lt, lg).execute();
	}
}
