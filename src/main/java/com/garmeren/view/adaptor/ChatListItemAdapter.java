/*
 * Prepares a chat transcript for a list. setList, or the two-argument constructor, sorts the chats
 * with ChatComparator and builds one ChatTile per chat in advance. While building, it hides
 * timestamps and sender names that repeat. getView returns these tiles, and getSelected and
 * clearSelected read or reset the tiles' selection.
 */
package com.garmeren.view.adaptor;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.garmeren.model.Chat;
import com.garmeren.model.DeviceLocationInfo;
import com.garmeren.view.component.ChatTile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class ChatListItemAdapter extends BaseAdapter {
    private Context context;
    /**
     * Passed to each tile when it is created. setEvent does not rebuild, so it must be called
     * before setList to affect the tiles.
     */
    private DeviceLocationInfo event;
    private List<Chat> list = new ArrayList<>();
    private List<ChatTile> viewList;

    public ChatListItemAdapter(Context context) {
        this.context = context;
    }

    /**
     * Builds the tiles right away, while event is still null.
     */
    public ChatListItemAdapter(Context context, List<Chat> list) {
        this.context = context;
        this.list = list;
        constructViewList();
    }

    public DeviceLocationInfo getEvent() {
        return event;
    }

    public void setEvent(DeviceLocationInfo event) {
        this.event = event;
    }

    public void setList(List<Chat> chats) {
        list = chats;
        constructViewList();
    }

    public List<Chat> getList() {
        return list;
    }

    private void constructViewList() {
        viewList = new ArrayList<ChatTile>();
        if (list != null) {
            // Sorts the caller's list in place.
            Collections.sort(list, new ChatComparator());
            Long lastestTime = 0L;
            String lastestHost = "";
            for (Chat chat : list) {
                ChatTile tile = ChatTile.createTile(context, event, chat);
                viewList.add(tile);
                // A tile shows its time only if it is more than five minutes (300000 ms) from the
                // last shown time. Example: chats at 10:00, 10:03 and 10:06 show, hide and show,
                // because 10:06 is compared with 10:00.
                if (Math.abs(chat.getTakenTime() - lastestTime) > 5 * 60 * 1000) {
                    lastestTime = chat.getTakenTime();
                } else {
                    tile.toggleTime(false);
                }

                // When consecutive tiles have the same user name, the later ones hide it; a change
                // of user shows the name again.
                if (lastestHost.equals(tile.getUserName())) {
                    tile.toggleUser(false);
                } else {
                    lastestHost = tile.getUserName();
                }
            }
        }
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    public Chat getChat(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return viewList.get(position);
    }

    public List<ChatTile> getSelected() {
        List<ChatTile> selecteds = new ArrayList<ChatTile>();
        for (ChatTile tile : viewList) {
            if (tile.isSelected()) {
                selecteds.add(tile);
            }
        }
        return selecteds;
    }

    public void clearSelected() {
        for (ChatTile tile : viewList) {
            if (tile.isSelected()) {
                tile.toggleSelected();
            }
        }
    }
}
