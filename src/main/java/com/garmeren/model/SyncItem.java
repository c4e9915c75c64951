/*
 * Mutable record of one sync entry, built by two factories that differ only in whether id is
 * filled in. Both set begin to the current time in milliseconds, leave end null, and set wifi and
 * location to BOOLEAN_TRUE, so these flags are stored as the ints 0 and 1 rather than as booleans.
 * toString prints every field on its own line and shows null for any field not set.
 */
package com.garmeren.model;

public class SyncItem {

	public static final int BOOLEAN_FALSE = 0;
	public static final int BOOLEAN_TRUE = 1;

	public Integer id;
	public Integer eventId;
	public String eventName;
	public String source;
	public Long begin, end;
	public Integer wifi, location;

	public static SyncItem generateItem(Integer itemEventId,
			String itemEventName, String itemSource) {
		SyncItem item = new SyncItem();
		item.eventId = itemEventId;
		item.eventName = itemEventName;
		item.source = itemSource;
		item.begin = System.currentTimeMillis();
		item.wifi = BOOLEAN_TRUE;
		item.location = BOOLEAN_TRUE;

		return item;
	}

	public static SyncItem generateItem(Integer itemId, Integer itemEventId,
			String itemEventName, String itemSource) {
		SyncItem item = new SyncItem();
		item.id = itemId;
		item.eventId = itemEventId;
		item.eventName = itemEventName;
		item.source = itemSource;
		item.begin = System.currentTimeMillis();
		item.wifi = BOOLEAN_TRUE;
		item.location = BOOLEAN_TRUE;

		return item;
	}

	@Override
	public String toString() {
		return "id : " + this.id + "\neventId : " + this.eventId
				+ "\neventName : " + this.eventName + "\nsource : "
				+ this.source + "\nbegin : " + this.begin + "\nend : "
				+ this.end + "\nwifi : " + this.wifi + "\nlocation : "
				+ this.location;
	}
}
