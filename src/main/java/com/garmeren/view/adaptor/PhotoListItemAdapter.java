/*
 * Backs a list of photos with rows built up front. Each row shows the title, cut to 40 characters,
 * with the time since the photo was taken, and a PhotoView that starts on a blank placeholder and
 * loads from the photo's URL. getView returns the prebuilt row. recycle releases every row's image
 * and empties both lists, after which nothing is shown until setList is called.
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
import com.garmeren.model.Photo;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.PhotoView;

import java.util.ArrayList;
import java.util.List;

public class PhotoListItemAdapter extends BaseAdapter {
	private LayoutInflater mInflater;
	private List<Photo> list = new ArrayList<Photo>();
	private List<View> viewList = new ArrayList<View>();
	/**
	 * A plain position set by the caller; getClickObject reads list at this index, so it must be
	 * in range.
	 */
	private int clickIndex;

	public PhotoListItemAdapter(Context context) {
		this.mInflater = LayoutInflater.from(context);
	}

	public PhotoListItemAdapter(Context context, List<Photo> fs) {
		this.mInflater = LayoutInflater.from(context);
		this.list = fs;
		constructViewList();
	}

	/**
	 * Also empties the list handed to the constructor or setList, because the adapter keeps that
	 * reference rather than a copy.
	 */
	public void recycle() {
		if (viewList != null) {
			for (View view : viewList) {
				ViewHolder holder = (ViewHolder) view.getTag();
				holder.icon.recycle();
			}
			viewList.clear();
		}
		list.clear();
	}

	public Photo getClickObject() {
		return this.list.get(clickIndex);
	}

	public int getClickIndex() {
		return clickIndex;
	}

	public void setClickIndex(final int clickIndex) {
		this.clickIndex = clickIndex;
	}

	public List<Photo> getList() {
		return list;
	}

	public void setList(List<Photo> followers) {
		this.list = followers;
		constructViewList();
	}

	private void constructViewList() {
		viewList = new ArrayList<View>();
		if (list != null) {
			for (Photo info : list) {
				View convertView = mInflater.inflate(R.layout.photo_text_item, null);
				ViewHolder holder = new ViewHolder();
				holder.text = (TextView) convertView.findViewById(R.id.text);
				holder.icon = (PhotoView) convertView.findViewById(R.id.icon);
				// The placeholder stays until load() brings in the photo from its URL.
				holder.icon.setImageResource(R.drawable.blank_picture);
				convertView.setTag(holder);
				String title = info.getTitle();
				// A 55-character title keeps only its first 40 characters; titles of 40 or fewer
				// stay whole.
				if(title.length()>40){
					title = title.substring(0, 40);
				}
				// Elapsed time is now minus takenTime, worked out once when the row is built, so
				// it does not advance while the row is shown.
				title +="\n"+DateUtils.parseBetweenTime(System.currentTimeMillis() - info.getTakenTime());
				holder.text.setText( title);
				holder.icon.setScaleType(ImageView.ScaleType.CENTER_CROP);
				holder.icon.setPhotoUrl(info.getUrl());
				holder.icon.load();

				viewList.add(convertView);
				convertView.setTag(holder);
			}
		}
	}

	public int getCount() {
		return list.size();
	}

	public Photo getItem(int position) {
		return list.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * convertView is ignored, and the prebuilt row for the position is returned.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		return viewList.get(position);
	}

	static class ViewHolder {
		Integer id;
		TextView text;
		PhotoView icon;
	}
}
