/*
 * Shows Like items as title/description rows, inflating one view per item each time the list is
 * set. The list is kept by reference, and a caller-set long-click index picks the item returned by
 * getLongClickObject.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.Like;

import java.util.ArrayList;
import java.util.List;

public class LikeListItemAdapter extends BaseAdapter {

    static class ViewHolder {
        Integer id;
        TextView title;
        TextView description;
    }

    private LayoutInflater mInflater;
    private List<Like> list = new ArrayList<Like>();
    /**
     * Defaults to 0 until a caller sets it; with an empty list, getLongClickObject throws
     * IndexOutOfBoundsException.
     */
    private int longClickIndex;
    private List<View> viewList = new ArrayList<View>();

    public LikeListItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public LikeListItemAdapter(Context context, List<Like> fs) {
        mInflater = LayoutInflater.from(context);
        // Views are built only here and in setList, so items the caller adds to this list later
        // have no view until setList runs again.
        this.list = fs;
        this.constructViewList();
    }

    public Like getLongClickObject() {
        return list.get(longClickIndex);
    }

    public int getLongClickIndex() {
        return longClickIndex;
    }

    public void setLongClickIndex(int longClickIndex) {
        this.longClickIndex = longClickIndex;
    }

    public List<Like> getList() {
        return list;
    }

    public void setList(List<Like> followers) {
        this.list = followers;
        this.constructViewList();
    }

    private void constructViewList() {
        viewList = new ArrayList<View>();
        if (list != null) {
            for (Like info : list) {
                View convertView = mInflater.inflate(R.layout.title_description_item, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(holder);
                // A null or empty title shows "Untitled Photos"; the description shows the like's
                // content.
                holder.title.setText((info.getTitle() != null && info.getTitle().length() > 0) ? info.getTitle() : "Untitled Photos");
                holder.description.setText(info.getContent());
                viewList.add(convertView);
            }
        }
    }

    public int getCount() {
        return list.size();
    }

    public Like getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Returns the prebuilt view for this position; convertView is never reused.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewList.get(position);
    }

}
