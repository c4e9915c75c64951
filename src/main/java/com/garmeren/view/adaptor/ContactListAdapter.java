/*
 * Checklist adapter over maps that hold a "name" and a "data" value. setData inflates every row in
 * advance and stores each row's "data" value as its checkbox tag. checkItem toggles a box by
 * position, and getCheckedDatas collects the tags of checked boxes in row order. getView ignores
 * convertView and returns the prebuilt row.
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 自定义listView适配器
 */
public class ContactListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<Map<String, String>> mData = new ArrayList<Map<String, String>>();
    private List<View> viewList = new ArrayList<View>();
    private List<CheckBox> boxes = new ArrayList<CheckBox>();

    public ContactListAdapter(Context context) {
        this.mInflater = LayoutInflater.from(context);
    }

    /**
     * Like the friends adapter, rows are prebuilt, and a second call replaces the old rows.
     */
    public void setData(List<Map<String, String>> dataList) {
        this.mData = dataList;
        viewList.clear();
        boxes.clear();
        if (mData != null && mData.size() > 0) {
            for (Map<String, String> map : mData) {
                ViewHolder holder = new ViewHolder();
                View contentView = mInflater.inflate(R.layout.people_check_item, null);
                // The image is hidden, so rows show only the name and the address.
                contentView.findViewById(R.id.img).setVisibility(View.GONE);
                holder.title = (TextView) contentView.findViewById(R.id.title);
                holder.info = (TextView) contentView.findViewById(R.id.info);
                holder.cBox = (CheckBox) contentView.findViewById(R.id.box);
                holder.title.setText(map.get("name"));
                holder.info.setText(map.get("data"));
                // The tag holds the value that is returned later, so getCheckedDatas does not
                // depend on the text view.
                holder.cBox.setTag(map.get("data"));
                boxes.add(holder.cBox);
                viewList.add(contentView);
            }
        }
    }

    /**
     * Position must be within the rows; otherwise boxes.get throws.
     */
    public void checkItem(int index) {
        CheckBox box = boxes.get(index);
        box.toggle();
    }

    public List<String> getCheckedDatas() {
        List<String> tmlList = new ArrayList<String>();
        for (CheckBox box : boxes) {
            if (box.isChecked()) {
                // Example: rows tagged a, b and c, with rows 0 and 2 checked, return [a, c].
                tmlList.add(box.getTag().toString());
            }
        }
        return tmlList;
    }

    public int getCount() {
        // Unlike getView, this handles a null list and reports zero rows.
        return mData == null ? 0 : mData.size();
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
