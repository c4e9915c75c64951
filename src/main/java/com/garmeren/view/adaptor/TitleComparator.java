package com.garmeren.view.adaptor;

import com.garmeren.model.DeviceLocationInfo;

import java.util.Comparator;

/**
 * Orders by device name ignoring case; null names sort first and equal names compare as 0.
 */
public class TitleComparator implements Comparator<DeviceLocationInfo> {

    @Override
    public int compare(DeviceLocationInfo event1, DeviceLocationInfo event2) {
        // A null name sorts before any non-null name; two null names are equal.
        if (event1.getDeviceName() == null || event2.getDeviceName() == null) {
            return event1.getDeviceName() == null ? (event2.getDeviceName() == null ? 0 : -1) : 1;
        }
        return event1.getDeviceName().compareToIgnoreCase(event2.getDeviceName());
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

}
