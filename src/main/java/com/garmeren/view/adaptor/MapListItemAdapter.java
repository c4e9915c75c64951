/*
 * Backs a list of map points whose rows are built once, when the list is set, and then handed back
 * unchanged by getView. Each row shows a title, an address with the elapsed time, a pin icon and
 * an action icon. The row position is stored as a tag on the clickable views, so onClick can send
 * a text tap to goMap, which opens MapDetailActivity, and an icon tap to playAudio. longClickIndex
 * is state shared by callers, getLongClickObject and setActionImage.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.model.GeoInfo;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.MapDetailActivity;
import com.garmeren.view.component.AudioSwitchPlayer;

import java.util.ArrayList;
import java.util.List;

public class MapListItemAdapter extends BaseAdapter implements View.OnClickListener {
	private Context context;
	private LayoutInflater mInflater;
	private List<GeoInfo> list = new ArrayList<GeoInfo>();
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Defaults to 0. getLongClickObject and setActionImage index list and viewList with it, so it
	 * must stay within 0..size-1 of the current list.
	 */
	private int longClickIndex;
	private DeviceLocationInfo event;

	public MapListItemAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
	}

	public MapListItemAdapter(Context context, List<GeoInfo> fs) {
		this.mInflater = LayoutInflater.from(context);
		this.context = context;
		this.list = fs;
		constructViewList();
	}

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public void setEvent(DeviceLocationInfo event) {
		this.event = event;
	}

	public GeoInfo getLongClickObject() {
		return this.list.get(longClickIndex);
	}

	public int getLongClickIndex() {
		return longClickIndex;
	}

	/**
	 * Reads the Integer position tag that constructViewList put on the title, detail and action
	 * views; a view without an Integer tag throws on the cast or unboxing.
	 */
	public void setLongClickIndex(View view) {
		this.longClickIndex = (Integer) view.getTag();
	}

	public void setLongClickIndex(int longClickIndex) {
		this.longClickIndex = longClickIndex;
	}

	public List<GeoInfo> getList() {
		return list;
	}

	/**
	 * Rows are built only here and in the constructor, so later edits to the list are shown only
	 * after another setList call.
	 */
	public void setList(List<GeoInfo> geoList) {
		this.list = geoList;
		constructViewList();
	}

	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (list != null) {
			for (GeoInfo info : list) {
				View convertView = mInflater.inflate(R.layout.icon_text_icon_item, null);
				ViewHolder holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.text);
				holder.detail = (TextView) convertView.findViewById(R.id.detail);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				holder.action = (ImageView) convertView.findViewById(R.id.action);
				convertView.setTag(holder);
				holder.title.setText(info.getTitle());
				// The address, when present, goes on its own line above the time since the point
				// was taken; for example, a takenTime 90000 ms before now passes 90000 to
				// parseBetweenTime.
				holder.detail.setText((info.getAddress()!=null?info.getAddress()+"\n":"")+DateUtils.parseBetweenTime(System.currentTimeMillis() - info.getTakenTime()));
				holder.title.setOnClickListener(this);
				holder.detail.setOnClickListener(this);
				// The position comes from indexOf, so equal items in the list all carry the first
				// one's position.
				holder.title.setTag(list.indexOf(info));
				holder.detail.setTag(list.indexOf(info));
				holder.action.setTag(list.indexOf(info));
				// Type 4 gets the yellow pin, and every other type gets the red one.
				if(info.getType() == 4)
					holder.icon.setImageResource(R.drawable.map_pin_yellow);
				else
					holder.icon.setImageResource(R.drawable.map_pin_red);
				// The audio icon is set only when an audio URL exists. The listener below is added
				// either way, and playAudio returns early for rows without audio.
				if(info.getAudioUrl() != null && info.getAudioUrl().length() > 0)
				{
					holder.action.setImageResource(R.drawable.audioplay);
				}
				holder.action.setOnClickListener(this);

				viewList.add(convertView);
			}
		}
	}
	
	/**
	 * Puts the audio icon back on the action view of the row at longClickIndex.
	 */
	public void setActionImage(){
		((ImageView)viewList.get(longClickIndex).findViewById(R.id.action)).setImageResource(R.drawable.audioplay);
	}

	public int getCount() {
		return list.size();
	}

	public GeoInfo getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ignores convertView and returns the row prebuilt for this position, so rows are never
	 * rebound.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

	static class ViewHolder {
		Integer id;
		TextView title;
		TextView detail;
		ImageView action;
		ImageView icon;
	}

	@Override
	public void onClick(View view) {
		// Title and detail are TextViews and open the map, while the action icon is an ImageView
		// and plays audio; the pin icon has no listener, so it never gets here.
		if (view instanceof TextView) {
			goMap(Integer.parseInt(view.getTag().toString()));
		} else if (view instanceof ImageView) {
			playAudio(Integer.parseInt(view.getTag().toString()), (ImageView) view);
		}
	}

	public void playAudio(Integer index, ImageView view) {
		GeoInfo info = list.get(index);
		if (info.getAudioUrl() == null || info.getAudioUrl().length() == 0)
			return;
		AudioSwitchPlayer.playOrStopAudio(context,info.getAudioUrl(),view);
	}
	
	
	public void goMap(Integer index){
		// An index at or past the end is ignored. The detail screen receives the item's following
		// ID as "id" and its own ID as "itemId".
		if(list!=null&&list.size()>index){
			GeoInfo geoInfo = list.get(index);
			Bundle paras = new Bundle();
			Intent intent = new Intent(this.context, MapDetailActivity.class);
			paras.putInt("id", geoInfo.getFollowingID());
			paras.putInt("itemId", geoInfo.getID());
			intent.putExtras(paras);
			this.context.startActivity(intent);
		}
	}
}
