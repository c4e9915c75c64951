package com.garmeren.view.adaptor;

import com.garmeren.model.Chat;

import java.util.Comparator;

public class ChatComparator implements Comparator<Chat> {
    @Override
    public int compare(Chat chat1, Chat chat2) {
        // Any missing date sorts chat1 after chat2. chat1 itself is not null-checked.
        if (chat1.getCreateDate() == null || chat2 == null || chat2.getCreateDate() == null) {
            return 1;
        }
        // Turns "yyyy-MM-dd HH:mm:ss" style text into a number, e.g. "2020-01-02 03:04:05" gives
        // 20200102030405, so numeric order is time order. Equal dates return -1, never 0.
        long t1 = Long.parseLong(chat1.getCreateDate().replace(" ", "").replace("-", "").replace(":", ""));
        long t2 = Long.parseLong(chat2.getCreateDate().replace(" ", "").replace("-", "").replace(":", ""));
        return t1 > t2 ? 1 : -1;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
