/*
 * Orders DeviceLocationInfo entries with the newest first. compare gives a non-zero result only
 * when neither entry has transfer info and neither is a virtual startup; in every other case it
 * reports the two as equal. The two static methods are bubble sorts that put green tiles ahead of
 * other entries, then order each group by creation date descending or by indexInList ascending.
 */
package com.garmeren.view.adaptor;

import com.garmeren.model.DeviceLocationInfo;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class MCreateDateComparator implements Comparator<DeviceLocationInfo> {
    /**
     * Example: item1 dated 100 and item2 dated 200 gives 1, so item2 sorts before item1.
     */
    public int compare(DeviceLocationInfo item1, DeviceLocationInfo item2) {
        int ret = 0;
        if (item1.getTransferInfo() == null && item2.getTransferInfo() == null && DeviceLocationInfo.STARTUP_VIRTUAL.byteValue() != item1.getStartUp().byteValue() && DeviceLocationInfo.STARTUP_VIRTUAL.byteValue() != item2.getStartUp().byteValue()) {
            // Equal dates compare as 0.
            if (item2.getm_CreateDate() > item1.getm_CreateDate())
                ret = 1;
            else if (item2.getm_CreateDate() < item1.getm_CreateDate())
                ret = -1;
        }
        return ret;
    }

    @Override
    public boolean equals(Object o) {
        // Returns false for every object, including this comparator itself.
        return false;
    }

    /**
     * A swap happens only on a strictly greater key, so entries with equal keys keep their order,
     * and after pass i the last i positions are settled. Example: [plain date 5, green date 1,
     * green date 9] becomes [green 9, green 1, plain 5].
     */
    public static void sort(List<DeviceLocationInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                DeviceLocationInfo item1 = list.get(j);
                DeviceLocationInfo item2 = list.get(j + 1);
                int type1 = getEventType(item1);
                int type2 = getEventType(item2);
                if (type2 > type1) {
                    Collections.swap(list, j, j + 1);
                } else if (type1 == type2) {
                    if (item2.getm_CreateDate() > item1.getm_CreateDate()) {
                        Collections.swap(list, j, j + 1);
                    }
                }
            }
        }
    }

    /**
     * Same passes as sort, but ties within a group are ordered by indexInList ascending, which
     * restores their recorded list order.
     */
    public static void sortOriginal(List<DeviceLocationInfo> list) {
        for (int i = 0; i < list.size(); i++) {
            for (int j = 0; j < list.size() - i - 1; j++) {
                DeviceLocationInfo item1 = list.get(j);
                DeviceLocationInfo item2 = list.get(j + 1);
                int type1 = getEventType(item1);
                int type2 = getEventType(item2);
                if (type2 > type1) {
                    Collections.swap(list, j, j + 1);
                } else if (type1 == type2) {
                    if (item2.indexInList < item1.indexInList) {
                        Collections.swap(list, j, j + 1);
                    }
                }
            }
        }
    }

    /**
     * Sort key: 2 for green tiles, 0 for all others, so green tiles move to the front.
     */
    private static int getEventType(DeviceLocationInfo event) {
        int y = 0;
        if (event.isGreenTile()) {
            y += 2;
        }
        return y;
    }

}
