/*
 * Orders device location entries by their spell string, ignoring case, for use wherever a
 * Comparator of these entries is needed.
 */
package com.garmeren.view.adaptor;

import com.garmeren.model.DeviceLocationInfo;

import java.util.Comparator;

public class SpellComparator implements Comparator<DeviceLocationInfo> {

    @Override
    public int compare(DeviceLocationInfo event1, DeviceLocationInfo event2) {
        return event1.getSpell().compareToIgnoreCase(event2.getSpell());
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

}
