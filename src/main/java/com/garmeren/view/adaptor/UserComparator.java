/*
 * Orders device location entries by "first last" name, ignoring case; a null part becomes the text
 * "null" through concatenation, so a null first name with last name Li compares as "null Li".
 */
package com.garmeren.view.adaptor;

import com.garmeren.model.DeviceLocationInfo;

import java.util.Comparator;

public class UserComparator implements Comparator<DeviceLocationInfo> {

    @Override
    public int compare(DeviceLocationInfo event1, DeviceLocationInfo event2) {
        String name1 = event1.getFirstName() + " " + event1.getLastName();
        String name2 = event2.getFirstName() + " " + event2.getLastName();
        // Equal names give 0, so swapping the arguments reverses the result.
        return name1.compareToIgnoreCase(name2);
    }

    @Override
    public boolean equals(Object object) {
        return false;
    }

}
