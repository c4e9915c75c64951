package com.garmeren.view.adaptor;

import com.garmeren.model.DeviceLocationInfo;

import java.util.Comparator;

/**
 * Never returns 0, so equal names still get an order and the sort is not symmetric.
 */
public class TitleComparator implements Comparator<DeviceLocationInfo> {

    @Override
    public int compare(DeviceLocationInfo event1, DeviceLocationInfo event2) {
        // A null name on either side sorts the first argument first, whichever it is.
        if (event1.getDeviceName() == null || event2.getDeviceName() == null) {
            return -1;
        }
        if (event1.getDeviceName().compareToIgnoreCase(event2.getDeviceName()) > 0) {
            return 1;
        } else {
            return -1;
        }
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

}
