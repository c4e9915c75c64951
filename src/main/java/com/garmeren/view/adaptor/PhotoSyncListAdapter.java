/*
 * Shows sync jobs as a list whose rows are built once, when the list is set. Each row labels the
 * job's begin and end dates, its source and event name, its Wi-Fi-only and photo-location options,
 * and the next sync time. Labels come from string resources through ApplicationContext. The next
 * sync time is read from CommonDao while the rows are built, so every row shows the same value,
 * and it changes only when setList runs again.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.model.SyncItem;
import com.garmeren.utils.DateUtils;

import java.util.ArrayList;
import java.util.List;

public class PhotoSyncListAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<SyncItem> list = new ArrayList<SyncItem>();
	private List<View> viewList = new ArrayList<View>();
	/**
	 * Set by the caller; getLongClickObject reads list at this index, so it must be within range.
	 */
	private int longClickIndex;

	public PhotoSyncListAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	public PhotoSyncListAdapter(Context context, List<SyncItem> fs) {
		this.mInflater = LayoutInflater.from(context);
		this.list = fs;
		constructViewList();
	}

	public SyncItem getLongClickObject() {
		return this.list.get(longClickIndex);
	}

	public int getLongClickIndex() {
		return longClickIndex;
	}

	public void setLongClickIndex(final int longClickIndex) {
		this.longClickIndex = longClickIndex;
	}

	public List<SyncItem> getList() {
		return list;
	}

	public void setList(List<SyncItem> items) {
		this.list = items;
		constructViewList();
	}

	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (list != null) {
			for (SyncItem info : list) {
				View convertView = mInflater.inflate(R.layout.sync_item, null);
				ViewHolder holder = new ViewHolder();
				// Tagging before the fields are filled works because the tag holds this same
				// holder object.
				convertView.setTag(holder);
				holder.beginView = (TextView) convertView.findViewById(R.id.beginView);
				holder.endView = (TextView) convertView.findViewById(R.id.endView);
				holder.fromView = (TextView) convertView.findViewById(R.id.fromView);
				holder.toView = (TextView) convertView.findViewById(R.id.toView);
				holder.optionView = (TextView) convertView.findViewById(R.id.optionView);
				//next sync is 3 minutes after the last sync time
				holder.nextView = (TextView) convertView.findViewById(R.id.nextView);
				
				// Both begin and end are formatted by parseDateString with null as the second
				// argument.
				holder.beginView.setText(
						ApplicationContext.getResString(R.string.BEGIN)
						+ ":"
						+ DateUtils.parseDateString(info.begin,
								null));

				holder.endView.setText(
						ApplicationContext.getResString(R.string.END)
						+ ":"
						+ DateUtils.parseDateString(info.end,
								null));

				holder.fromView.setText(
						ApplicationContext.getResString(R.string.FROM)
						+ ":"
						+ info.source);

				holder.toView.setText(
						ApplicationContext.getResString(R.string.TO)
						+ ":"
						+ info.eventName);

				// Only the value 1 shows YES; 0 or any other value shows NO, for wifi and location
				// alike. For example, wifi 1 and location 0 give the WIFI_ONLY text with YES,
				// followed by the PHOTO_LOCATION text with NO.
				holder.optionView.setText(
						ApplicationContext.getResString(R.string.WIFI_ONLY)
						+ ":"
						+ (info.wifi==1?
								ApplicationContext.getResString(R.string.YES)
								:ApplicationContext.getResString(R.string.NO))
								+", "
								+ApplicationContext.getResString(R.string.PHOTO_LOCATION)
								+ ":"
								+ (info.location==1?
										ApplicationContext.getResString(R.string.YES)
										:ApplicationContext.getResString(R.string.NO)));
				
				// 1000*60*3 is 180000 ms, so a last sync time T shows as T + 180000. CommonDao is
				// asked once per row during the build.
				holder.nextView.setText(ApplicationContext.getResString(R.string.NEXT_SYNC)
						+ ":"
						+ DateUtils.parseDateString(CommonDao.getInstance().getSyncTime()+1000*60*3, null));
				
				viewList.add(convertView);
			}
		}
	}

	public int getCount() {
		return list.size();
	}

	public SyncItem getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the prebuilt row; convertView is not used.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

	static class ViewHolder {
		Integer id;
		TextView beginView;
		TextView endView;
		TextView nextView;
		TextView fromView;
		TextView toView;
		TextView optionView;
	}
}
