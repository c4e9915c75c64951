/*
 * Manages comment rows inside a LinearLayout rather than a ListView. setList, addComment,
 * removeComment and clear each update the comments list, the parallel viewList and the layout's
 * children together, so an index refers to the same comment in all three. Each row gets the click
 * and long-click listeners held at the time it is built. DataCache.tempComments tracks certain
 * comments: constructViewList adds those with negative IDs, addComment adds every comment it
 * receives, and clear removes them again.
 */
package com.garmeren.view.adaptor;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garmeren.R;
import com.garmeren.dao.DataCache;
import com.garmeren.model.Comment;
import com.garmeren.utils.DateUtils;
import com.garmeren.view.component.PlayButton;

import java.util.ArrayList;
import java.util.List;

public class CommentListItemAdapter extends BaseAdapter {
    private LinearLayout listView;
    private View.OnClickListener clickListener;
    private View.OnLongClickListener longClickListener;
    /**
     * Set by the host, for example from getIndexByView, and read by getLongClickObject without a
     * bounds check.
     */
    private int longClickIndex;
    private List<Comment> list = new ArrayList<Comment>();
    private List<View> viewList = new ArrayList<View>();
    private LayoutInflater mInflater;

    public CommentListItemAdapter(LinearLayout listView) {
        this.listView = listView;
        mInflater = LayoutInflater.from(listView.getContext());
    }

    public View.OnClickListener getClickListener() {
        return clickListener;
    }

    /**
     * Only rows created after this call get the listener, so set it before setList or addComment.
     */
    public void setOnClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public View.OnLongClickListener getLongClickListener() {
        return longClickListener;
    }

    public void setOnLongClickListener(View.OnLongClickListener longClickListener) {
        this.longClickListener = longClickListener;
    }

    public Comment getLongClickObject() {
        return list.get(longClickIndex);
    }

    public int getLongClickIndex() {
        return longClickIndex;
    }

    public void setLongClickIndex(int longClickIndex) {
        this.longClickIndex = longClickIndex;
    }

    public List<Comment> getList() {
        return list;
    }

    /**
     * clear first removes the old comments' cache entries and views. The given list object is then
     * used directly, so later additions and removals also change the caller's list.
     */
    public void setList(List<Comment> comments) {
        clear();
        list = comments;
        constructViewList();
    }

    /**
     * A new comment goes to index 0 of the list, the views and the layout, so it appears at the
     * top. It is cached whatever the sign of its ID.
     */
    public void addComment(Comment comment) {
        list.add(0, comment);
        View commentView = createView(comment);
        viewList.add(0, commentView);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels, so this leaves a 1 px gap above each row.
        layoutParams.setMargins(0, 1, 0, 0);
        commentView.setLayoutParams(layoutParams);
        listView.addView(commentView, 0);
        DataCache.tempComments.put(comment.getID(), comment);
    }

    /**
     * Uses the comment's list index for all three structures, so the comment must be in the list.
     */
    public void removeComment(Comment comment) {
        int i = list.indexOf(comment);
        list.remove(i);
        listView.removeView(viewList.get(i));
        viewList.remove(i);
    }

    public void clear() {
        for (Comment comment : list) {
            if (DataCache.tempComments.containsKey(comment.getID())) {
                DataCache.tempComments.remove(comment.getID());
            }
        }
        list = new ArrayList<Comment>();
        viewList.clear();
        listView.removeAllViews();
    }

    private void constructViewList() {
        viewList = new ArrayList<View>();
        if (list != null) {
            for (Comment info : list) {
                View commentView = createView(info);
                listView.addView(commentView);
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(0, 1, 0, 0);
                commentView.setLayoutParams(layoutParams);
                viewList.add(commentView);
                // When the list is rebuilt, only comments with negative IDs are cached.
                if (info.getID() < 0) {
                    DataCache.tempComments.put(info.getID(), info);
                }
            }
        }
    }

    /**
     * The text starts as "First Last: ". Without audio, the message is appended and the play
     * button is hidden. With audio, the button is shown with the duration, so 12 becomes 12". The
     * button sits below and centered when there is also a message, and to the right of the name
     * when there is none.
     */
    private View createView(Comment info) {
        View convertView = mInflater.inflate(R.layout.comment_item, null);
        ViewHolder holder = new ViewHolder();
        holder.cmt = (TextView) convertView.findViewById(R.id.commentTag);
        holder.time = (TextView) convertView.findViewById(R.id.timeTag);
        holder.btn = (PlayButton) convertView.findViewById(R.id.playTag);
        convertView.setTag(holder);

        holder.cmt.setText(info.getM_FirstName() + " " + info.getM_LastName() + ": ");
        if (info.getAudioUrl() != null && info.getAudioUrl().length() > 0) {
            holder.btn.setVisibility(View.VISIBLE);
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            holder.cmt.setLayoutParams(layoutParams);
            holder.btn.setSize(1);
            if (info.getDuration() != null && info.getDuration().length() > 0) {
                holder.btn.setText(info.getDuration() + "\"");
            } else {
                holder.btn.setText("");
            }
            if (info.getMessage() != null && info.getMessage().length() > 0) {
                RelativeLayout.LayoutParams btnLayoutParam = (RelativeLayout.LayoutParams) holder.btn.getLayoutParams();
                btnLayoutParam.addRule(RelativeLayout.BELOW, R.id.commentTag);
                btnLayoutParam.addRule(RelativeLayout.CENTER_HORIZONTAL);
                holder.cmt.setText(holder.cmt.getText() + info.getMessage());
            } else {
                RelativeLayout.LayoutParams btnLayoutParam = (RelativeLayout.LayoutParams) holder.btn.getLayoutParams();
                btnLayoutParam.addRule(RelativeLayout.RIGHT_OF, R.id.commentTag);
            }
        } else {
            holder.btn.setVisibility(View.GONE);
            holder.cmt.setText(holder.cmt.getText() + info.getMessage());
        }

        // Positive IDs have createDate converted by DateUtils.getTimeZoneMillis. For zero or
        // negative IDs, createDate holds epoch milliseconds as text and is parsed directly. Either
        // way, the elapsed time until now is formatted.
        if (info.getID() > 0) {
            holder.time.setText(DateUtils.parseBetweenTime(System.currentTimeMillis() - DateUtils.getTimeZoneMillis(info.getCreateDate())));
        } else {
            holder.time.setText(DateUtils.parseBetweenTime(System.currentTimeMillis() - Long.parseLong(info.getCreateDate())));
        }
        // The holder is the row's tag, so listeners and getPlayIcon can reach the comment and
        // controls through the view.
        holder.comment = info;

        convertView.setOnClickListener(clickListener);
        convertView.setOnLongClickListener(longClickListener);
        return convertView;
    }

    public int getCount() {
        return list.size();
    }

    public Comment getItem(int position) {
        return list.get(position);
    }

    /**
     * Finds the row view by identity and returns -1 if it is not one of this adapter's rows.
     */
    public int getIndexByView(View view) {
        return viewList.indexOf(view);
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        return viewList.get(position);
    }

    public PlayButton getPlayIcon(int position) {
        PlayButton btn = null;
        View view = viewList.get(position);
        ViewHolder holder = (ViewHolder) view.getTag();
        btn = holder.btn;
        return btn;
    }

    /**
     * 每条评论视图的控件持有类
     */
    public static class ViewHolder {
        public TextView cmt;
        public PlayButton btn;
        public TextView time;
        public Comment comment;
    }
}
