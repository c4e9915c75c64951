package com.garmeren.view.adaptor;

import com.garmeren.model.Chat;

import java.util.Comparator;

public class ChatComparator implements Comparator<Chat> {
    @Override
    public int compare(Chat chat1, Chat chat2) {
        // Chats with a missing date sort after chats with one. chat1 itself is not null-checked.
        boolean missing1 = chat1.getCreateDate() == null;
        boolean missing2 = chat2 == null || chat2.getCreateDate() == null;
        if (missing1 || missing2) {
            return missing1 == missing2 ? 0 : (missing1 ? 1 : -1);
        }
        // Turns "yyyy-MM-dd HH:mm:ss" style text into a number, e.g. "2020-01-02 03:04:05" gives
        // 20200102030405, so numeric order is time order. Equal dates return 0.
        long t1 = Long.parseLong(chat1.getCreateDate().replace(" ", "").replace("-", "").replace(":", ""));
        long t2 = Long.parseLong(chat2.getCreateDate().replace(" ", "").replace("-", "").replace(":", ""));
        return Long.compare(t1, t2);
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
