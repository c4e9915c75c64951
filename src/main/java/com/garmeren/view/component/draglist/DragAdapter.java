package com.garmeren.view.component.draglist;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Adapter of a DragListView. While a row is dragged, its item carries MOVE_FLAG and is swapped
 * with each row it passes; reFlag clears the flag when it is dropped. getView is the subclass's.
 */
public abstract class DragAdapter extends BaseAdapter {
    protected Context context;
    protected List<DragMessage> mlist;

    public DragAdapter(Context context, ArrayList<DragMessage> list) {
        this.context = context;
        this.mlist = list;
    }

    @Override
    public int getCount() {
        return mlist != null ? mlist.size() : 0;
    }

    @Override
    public DragMessage getItem(int position) {
        return mlist.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Sets the flag (DragMessage.STATIC_FLAG or MOVE_FLAG) of the item at the position.
     */
    public void setFlag(int position, int flag) {
        mlist.get(position).flag = flag;
        notifyDataSetChanged();
    }

    /**
     * Moves the items at the two positions into each other's place.
     */
    public void swap(int srcPosition, int dragPosition) {
        Collections.swap(mlist, srcPosition, dragPosition);
        notifyDataSetChanged();
    }

    /**
     * Puts every item back to STATIC_FLAG.
     */
    public void reFlag() {
        for (DragMessage message : mlist) {
            message.flag = DragMessage.STATIC_FLAG;
        }
        notifyDataSetChanged();
    }

    /**
     * The position of the item, or -1 when it is not in the list.
     */
    public int getIndex(DragMessage message) {
        return mlist.indexOf(message);
    }
}
