/*
 * Shows an array of followers, one prebuilt row each, with a name and a coloured status icon. Rows
 * are rebuilt whenever the array is replaced through the constructor or setFollowers, and getView
 * returns them by position. The icon shows whether the follower is confirmed and whether the
 * current time falls inside their check-in window.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class FocusListAdapter extends BaseAdapter {
	static class ViewHolder {
		ImageView icon;
		Integer id;
		TextView text;
		TextView time;
	}

	private LayoutInflater mInflater;
	/**
	 * Starts as an empty array so getCount returns 0 before any followers are set.
	 */
	private DeviceLocationInfo[] followers = new DeviceLocationInfo[0];
	private List<View> viewList = new ArrayList<View>(); // 生成动态数组，并且转载数据

	public FocusListAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public FocusListAdapter(Context context, DeviceLocationInfo[] fs) {
		mInflater = LayoutInflater.from(context);
		this.followers = fs;
		this.constructViewList();
	}

	public DeviceLocationInfo[] getFollowers() {
		return followers;
	}

	public void setFollowers(DeviceLocationInfo[] followers) {
		this.followers = followers;
		this.constructViewList();
	}

	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (followers != null) {
			for (DeviceLocationInfo info : followers) {
				View convertView = mInflater.inflate(R.layout.event_follower_item, null);
				ViewHolder holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.time = (TextView) convertView.findViewById(R.id.description);
				holder.icon = (ImageView) convertView.findViewById(R.id.icon);
				convertView.setTag(holder);
				// The e-mail is shown only when both names are null; if just one name is null,
				// string concatenation prints "null" in its place.
				if(info.getFirstName()==null&&info.getLastName()==null){
					holder.text.setText(info.getEMail());
				}else{
					holder.text.setText(info.getFirstName()+" "+info.getLastName());
				}
				holder.time.setVisibility(View.GONE);
				int hei = 70;
				// Sets the text row's layout height directly, in pixels.
				holder.text.getLayoutParams().height = hei;

				// Unconfirmed followers get the orange icon whatever their times are; for
				// confirmed followers, validateCheckTime chooses between green and grey.
				if (DeviceLocationInfo.CONFIRMFLAG_YES.equals(info.getm_ConfirmFlag())) {
					if (validateCheckTime(info.getm_CheckInDate(), info.getm_CheckOutDate())) {
						holder.icon.setImageResource(R.drawable.green_ball);
					} else {
						holder.icon.setImageResource(R.drawable.grey_ball);
					}
				} else {
					holder.icon.setImageResource(R.drawable.orange_ball);
				}
				viewList.add(convertView);
			}
		}
	}

	/**
	 * Builds "CheckIn:<date> CheckOut:<date>" from the two strings after getTimeZoneMillis
	 * conversion, or returns "" if either string is null.
	 */
	private String getCurrentZoneTime(String checkInTimeString, String checkOutTimeString) {
		String result = "";
		if (checkInTimeString != null && checkOutTimeString != null) {
			Long checkInTime = DateUtils.getTimeZoneMillis(checkInTimeString);
			Long checkOutTime = DateUtils.getTimeZoneMillis(checkOutTimeString);
			result += "CheckIn:" + DateUtils.parseDateString(checkInTime, null) + " CheckOut:" + DateUtils.parseDateString(checkOutTime, null);
		}
		return result;
	}

	/**
	 * True only when both strings are non-empty, parse without error, and check-in <= now <=
	 * check-out; the endpoints count as inside. Example: check-in 10:00, check-out 12:00, now
	 * 11:00 gives true; now 12:30 gives false. Any exception gives false.
	 */
	private boolean validateCheckTime(String checkInTimeString, String checkOutTimeString) {
		boolean valid = false;
		if (checkInTimeString != null && checkInTimeString.length() != 0 && checkOutTimeString != null && checkOutTimeString.length() != 0) {
			try {
				Long nowTime = System.currentTimeMillis();
				Long checkInTime = DateUtils.getTimeZoneMillis(checkInTimeString);
				Long checkOutTime = DateUtils.getTimeZoneMillis(checkOutTimeString);
				if (checkInTime > nowTime) {
					return false;
				}
				if (checkOutTime < nowTime) {
					return false;
				}
				valid = true;
			} catch (Exception e) {
			}
		}
		return valid;
	}

	public int getCount() {
		return followers.length;
	}

	public Object getItem(int position) {
		return followers[position];
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Ignores convertView; position must be below the number of views built.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

}
