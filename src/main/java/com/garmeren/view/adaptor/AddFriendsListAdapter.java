/*
 * Shows device location entries as a checklist. setData inflates every row in advance and keeps
 * three parallel lists (entries, rows, checkboxes) that share indexes. The host toggles rows by
 * position through checkItem, and getCheckedDatas maps each checked box back to its entry. getView
 * ignores convertView and returns the prebuilt row, so every row stays in memory.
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

/**
 * 自定义listView适配器
 */
public class AddFriendsListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<DeviceLocationInfo> eventList = new ArrayList<DeviceLocationInfo>();
    private List<View> viewList = new ArrayList<View>();
    private List<CheckBox> boxes = new ArrayList<CheckBox>();

    public AddFriendsListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Every row starts checked. Views and boxes are rebuilt on each call, so indexes line up
     * with eventList.
     */
    public void setData(List<DeviceLocationInfo> dataList) {
        this.eventList = dataList;
        viewList.clear();
        boxes.clear();
        if (eventList != null && eventList.size() > 0) {
            for (DeviceLocationInfo event : eventList) {
                ViewHolder holder = new ViewHolder();
                View contentView = mInflater.inflate(R.layout.people_check_item, null);
                // The image is hidden, so each row shows only the device name and the email.
                contentView.findViewById(R.id.img).setVisibility(View.GONE);
                holder.title = (TextView) contentView.findViewById(R.id.title);
                holder.info = (TextView) contentView.findViewById(R.id.info);
                holder.cBox = (CheckBox) contentView.findViewById(R.id.box);
                holder.cBox.setChecked(true);
                holder.title.setText(event.getDeviceName());
                holder.info.setText(event.getEMail());
                boxes.add(holder.cBox);
                viewList.add(contentView);
            }
        }
    }

    /**
     * The index is the list position. A value outside the boxes list throws
     * IndexOutOfBoundsException.
     */
    public void checkItem(int index) {
        CheckBox box = boxes.get(index);
        box.toggle();
    }

    public List<DeviceLocationInfo> getCheckedDatas() {
        List<DeviceLocationInfo> tmlList = new ArrayList<DeviceLocationInfo>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                // indexOf finds the box's own position in boxes, which is the same as its entry's
                // index. Example: with boxes 0 and 2 checked, entries 0 and 2 are returned in that
                // order.
                tmlList.add(eventList.get(boxes.indexOf(box)));
            }
        }
        return tmlList;
    }

    public int getCount() {
        return eventList.size();
    }

    public Object getItem(int position) {
        return null;
    }

    public long getItemId(int position) {
        return 0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return viewList.get(position);
    }

    public final class ViewHolder {
        public TextView title;
        public TextView info;
        public CheckBox cBox;
        public ImageView img;
    }

}
