/*
 * Shows a checkable list of DeviceLocationInfo events and reports which were checked. setData
 * eagerly inflates one row per event and fills two parallel lists, viewList and boxes, in data
 * order. getView hands back the prebuilt row for a position, checkItem toggles that row's box, and
 * getCheckedTitles and getCheckedDatas read the boxes back. Each row carries its event's device
 * name as the view tag and its ID as the box tag, and these tags are what the two getters return.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;

import java.util.ArrayList;
import java.util.List;

public class EventCheckboxListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<DeviceLocationInfo> mData = new ArrayList<DeviceLocationInfo>();
	private List<View> viewList = new ArrayList<View>();
	private List<CheckBox> boxes = new ArrayList<CheckBox>();

	public EventCheckboxListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	/**
	 * Keeps the given list reference rather than copying it, and clears both lists first so rows
	 * from an earlier call are dropped; with null or empty data no rows are built.
	 */
	public void setData(List<DeviceLocationInfo> dataList) {
		this.mData = dataList;
		viewList.clear();
		boxes.clear();
		if (mData != null && mData.size() > 0) {
			// Views and boxes are rebuilt from scratch on each call, so indices follow mData.
			for (final DeviceLocationInfo event : mData) {
				ViewHolder holder = new ViewHolder();
				View contentView = mInflater.inflate(R.layout.people_check_item, null);
				contentView.setTag(event.getDeviceName());
				holder.title = (TextView) contentView.findViewById(R.id.title);
				holder.info = (TextView) contentView.findViewById(R.id.info);
				holder.cBox = (CheckBox) contentView.findViewById(R.id.box);
				holder.title.setText(event.getDeviceName());
				holder.img = (ImageView) contentView.findViewById(R.id.img);
				holder.cBox.setTag(event.getID());
				// The type is tested first (mobile, then domain), and only events of neither type
				// reach the startUp tests. Comparing byteValue() compares numeric values, not
				// wrapper objects. If no branch matches, the row keeps the layout's own image and
				// text.
				if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue()) {
					if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue()) {
						holder.img.setImageResource(R.drawable.logo_facebook);
						holder.info.setText("Facebook");
					} else if (event.getWeekendFlag().byteValue() > DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue()) {
						holder.img.setImageResource(R.drawable.icon_link);
						holder.info.setText("Link Event");
					} else if (event.getRank() == 64) {
						holder.img.setImageResource(R.drawable.apple);
						holder.info.setText("IOS");
					} else if (event.getRank() == 65) {
						holder.img.setImageResource(R.drawable.android);
						holder.info.setText("Android");
					} else if (event.getRank() == 66) {
						holder.img.setImageResource(R.drawable.window);
						holder.info.setText("WindowPhone");
					} else {
						holder.img.setImageResource(R.drawable.group_device);
						holder.info.setText("Device Event");
					}
				} else if (event.getType().byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue()) {
					holder.img.setImageResource(R.drawable.group_domain);
					holder.info.setText("Domain Event");
				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_SUMMARY.byteValue()) {
					if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()) {
						holder.img.setImageResource(R.drawable.icon_private);
						holder.info.setText("Private Event");
					} else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_PUBLIC.byteValue()) {
						holder.img.setImageResource(R.drawable.icon_public);
						holder.info.setText("Public Event");
					} else if (event.getWeekendFlag().byteValue() == DeviceLocationInfo.WEEKFLAG_SOCIAL.byteValue()) {
						holder.img.setImageResource(R.drawable.icon_social);
						holder.info.setText("Social Event");
					} else {
						holder.img.setImageResource(R.drawable.icon_recurring);
						holder.info.setText("Social Event");
					}

				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_PHOTO.byteValue()) {
					holder.img.setImageResource(R.drawable.group_photo);
					holder.info.setText("Album");
				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_ACTIVITY.byteValue()) {
					holder.img.setImageResource(R.drawable.group_chat);
					holder.info.setText("You & Me");
				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_MAP.byteValue()) {
					holder.img.setImageResource(R.drawable.group_map);
					holder.info.setText("Map");
				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_QUIZ.byteValue()) {
					holder.img.setImageResource(R.drawable.group_forum);
					holder.info.setText("Service");
				} else if (event.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_FAVOIRITE.byteValue()) {
					holder.img.setImageResource(R.drawable.group_favorite);
					holder.info.setText("Trend");
				}

				boxes.add(holder.cBox);
				viewList.add(contentView);
			}
		}
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

	/**
	 * position indexes boxes in data order; a position outside 0..size-1 makes List.get throw
	 * IndexOutOfBoundsException.
	 */
	public void checkItem(final int position) {
		CheckBox box = boxes.get(position);
		box.toggle();
	}

	/**
	 * Returns the device names of checked rows in list order; indexOf recovers each box's index so
	 * viewList can supply the matching tag.
	 */
	public List<String> getCheckedTitles() {
		List<String> tmlList = new ArrayList<String>();
		for (CheckBox box : boxes) {
			if (box.isChecked()) {
				int i = boxes.indexOf(box);
				String title = viewList.get(i).getTag().toString();
				tmlList.add(title);
			}
		}
		return tmlList;
	}

	/**
	 * Returns the IDs of checked rows as strings in list order, or an empty list when nothing is
	 * checked.
	 */
	public List<String> getCheckedDatas() {
		List<String> tmlList = new ArrayList<String>();
		for (CheckBox box : boxes) {
			if (box.isChecked()) {
				tmlList.add(box.getTag().toString());
			}
		}
		return tmlList;
	}

	/**
	 * Used only while building rows in setData; it is not stored on the views.
	 */
	public final class ViewHolder {
		public TextView title;
		public TextView info;
		public CheckBox cBox;
		public ImageView img;
	}

}
