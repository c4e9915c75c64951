/*
 * Orders events for display. An event whose device ID matches the current device ID from CommonDao
 * comes first, then events with UI flag 4, then non-domain events before domain ones, and finally
 * events are ordered by device name, ignoring case.
 */
package com.garmeren.view.adaptor;

import com.garmeren.dao.CommonDao;
import com.garmeren.model.DeviceLocationInfo;

import java.util.Comparator;

public class EventComparator implements Comparator<DeviceLocationInfo> {

	@Override
	public int compare(DeviceLocationInfo event1, DeviceLocationInfo event2) {
		// 0 is the result for equal names; a null name sorts before a non-null name.
		int flag = 0;
		// If both events belong to the current device, neither return fires and the later rules
		// decide; the current device's event against any other gives -1.
		if (CommonDao.getInstance().getDevice_id().equals(event1.getDeviceID())) {
			if (!CommonDao.getInstance().getDevice_id().equals(event2.getDeviceID())) {
				return -1;
			}
		} else if (CommonDao.getInstance().getDevice_id().equals(event2.getDeviceID())) {
			return 1;
		}
		// events carrying UI flag 4 are listed first
		if (event1.hasUiFlags(4) != event2.hasUiFlags(4)) {
			if (!event1.hasUiFlags(4)) {
				return 1;
			}
			return -1;
		} else if (DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event1.getType()) || DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event2.getType())) {
			if (!event1.getType().equals(event2.getType())) {
				if (DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event1.getType())) {
					return 1;
				} else if (DeviceLocationInfo.DEVICETYPE_DOMAIN.equals(event2.getType())) {
					return -1;
				}
			}
			if (event1.getDeviceName() != null && event2.getDeviceName() != null) {
				flag = event1.getDeviceName().compareToIgnoreCase(event2.getDeviceName());
			} else if (event1.getDeviceName() != event2.getDeviceName()) {
				flag = event1.getDeviceName() == null ? -1 : 1;
			}
		} else {
			if (event1.getDeviceName() != null && event2.getDeviceName() != null) {
				flag = event1.getDeviceName().compareToIgnoreCase(event2.getDeviceName());
			} else if (event1.getDeviceName() != event2.getDeviceName()) {
				flag = event1.getDeviceName() == null ? -1 : 1;
			}
		}
		return flag;
	}

	@Override
	public boolean equals(Object o) {
		return false;
	}

}
