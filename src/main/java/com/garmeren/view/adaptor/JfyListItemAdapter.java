/*
 * Shows Entity items as title/description rows, inflating one view per item whenever the list is
 * replaced. The list reference passed in is kept, not copied. Callers record a long-pressed
 * position with setLongClickIndex and later fetch that item through getLongClickObject.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.model.Entity;

import java.util.ArrayList;
import java.util.List;

public class JfyListItemAdapter extends BaseAdapter {

    static class ViewHolder {
        Integer id;
        TextView title;
        TextView description;
    }

    private LayoutInflater mInflater;
    private List<Entity> list = new ArrayList<Entity>();
    /**
     * Defaults to 0, so getLongClickObject on an empty list throws IndexOutOfBoundsException.
     */
    private int longClickIndex;
    private List<View> viewList = new ArrayList<View>();

    public JfyListItemAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    public JfyListItemAdapter(Context context, List<Entity> fs) {
        mInflater = LayoutInflater.from(context);
        // Later changes the caller makes to this list affect getCount and getItem, but the
        // prebuilt views change only when setList is called again.
        this.list = fs;
        this.constructViewList();
    }

    public Entity getLongClickObject() {
        return list.get(longClickIndex);
    }

    public int getLongClickIndex() {
        return longClickIndex;
    }

    public void setLongClickIndex(int longClickIndex) {
        this.longClickIndex = longClickIndex;
    }

    public List<Entity> getList() {
        return list;
    }

    public void setList(List<Entity> followers) {
        this.list = followers;
        this.constructViewList();
    }

    private void constructViewList() {
        viewList = new ArrayList<View>();
        if (list != null) {
            for (Entity info : list) {
                View convertView = mInflater.inflate(R.layout.title_description_item, null);
                ViewHolder holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.text);
                holder.description = (TextView) convertView.findViewById(R.id.description);
                convertView.setTag(holder);
                // A null or empty title shows "A photo"; the description is the creation date
                // string as stored.
                holder.title.setText((info.getTitle() != null && info.getTitle().length() > 0) ? info.getTitle() : "A photo");
                holder.description.setText(info.getCreateDate());
                viewList.add(convertView);
            }
        }
    }

    public int getCount() {
        return list.size();
    }

    public Entity getItem(int position) {
        return list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    /**
     * Ignores convertView and returns the view prebuilt for this position.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewList.get(position);
    }

}
