/*
 * Shows one geo record as a tile: a static map image built from its coordinates, its title, its
 * address with how long ago it was taken, and an optional voice clip button. createTile sets the
 * event and geo record and then calls init, and init reads geoInfo throughout, so geoInfo must be
 * set before init runs. Before deciding whether to show the play button, init asks the database
 * for a cached voice path and, if there is one, copies it and its parsed duration into geoInfo. A
 * tap on the play button plays or stops the clip, any other tap opens a link or the map detail
 * screen, and a long press toggles a selection mark.
 */
package com.garmeren.view.component;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.DatabaseManager;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.Entity;
import com.garmeren.model.GeoInfo;
import com.garmeren.model.Operation;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.handler.RefreshHandler;

public class MapTile extends RelativeLayout implements View.OnClickListener, View.OnLongClickListener{
	private PhotoView photoView;
	private TextView titleTag,pointTag,priceTag,infoTag;
	private PlayButton playBtn;
	private GeoInfo geoInfo;
	private DeviceLocationInfo event;
	private RefreshHandler refreshHandler;
	/**
	 * Selection state starts unselected; isSelected reports this field rather than the View's own
	 * selected state.
	 */
	private boolean select = false;
	private ImageView selectedTag;
	/**
	 * Shown and hidden together with playBtn.
	 */
	private View blankView;
	
	public MapTile(Context context) {
		super(context);
	}
	
	public MapTile(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapTile(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public DeviceLocationInfo getEvent() {
		return event;
	}
	public GeoInfo getGeoInfo() {
		return geoInfo;
	}

	public void setGeoInfo(GeoInfo geoInfo) {
		this.geoInfo = geoInfo;
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public RefreshHandler getRefreshHandler() {
		return refreshHandler;
	}

	public void setRefreshHandler(RefreshHandler refreshHandler) {
		this.refreshHandler = refreshHandler;
	}
	
	/**
	 * photoView is only assigned in init or setPhotoView, so one of them must run before load or
	 * recycle.
	 */
	public void load(){
		photoView.load();
	}
	
	public void recycle(){
		photoView.recycle();
	}

	public void init(){
		blankView = this.findViewById(R.id.blankView);
		photoView = (PhotoView) this.findViewById(R.id.photoView);
		// The photo URL is the static map for this record's lat and log.
		photoView.setPhotoUrl(CodeUtils.parseStaticMapUrl(geoInfo.getLat(), geoInfo.getLog()));
		photoView.setOnClickListener(this);
		photoView.setOnLongClickListener(this);
		// Without a title, titleTag is never looked up, so it stays null and keeps the layout's
		// own visibility.
		if(geoInfo.getTitle()!=null){
			titleTag = (TextView) this.findViewById(R.id.titleTag);
			titleTag.setText(geoInfo.getTitle());
			titleTag.setVisibility(View.VISIBLE);
			titleTag.setOnClickListener(this);
			titleTag.setOnLongClickListener(this);
		}
		infoTag = (TextView) this.findViewById(R.id.infoTag);
		// The second line is the record's age: current time minus taken time in milliseconds, e.g.
		// taken 90000 ms ago passes 90000 to DateUtils.
		infoTag.setText(geoInfo.getAddress()+"\n"+DateUtils.parseBetweenTime(System.currentTimeMillis()-geoInfo.getTakenTime()));
		infoTag.setVisibility(View.VISIBLE);
		infoTag.setOnClickListener(this);
		infoTag.setOnLongClickListener(this);
		selectedTag = (ImageView) this.findViewById(R.id.selectedTag);
		playBtn = (PlayButton) this.findViewById(R.id.playBtn);
		// Must run before the audio check below, so a cached voice path can make the play button
		// appear even when geoInfo arrived without an audio URL.
		setAudioUrlFromCache();
		if(geoInfo.getAudioUrl()!=null && geoInfo.getAudioUrl().length()>0){
			playBtn.setVisibility(View.VISIBLE);
			blankView.setVisibility(View.VISIBLE);
			playBtn.setOnClickListener(this);
			playBtn.setOnLongClickListener(this);
			playBtn.setTag(geoInfo.getAudioUrl());
			if(geoInfo.getDuration()!=null){
				// Duration is followed by a double-quote mark, e.g. 12 shows as 12".
				playBtn.setText(geoInfo.getDuration()+"\"");
			}else{
				playBtn.setText("");
			}
		}else{
			playBtn.setVisibility(View.GONE);
			blankView.setVisibility(View.GONE);
		}
	}
	
	public static MapTile createTile(Context context,DeviceLocationInfo event,GeoInfo geoInfo){
		// Inflating with a null root means the layout's root attributes give no layout params
		// until the tile is added to a parent.
		MapTile tile = (MapTile) LayoutInflater.from(context).inflate(R.layout.map_frame, null);
		tile.setEvent(event);
		tile.setGeoInfo(geoInfo);
		tile.init();
		return tile;
	}
	
	/**
	 * Does nothing before init; otherwise makes the photo a square of the given size by changing
	 * its existing layout params, without requesting a layout itself.
	 */
	public void setImageSize(int size){
		if(photoView!=null){
			photoView.getLayoutParams().width=size;
			photoView.getLayoutParams().height=size;
		}
	}
	
	private void setAudioUrlFromCache(){
		// The cached voice path is keyed by following ID, item ID and the geo voice action.
		String audioUrl = DatabaseManager.getInstance(getContext()).getOperationPath(geoInfo.getFollowingID(), geoInfo.getID(), Operation.ACTION_GEO_VOICE);
		if(audioUrl!=null && audioUrl.length()>0){
			geoInfo.setAudioUrl(audioUrl);
			// The duration is parsed out of the path string itself.
			geoInfo.setDuration(CodeUtils.parseDuration(audioUrl));
		}
	}
	
	@Override
	public boolean onLongClick(View view) {
		toggleSelected();
		// Returning true consumes the long press, so no click follows it.
		return true;
	}
	
	@Override
	public void onClick(View view) {
		// Only the play button is a PlayButton, so taps on the photo, title or info all navigate.
		if(view instanceof PlayButton){
			AudioSwitchPlayer.playOrStopAudio(getContext(), geoInfo.getAudioUrl(), playBtn);
		}else{
			goGeoInfo();
		}
	}
	
	private void goGeoInfo(){
		// With a non-negative original ID and a from ID below -2, the record links elsewhere:
		// fromID -7, for example, opens link 7. All other cases open the map detail screen.
		if(geoInfo.getOriginalID()>=0 && geoInfo.getFromID()<-2){
			Entity.goLinkTo(getContext(), Math.abs(geoInfo.getFromID()),geoInfo.getTitle(),null);
		}else{
			Bundle paras = new Bundle();
			Intent intent = new Intent(getContext(), MapDetailActivity.class);
			paras.putInt("id", geoInfo.getFollowingID());
			paras.putInt("itemId", geoInfo.getID());
			intent.putExtras(paras);
			getContext().startActivity(intent);
		}
	}

	public PhotoView getPhotoView() {
		return photoView;
	}

	public void setPhotoView(PhotoView photoView) {
		this.photoView = photoView;
	}
	
	@Override
	public boolean isSelected() {
		return select;
	}

	public void toggleSelected(){
		select = !select;
		// selectedTag is found in init, so toggling needs init to have run.
		selectedTag.setVisibility(select?View.VISIBLE:View.GONE);
	}

	/**
	 * Repeats the audio part of init without reading the cache, so the play button can be
	 * refreshed after geoInfo's audio URL or duration changes.
	 */
	public void trigger() {
		if(geoInfo.getAudioUrl()!=null && geoInfo.getAudioUrl().length()>0){
			playBtn.setVisibility(View.VISIBLE);
			blankView.setVisibility(View.VISIBLE);
			playBtn.setOnClickListener(this);
			playBtn.setOnLongClickListener(this);
			playBtn.setTag(geoInfo.getAudioUrl());
			if(geoInfo.getDuration()!=null){
				playBtn.setText(geoInfo.getDuration()+"\"");
			}else{
				playBtn.setText("");
			}
		}else{
			playBtn.setVisibility(View.GONE);
			blankView.setVisibility(View.GONE);
		}
	}
}
