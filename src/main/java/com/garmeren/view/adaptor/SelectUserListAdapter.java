/*
 * Builds one check-item row per user up front and hands the list those same rows, so each
 * checkbox's state lives in the stored views rather than in the data. setData inflates each row,
 * hides its image and info views, shows the account name and tags the checkbox with the account
 * id. checkItem toggles a row's box by position, and getCheckedDatas reads the tags of checked
 * boxes back as strings. getView ignores convertView, so rows are never recycled and their checks
 * survive scrolling.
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
import com.garmeren.model.User;

import java.util.ArrayList;
import java.util.List;

public class SelectUserListAdapter extends BaseAdapter {
    private List<User> mData = new ArrayList<User>();
    private LayoutInflater mInflater;
    /**
     * One inflated row per entry of mData, at the same index; getView serves rows straight from
     * here.
     */
    private List<View> viewList = new ArrayList<View>();
    /**
     * Checkbox of each row at the same index as its user; checkItem and getCheckedDatas both read
     * this list, not mData.
     */
    private List<CheckBox> boxes = new ArrayList<CheckBox>();

    public SelectUserListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Each call rebuilds boxes and viewList from the new list, so positions stay in step with
     * mData; a null list makes getCount throw.
     */
    public void setData(List<User> dataList){
        this.mData = dataList;
        boxes.clear();
        viewList.clear();
        if (mData != null && mData.size() > 0) {
            for (User user : mData) {
                ViewHolder holder = new ViewHolder();
                View contentView = mInflater.inflate(R.layout.people_check_item, null);
                contentView.findViewById(R.id.img).setVisibility(View.GONE);
                holder.title = (TextView)contentView.findViewById(R.id.title);
                holder.info = (TextView)contentView.findViewById(R.id.info);
                holder.cBox = (CheckBox)contentView.findViewById(R.id.box);
                holder.title.setText(user.accountName);
                holder.info.setVisibility(View.GONE);
                // The tag carries the account id so getCheckedDatas can recover it from the
                // checkbox alone.
                holder.cBox.setTag(user.accountId);
                boxes.add(holder.cBox);
                viewList.add(contentView);
            }
        }
    }

    /**
     * Position must be below the user count from the last setData, or boxes.get throws
     * IndexOutOfBoundsException.
     */
    public void checkItem(int position){
        CheckBox box = boxes.get(position);
        box.toggle();
    }

    public List<String> getCheckedDatas(){
        List<String> tmlList = new ArrayList<String>();
        // Results follow list order: with users A, B, C and only B and C checked, the result is
        // [id of B, id of C].
        for (CheckBox box : boxes){
            if (box.isChecked()){
                tmlList.add(box.getTag().toString());
            }
        }
        return tmlList;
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
        // Returns the prebuilt row for the position, keeping its checkbox state.
        return viewList.get(position);
    }

    public final class ViewHolder {
        public ImageView img;
        public TextView info;
        public TextView title;
        public CheckBox cBox;
    }

}
