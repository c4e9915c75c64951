/*
 * Lists the followers of an event, each as a prebuilt row with a display name, a
 * check-in/check-out line and a coloured status icon. constructViewList builds every row at once
 * from followers and the current event, and getView returns the rows by position. setFollowers
 * rebuilds the rows but setEvent does not, so the "(host)" mark appears only when setEvent is
 * called before setFollowers. The two-argument constructor builds its rows while event is still
 * null.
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

public class EventFollowerListItemAdapter extends BaseAdapter {
	static class ViewHolder {
		TextView text;
		ImageView icon;
		TextView time;
		Integer id;
	}

	private LayoutInflater mInflater;
	private DeviceLocationInfo event;
	private List<DeviceLocationInfo> followers = new ArrayList<DeviceLocationInfo>();
	private List<View> viewList = new ArrayList<View>();

	public EventFollowerListItemAdapter(Context context) {
		mInflater = LayoutInflater.from(context);
	}

	public EventFollowerListItemAdapter(Context context, List<DeviceLocationInfo> fs) {
		mInflater = LayoutInflater.from(context);
		followers = fs;
		constructViewList();
	}

	public DeviceLocationInfo getEvent() {
		return event;
	}

	public void setEvent(DeviceLocationInfo e) {
		event = e;
	}

	public List<DeviceLocationInfo> getFollowers() {
		return followers;
	}

	public void setFollowers(List<DeviceLocationInfo> followers) {
		this.followers = followers;
		constructViewList();
	}

	/**
	 * Replaces viewList every time, so a null followers list leaves it empty.
	 */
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
				// Falls back to the email only when both names are null; otherwise the two names
				// are joined with a space.
				if (info.getFirstName() == null && info.getLastName() == null) {
					holder.text.setText(info.getEMail());
				} else {
					holder.text.setText(info.getFirstName() + " " + info.getLastName());
				}
				// The host is matched by email: a follower with the event's email gets "(host)"
				// appended to the name.
				if (event != null && event.getEMail() != null && event.getEMail().equals(info.getEMail())) {
					holder.text.setText(holder.text.getText() + "(host)");
				}
				holder.time.setText(getCurrentZoneTime(info.getm_CheckInDate(), info.getm_CheckOutDate()));
				// A confirmed follower inside the check window gets green. A confirmed follower
				// outside it, or with missing or unparseable times, gets grey. Any other confirm
				// flag gives orange.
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
	 * Gives "CheckIn:<time> CheckOut:<time>" with both times converted through DateUtils, or an
	 * empty string when either input is null.
	 */
	public String getCurrentZoneTime(String checkInTimeString, String checkOutTimeString) {
		String result = "";
		if (checkInTimeString != null && checkOutTimeString != null) {
			Long checkInTime = DateUtils.getTimeZoneMillis(checkInTimeString);
			Long checkOutTime = DateUtils.getTimeZoneMillis(checkOutTimeString);
			result += "CheckIn:" + DateUtils.parseDateString(checkInTime, null) + " CheckOut:" + DateUtils.parseDateString(checkOutTime, null);
		}
		return result;
	}

	/**
	 * True only when both strings are non-empty and now lies between check-in and check-out, both
	 * ends inclusive. For example, with check-in 09:00, check-out 17:00 and now 12:00 it returns
	 * true, but at 17:01 it returns false. Any exception while parsing yields false.
	 */
	private boolean validateCheckTime(String checkInTimeString, String checkOutTimeString) {
		boolean flag = false;
		if (checkInTimeString!=null && checkInTimeString.length()!=0 && checkOutTimeString!=null && checkOutTimeString.length()!=0) {
			try {
				Long nowTime = System.currentTimeMillis();
				Long checkInTime = DateUtils.getTimeZoneMillis(checkInTimeString);
				Long checkOutTime = DateUtils.getTimeZoneMillis(checkOutTimeString);
				if (checkInTime <= nowTime && checkOutTime >= nowTime) {
					flag = true;
				}
			} catch (Exception e) {

			}
		}
		return flag;
	}

	/**
	 * Reads the text back from the row's ViewHolder tag, so it matches what getCurrentZoneTime
	 * produced when the rows were built.
	 */
	public String getDescription(int position) {
		View v = viewList.get(position);
		ViewHolder h = (ViewHolder) v.getTag();
		return h.time.getText().toString();
	}

	@Override
	public int getCount() {
		return followers.size();
	}

	@Override
	public Object getItem(int position) {
		return followers.get(position);
	}

	public DeviceLocationInfo getFollower(int position) {
		return followers.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

}
