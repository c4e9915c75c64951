/*
 * Wraps a MapComponent in a card that shows one DeviceLocationInfo and switches between a
 * collapsed strip and an expanded square map with a search bar. createExMapComponent inflates the
 * layout and init binds every child view, so the other methods need init to have run first.
 * setParameters stores the reference center that the location button and setLocationBtnStyle
 * compare against. Search submissions, location-button presses and map moves all reach the caller
 * through OnInfoConfirmListener.onInfoConfirm. Clicks on the action view go to the CallbackHandler
 * instead.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.EventFollowerActivity;
import com.garmeren.view.handler.CallbackHandler;
import com.garmeren.view.listener.ItemFilterListener;

import java.util.List;

public class ExMapComponent extends LinearLayout implements View.OnClickListener,
		MapComponent.OnLocationChangedListener, TextView.OnEditorActionListener {
	

	private MapComponent mapComponent;
	private SearchTextView keywordView;

	private ImageButton expandCollapseBtn;
	private ImageButton locationBtn;
	private ImageButton geoBtn;

	/**
	 * Reference center, starting at 0,0 until setParameters runs; a location-button report
	 * replaces it with the reported center.
	 */
	private Double lat = 0D;
	private Double log = 0D;
	private Double radius;
	private String address;
	private TextView timeTag;
	private TextView descriptionTag;
	private TextView addressTag;
	private TextView titleTag;

	private TextView infoTag;
	private RelativeLayout queryBar;
	public TextView followBtn;
	public ImageButton shareBtn;
	private LinearLayout actionView;
	private PhotoView profileView;
	private DeviceLocationInfo event;

	public void setActionCallback(CallbackHandler actionCallback) {
		this.actionCallback = actionCallback;
	}

	/**
	 * Receives the action view when that view is clicked; such a click does nothing while this is
	 * null.
	 */
	private CallbackHandler actionCallback;
	private OnInfoConfirmListener listener;

	public ExMapComponent(Context context) {
		super(context);
	}

	public ExMapComponent(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ExMapComponent(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public static ExMapComponent createExMapComponent(Context context) {
		// Inflated with no parent, so the caller must attach the view and supply its layout
		// params.
		ExMapComponent excom = (ExMapComponent) LayoutInflater.from(context).inflate(R.layout.ex_map_component, null);
		excom.init();

		return excom;
	}

	/**
	 * Looks up each child by id and wires the search field, the expand/collapse and location
	 * buttons and the map's location callback to this object; geoBtn, followBtn and shareBtn get
	 * no listener here.
	 */
	public void init() {

		queryBar = findViewById(R.id.queryBar);
		keywordView = findViewById(R.id.keywordView);
		keywordView.setOnEditorActionListener(this);

		locationBtn = findViewById(R.id.locationBtn);
		geoBtn = findViewById(R.id.geoBtn);
		expandCollapseBtn = findViewById(R.id.expandCollapseBtn);
		expandCollapseBtn.setOnClickListener(this);
		locationBtn.setOnClickListener(this);

		mapComponent = findViewById(R.id.mapComponent);
		mapComponent.setOnLocationChangedListener(this);

		titleTag = findViewById(R.id.titleTag);
		timeTag = findViewById(R.id.timeTag);
		addressTag = findViewById(R.id.addressTag);
		descriptionTag = findViewById(R.id.descriptionTag);
		infoTag = findViewById(R.id.infoTag);

		followBtn = findViewById(R.id.followBtn);

		shareBtn = findViewById(R.id.shareBtn);
		actionView = findViewById(R.id.actionView);

		profileView = findViewById(R.id.profileView);
	}

	public View getActionView() {
		return actionView;
	}

	public void setLayoutParams() {
		// Collapsed size: full device width and a third of it as height, e.g. 1080 by 360.
		mapComponent.setLayoutWH(CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width() / 3);
	}

	@Override
	public void setOnClickListener(View.OnClickListener listener) {
		mapComponent.setOnClickListener(listener);
	}

	/**
	 * Null or empty text hides the view instead of leaving a blank line.
	 */
	public void setEventDescription(String description) {
		if (description != null && description.length() > 0) {
			descriptionTag.setText(description);
			descriptionTag.setVisibility(VISIBLE);
		} else {
			descriptionTag.setVisibility(GONE);
		}
	}

	/**
	 * Fills the card from the event and keeps it for the photo-failure callback; each text view is
	 * hidden when its computed text is empty.
	 */
	public void setEvent(DeviceLocationInfo event) {
		this.event = event;


		String addrPrefix = "";
		if (event.getFirstName() != null && event.getLastName() != null) {
			addrPrefix = ApplicationContext.getResString(R.string.AUTHOR_IS) + " " + event.getFirstName() + " " + event.getLastName();
		}
		// The author line and the device-to-event distance, formatted by parseMeterToMile, share
		// timeTag.
		addrPrefix += CodeUtils.parseMeterToMile(CommonDao.getInstance().distanceBetween(event.getLat(), event.getLog()), " ");
		if (addrPrefix != null && addrPrefix.length() > 0) {
			timeTag.setText(addrPrefix);
			timeTag.setVisibility(VISIBLE);
		} else {
			timeTag.setVisibility(GONE);
		}

		// Addresses containing "http" are hidden rather than shown as text.
		if (event.getAddress() != null && event.getAddress().length() > 0 && event.getAddress().indexOf("http") < 0) {
			addressTag.setVisibility(VISIBLE);
			addressTag.setText(event.getAddress());
		} else {
			addressTag.setVisibility(GONE);
		}

		if (event.getDescription() != null && event.getDescription().length() > 0) {
			descriptionTag.setVisibility(VISIBLE);
			descriptionTag.setText(event.getDescription());
		} else {
			descriptionTag.setVisibility(GONE);
		}

		// Info line: an auto check-in label when inviteFlag is positive, then a begin-end range
		// only when both times are positive. Social and public share flags get full dates; a flag
		// from WEEKFLAG_MONDAY to WEEKFLAG_WEEKEND gets times only plus the weekFlags label at
		// index shareFlag minus one; any other flag adds no range.
		String check = "";
		if (event.getInviteFlag() > 0)
			check += ApplicationContext.getResString(R.string.AUTO_CHECK_IN) + " ";
		if (event.getCheckInTime() > 0 && event.getCheckOutTime() > 0) {
			if (DeviceLocationInfo.WEEKFLAG_SOCIAL.equals(event.getShareFlag()) || DeviceLocationInfo.WEEKFLAG_PUBLIC.equals(event.getShareFlag())) {
				check += ApplicationContext.getResString(R.string.BEGIN) + ":" + DateUtils.parseDateString(event.getCheckInTime(), "yyyy-MM-dd HH:mm") + " - "
						+ ApplicationContext.getResString(R.string.END) + ":" + DateUtils.parseDateString(event.getCheckOutTime(), "yyyy-MM-dd HH:mm");
			} else if (event.getShareFlag() >= DeviceLocationInfo.WEEKFLAG_MONDAY && event.getShareFlag() <= DeviceLocationInfo.WEEKFLAG_WEEKEND) {
				check += ApplicationContext.getResString(R.string.BEGIN) + ":" + DateUtils.parseDateString(event.getCheckInTime(), "HH:mm") + " - "
						+ ApplicationContext.getResString(R.string.END) + ":" + DateUtils.parseDateString(event.getCheckOutTime(), "HH:mm") + " " + DeviceLocationInfo.weekFlags[event.getShareFlag() - 1];
			}
		}

		if (check != null && check.length() > 0) {
			infoTag.setVisibility(VISIBLE);
			infoTag.setText(check);
		} else {
			infoTag.setVisibility(GONE);
		}

		RelativeLayout.LayoutParams actionViewLayout = (RelativeLayout.LayoutParams) actionView.getLayoutParams();
		// Puts the action view's vertical center a third of the device width from the top, the
		// collapsed map height; for width 1080 and view height 120 the top margin is 360 - 60 =
		// 300. This needs height to be a fixed pixel size.
		actionViewLayout.setMargins(actionViewLayout.leftMargin, CommonDao.getInstance().getDevice_width() / 3 - actionViewLayout.height / 2, actionViewLayout.rightMargin, actionViewLayout.bottomMargin);




		// The type image is set first, so it stays when there is no host photo and is restored by
		// the failure callback if the photo cannot load.
		event.setTypeImage(profileView);
		if (event.getHostPhotoUrl() != null && event.getHostPhotoUrl().length() > 0) {
			profileView.setPhotoUrl(CodeUtils.parseUrl(event.getHostPhotoUrl(), "photo", event.getID().toString()));
			profileView.setOnPhotoFailedListener(new PhotoView.OnPhotoFailedListener() {
				@Override
				public void onFailed(PhotoView view) {
					ExMapComponent.this.event.setTypeImage(profileView);
				}
			});
			load();
		}

		actionView.setOnClickListener(this);
	}

	/**
	 * Does nothing if init has not yet bound profileView; recycle below follows the same rule.
	 */
	public void load() {
		if (profileView != null) {
			profileView.load();
		}
	}

	public void recycle() {
		if (profileView != null)
			profileView.recycle();
	}


	public void setItemFilterListener(ItemFilterListener itemFilterListener) {
		mapComponent.setItemFilterListener(itemFilterListener);
	}

	public boolean canSee(Double lt, Double lg) {
		return mapComponent.canSee(lt, lg);
	}

	/**
	 * Records the reference center, centers the map on it with the radius and returns the map to
	 * collapsed size.
	 */
	public void setParameters(Double lat, Double log, Double radius, String address) {
		this.lat = lat;
		this.log = log;
		this.radius = radius;
		this.address = address;

		mapComponent.setCenter(lat, log, radius);
		mapComponent.setLayoutWH(CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width() / 3);

	}

	public void setDisallowView(ViewGroup disallowView) {
		mapComponent.setDisallowView(disallowView);
	}


	public void setOnInfoConfirmListener(OnInfoConfirmListener listener) {
		this.listener = listener;
	}

	public void reset() {
		mapComponent.reset();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
			case R.id.locationBtn: {
				collapseComponent();
				if (listener != null) {
					// geos holds latitude, longitude and radius in that order.
					Double[] geos = mapComponent.getLatLogRadius();
					// only report the new center when it moved more than 50 away
					if (CommonDao.getInstance().distanceBetween(lat, log, geos[0], geos[1]) > 50) {
						// Later presses and setLocationBtnStyle now compare against this reported
						// center.
						lat = geos[0];
						log = geos[1];
						listener.onInfoConfirm(null, geos[0], geos[1], geos[2]);
					}
				}
			}
			break;
			case R.id.actionView: {
				if (actionCallback != null)
					actionCallback.callback(actionView);
				break;
			}
			case R.id.mapComponent: {
				expandComponent();
				break;
			}
			case R.id.expandCollapseBtn: {
				// The button's tag serves as the expanded flag: expandComponent sets it to an
				// empty string, collapseComponent clears it to null.
				if (expandCollapseBtn.getTag() != null) {
					collapseComponent();
				} else {
					expandComponent();
				}
				break;
			}
		}
	}

	private void goFollower() {
		if (event.getID() >= 0) {
			Bundle paras = new Bundle();
			Intent intent = new Intent(getContext(), EventFollowerActivity.class);
			paras.putInt("id", event.getID());
			intent.putExtras(paras);
			getContext().startActivity(intent);
		}

	}

	public Double[] getLatLogRadius() {
		return mapComponent.getLatLogRadius();
	}

	public void setItems(List list) {
		mapComponent.setItems(list);
	}

	public void setLocationBtnStyle(Double lt, Double lg) {
		// Red when the point lies more than 50 from the reference center under distanceBetween,
		// black otherwise; expanding and collapsing both reset it to black.
		if (CommonDao.getInstance().distanceBetween(lat, log, lt, lg) > 50) {
			locationBtn.setImageResource(R.drawable.location_red);
		} else {
			locationBtn.setImageResource(R.drawable.location_black);
		}
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
		if (textView.getText() != null && textView.getText().toString().length() > 0) {

			Double[] geos = mapComponent.getLatLogRadius();
			listener.onInfoConfirm(textView.getText().toString(), geos[0], geos[1], geos[2]);
		}
		collapseComponent();

		CommonDao.getInstance().hideSoftKeyboard(textView);
		return false;
	}

	public interface OnInfoConfirmListener {

		void onInfoConfirm(String keyword, Double lat, Double log, Double radius);
	}

	@Override
	public void onLocationChanged(double lt, double lg, double radius) {
		Double[] geos = mapComponent.getLatLogRadius();
		listener.onInfoConfirm(keywordView.getText().toString(), geos[0], geos[1], geos[2]);
	}

	/**
	 * Expanded state: square map of device width, search bar and location button shown, geoBtn
	 * invisible but still taking space, and the action view removed.
	 */
	public void expandComponent() {
		queryBar.setVisibility(View.VISIBLE);
		locationBtn.setVisibility(View.VISIBLE);
		geoBtn.setVisibility(View.INVISIBLE);
		expandCollapseBtn.setImageResource(R.drawable.expand);
		mapComponent.setLayoutWH(CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width());
		locationBtn.setImageResource(R.drawable.location_black);
		actionView.setVisibility(View.GONE);
		expandCollapseBtn.setTag("");
	}

	public MapComponent getMapComponent() {
		return mapComponent;
	}

	/**
	 * Collapsed state: map height back to a third of the width, search bar and both location
	 * buttons gone, and the action view shown again.
	 */
	public void collapseComponent() {
		locationBtn.setVisibility(View.GONE);
		geoBtn.setVisibility(View.GONE);
		queryBar.setVisibility(View.GONE);
		expandCollapseBtn.setImageResource(R.drawable.collapse);
		expandCollapseBtn.setTag(null);
		mapComponent.setLayoutWH(CommonDao.getInstance().getDevice_width(), CommonDao.getInstance().getDevice_width() / 3);
		locationBtn.setImageResource(R.drawable.location_black);
		actionView.setVisibility(View.VISIBLE);
	}
}
