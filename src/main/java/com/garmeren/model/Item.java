/*
 * Turns an event's photos, chats and map entries, or a set of channels and device locations, into
 * flat Item records that each carry a TYPE_ code, a URL, a date and a title. The first
 * generateItemList filters entries through Entity.checkNudge and collects them in the order
 * photos, chats, map entries. It may add one map item built from the first valid location, then
 * sorts by modifyDate. The second generateItemList only drops entries that have no image URL and
 * keeps input order. Items are plain public-field holders with no shared state.
 */
package com.garmeren.model;

import com.garmeren.dao.CommonDao;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class Item {

	/**
	 * Codes stored in type; in this class the channel builder uses TYPE_CHANNEL for both channels
	 * and device locations, and TYPE_EVENT is never assigned.
	 */
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_MAP = 2;
	public static final int TYPE_CHANNEL = 3;
	public static final int TYPE_EVENT = 4;
	public Integer eventId;
	public Integer itemId;
	/**
	 * Holds the image URL for photos, the message text for chats, a static map URL built from
	 * coordinates for map items, and the cover or theme image for channel items.
	 */
	public String url;
	public int type;
	/**
	 * Compared as a plain string when sorting, so the string's format alone decides the order.
	 */
	public String modifyDate;
	public String title;

	public Item() {
		super();
	}

	public Item(Integer eventId, Integer itemId, String url, int type, String modifyDate, String title) {
		super();
		this.eventId = eventId;
		this.itemId = itemId;
		this.url = url;
		this.type = type;
		this.modifyDate = modifyDate;
		this.title = title;
	}

	/**
	 * Builds the items of photos, chats and map entries, sorted newest first.
	 * Without map entries, a map item is added for the first valid location found.
	 */
	public static List<Item> generateItemList(Integer eventId, List<Photo> pList, List<Chat> cList, List<GeoInfo> mList) {
		// First photo or chat (photos are checked before chats) whose coordinates pass
		// validateLocation; it is used only when no map entries are given.
		GeoCode geoCode = null;
		List<Item> items = new ArrayList<Item>();
		if(pList != null) {
			for (Photo p : pList) {
				// Skips entries flagged by checkNudge and photos whose title starts with "#"; a
				// null title is kept.
				if (!Entity.checkNudge(p.getOriginalID(), p.getFromID(), p.getAccountID()) && (p.getTitle() == null || !p.getTitle().startsWith("#"))) {
					Item item = new Item();
					item.eventId = eventId;
					item.title = p.getTitle();
					item.itemId = p.getID();
					item.type = TYPE_PHOTO;
					item.url = p.getUrl();
					item.modifyDate = p.getModifyDate();
					if (pList.indexOf(p) == 0) {
						item.modifyDate = item.modifyDate.replace("2", "4");
					} else if (pList.indexOf(p) == 1) {
						item.modifyDate = item.modifyDate.replace("2", "3");
					}
					items.add(item);
					// Checked after the item is added and only until the first hit, so later valid
					// locations are ignored.
					if (geoCode == null && CommonDao.getInstance().validateLocation(p.getLat(), p.getLog())) {
						geoCode = p;
					}
				}
			}
		}

		if(cList != null) {
			for (Chat c : cList) {
				if (!Entity.checkNudge(c.getOriginalID(), c.getFromID(), c.getAccountID())) {
					Item item = new Item();
					item.eventId = eventId;
					item.title = c.getTitle();
					item.itemId = c.getID();
					item.type = TYPE_CHAT;
					item.url = c.getMessage();
					item.modifyDate = c.getModifyDate();
					if (cList.indexOf(c) == 0) {
						item.modifyDate = item.modifyDate.replace("2", "4");
					} else if (cList.indexOf(c) == 1) {
						item.modifyDate = item.modifyDate.replace("2", "3");
					}
					items.add(item);
					if (geoCode == null && CommonDao.getInstance().validateLocation(c.getLat(), c.getLog())) {
						geoCode = c;
					}
				}

			}
		}

		if (mList != null && mList.size() > 0) {
			for (GeoInfo g : mList) {
				if (!Entity.checkNudge(g.getOriginalID(), g.getFromID(), g.getAccountID())) {
					// Drops map entries with a missing coordinate, a latitude or longitude of
					// exactly 0, or values outside ±90 and ±180; for example, latitude 0 with
					// longitude 12.5 is skipped.
					if (g.getLat() == null || g.getLog() == null || g.getLat() == 0 || g.getLat() > 90 || g.getLat() < -90
					    || g.getLog() == 0 || g.getLog() > 180 || g.getLog() < -180) {
						continue;
					}
					Item item = new Item();
					item.eventId = eventId;
					item.title = g.getTitle();
					item.itemId = g.getID();
					item.type = TYPE_MAP;
					item.url = CodeUtils.parseStaticMapUrl(g.getLat(), g.getLog());
					item.modifyDate = g.getModifydate();
					if (mList.indexOf(g) == 0) {
						item.modifyDate = item.modifyDate.replace("2", "4");
					} else if (mList.indexOf(g) == 1) {
						item.modifyDate = item.modifyDate.replace("2", "3");
					}
					items.add(item);
				}

			}
		}

		// The fallback runs only when mList is null or empty, not when every entry was filtered
		// out above; it gets itemId 0, an empty title and a date built from the current time.
		if ((mList == null || mList.size() == 0) && geoCode != null) {
			items.add(new Item(eventId, 0, CodeUtils.parseStaticMapUrl(geoCode.getLat(), geoCode.getLog()), TYPE_MAP, DateUtils.parseDateString(System.currentTimeMillis(),
					null).replace("2", "4"), ""));
		}

		// Sorts in descending case-insensitive string order because rhs is compared to lhs; for
		// example, "b" comes before "A".
		Collections.sort(items, new Comparator<Item>() {

			@Override
			public int compare(Item lhs, Item rhs) {

				if (lhs.modifyDate == null || rhs.modifyDate == null) {
					return 1;
				}

				return rhs.modifyDate.compareToIgnoreCase(lhs.modifyDate);
			}

		});

		return items;
	}

	/**
	 * Builds channel-type items from channels first and then device locations; itemId stays null
	 * and no sorting is done.
	 */
	public static List<Item> generateItemList(List<Channel> cList, List<DeviceLocationInfo> eList) {
		List<Item> items = new ArrayList<Item>();
		if(cList != null) {
			for (Channel c : cList) {
				// Channels with a null or empty cover URL produce no item.
				if (c.getM_CoverUrl() == null || c.getM_CoverUrl().length() <= 0) continue;
				Item item = new Item();
				item.eventId = c.getReferenceID();
				item.title = c.getM_ChannelTitle();
				item.type = TYPE_CHANNEL;
				item.url = c.getM_CoverUrl();
				item.modifyDate = c.getCreateDate();
				items.add(item);
			}
		}
		
		if(eList != null) {
			for (DeviceLocationInfo e : eList) {
				// Skips device locations with a negative ID or whose startup flag has the same
				// byte value as STARTUP_VIRTUAL.
				if (e.getID() < 0 || e.getStartUp().byteValue() == DeviceLocationInfo.STARTUP_VIRTUAL.byteValue()) continue;
				if (e.getThemeImageUrl() == null || e.getThemeImageUrl().length() <= 0) continue;
				Item item = new Item();
				// eventId carries the device location's own ID here.
				item.eventId = e.getID();
				item.title = e.getDeviceName();
				item.type = TYPE_CHANNEL;
				item.url = e.getThemeImageUrl();
				item.modifyDate = e.getCreateDate();
				items.add(item);
			}
		}
		
		return items;
	}
}
