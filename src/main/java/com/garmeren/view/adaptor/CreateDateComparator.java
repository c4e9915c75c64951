package com.garmeren.view.adaptor;

import com.garmeren.model.DateItem;

import java.util.Comparator;

public class CreateDateComparator implements Comparator<DateItem> {
    @Override
    public int compare(DateItem item1, DateItem item2) {
        // Newest first: item2 is compared against item1. Any null item or date returns 1.
        if (item1 != null && item2 != null && item1.getCreateDate() != null && item2.getCreateDate() != null) {
            try {
                return item2.getCreateDate().compareTo(item1.getCreateDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return 1;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
