/*
 * Orders DateItem objects using createDate's own compareTo, so the ordering is whatever that type
 * defines.
 */
package com.garmeren.view.adaptor;

import com.garmeren.model.DateItem;

import java.util.Comparator;

public class CreateDateComparator implements Comparator<DateItem> {
    @Override
    public int compare(DateItem item1, DateItem item2) {
        // Newest first: item2 is compared against item1. Null items or dates sort last.
        boolean has1 = item1 != null && item1.getCreateDate() != null;
        boolean has2 = item2 != null && item2.getCreateDate() != null;
        if (has1 && has2) {
            try {
                return item2.getCreateDate().compareTo(item1.getCreateDate());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // When only one item has a date, that item comes first.
        if (has1 != has2) {
            return has1 ? -1 : 1;
        }
        return 0;
    }

    @Override
    public boolean equals(Object o) {
        return false;
    }
}
