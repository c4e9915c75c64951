/*
 * Describes one entry of a portal menu (an icon given as a drawable id or a resource path, a label
 * and an action code) and builds the current list of entries from DataCache. getPortals starts
 * with three fixed entries, then walks DataCache.catagorys in order. For each category it uses
 * rank minus 10 as an index into the two parallel tables to pick the icon and action. Several
 * ranks are listed only when a matching DataCache counter is positive, and they get a "(n) "
 * prefix. convertVirtualType does the same rank-to-action lookup on its own, and getPortlatId
 * finds a category by its action.
 */
package com.garmeren.model;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.DataCache;

import java.util.ArrayList;
import java.util.List;

public class Portlat {

	// action for each virtual category, indexed by rank - 10
	public static final int[] VIRTUAL_TYPE_MAP = new int[] {
		6,
		27,
		28,
		31,
		29,
		30,
		34,
		33,
		32,
		35,
		36,
		26,
		13,
		14,
		15
	};
	/**
	 * Icons parallel to VIRTUAL_TYPE_MAP. Both tables have 15 entries, so ranks 10 to 24 index
	 * them and the same index gives an entry's icon and action.
	 */
	public static final int[] VIRTUAL_IMAGE_MAP = new int[] {
		R.drawable.item_msn,
		R.drawable.group_photo,
		R.drawable.group_chat,
		R.drawable.group_map,
		R.drawable.group_favorite,
		R.drawable.group_forum,
		R.drawable.group_device,
		R.drawable.icon_link,
		R.drawable.group_domain,
		R.drawable.group_calendar,
		R.drawable.redheart,
		R.drawable.group_invite,
		R.drawable.catagory_test,
		R.drawable.catagory_study,
		R.drawable.new_more
	};
	/**
	 * Many of these codes are values in VIRTUAL_TYPE_MAP; for example, index 7 (rank 17) holds
	 * ACTION_LINK, 33.
	 */
	public static final int ACTION_LINK = 33;
	public static final int ACTION_SHAKE = -1;
	public static final int ACTION_NOW = 0;
	public static final int ACTION_FOLLOW = 1;
	public static final int ACTION_ME = 2;
	public static final int ACTION_DISTANCE = 3;
	public static final int ACTION_QUERY = 4;
	public static final int ACTION_COLLECTION = 5;
	public static final int ACTION_FANS = 6;
	public static final int ACTION_CHANNEL = 7;
	public static final int ACTION_RECENT = 8;
	public static final int ACTION_DISCOVER = 9;
	public static final int ACTION_FAMILY = 10;
	public static final int ACTION_BUSSINESS = 11;
	public static final int ACTION_MOMENT = 12;
	public static final int ACTION_TEST = 13;
	public static final int ACTION_STUDY = 14;
	public static final int ACTION_BRIEF = 15;
	public static final int ACTION_PHOTO = 27;
	public static final int ACTION_CHAT = 28;
	public static final int ACTION_LIKE = 29;
	public static final int ACTION_QUIZ = 30;
	public static final int ACTION_MAP = 31;
	public static final int ACTION_DOMAIN = 32;
	public static final int ACTION_DEVICE = 34;
	public static final int ACTION_CALENDAR = 35;
	public static final int ACTION_SHARE = 36;
	public static final int ACTION_INVITE = 26;
	public static final int ACTION_FAVORITE = 37;
	public static final int ACTION_STICKER = 41;
	public static final int ACTION_SOCIAL = 42;
	private int iconResId;
	private int action;
	private String text;
	private String resPath;

	public Portlat() {

	}
	
	/**
	 * Entry with a drawable icon; resPath stays null.
	 */
	public Portlat(int icon, String text, int action) {
		this.iconResId = icon;
		this.text = text;
		this.action = action;
	}
	
	/**
	 * Entry whose icon is a resource path; iconResId stays 0.
	 */
	public Portlat(String resPath, String text, int action) {
		this.resPath = resPath;
		this.text = text;
		this.action = action;
	}

	public String getResPath() {
		return resPath;
	}

	public void setResPath(String resPath) {
		this.resPath = resPath;
	}

	public int getIconResId() {
		return iconResId;
	}

	public void setIconResId(int iconResId) {
		this.iconResId = iconResId;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public static List<Portlat> getPortals() {
		List<Portlat> portlats = new ArrayList<Portlat>();
		// Sum of the photo, chat, map and device counters, used to gate the like and quiz entries.
		// For example, 2+1+1+0 gives 4, which passes the count > 3 test.
		int count = DataCache.photoEventCount + DataCache.chatEventCount + DataCache.mapEventCount + DataCache.deviceEventCount;
		// The recent, me and all entries always come first, in this order, before any category
		// entry.
		portlats.add(new Portlat(R.drawable.clock, ApplicationContext.getResString(R.string.RECENT), ACTION_RECENT));
		portlats.add(new Portlat(R.drawable.icon_me, ApplicationContext.getResString(R.string.ME), ACTION_ME));
		portlats.add(new Portlat(R.drawable.icon_follow, ApplicationContext.getResString(R.string.ALL), ACTION_FOLLOW));
		for (DeviceLocationInfo event : DataCache.catagorys) {
			// Ranks of 25 or more are skipped, since VIRTUAL_TYPE_MAP.length is 15.
			if (event.getRank() < VIRTUAL_TYPE_MAP.length + 10) {
				// Rank 17 bypasses the tables and uses the category's own host photo URL and
				// OriginalID as icon and action. It is listed only for OriginalID 990 or 991 or a
				// positive vote number; for example, 3 votes on "X" gives the label "(3) X".
				if (event.getRank()==17){
					if (event.getOriginalID()==990 || event.getOriginalID()==991 || event.getVoteNumber()>0){
						portlats.add(new Portlat(event.getHostPhotoUrl(), (event.getVoteNumber()>0?("("+event.getVoteNumber()+") "):"")+event.getDeviceName(),event.getOriginalID()));
					}
				} else if (event.getRank() == 16) {
					// Ranks 16, 10, 18, 22, 21, 20, 23 and 24 are each listed only when their own
					// counter is positive, so the "(n) " prefix inside is always added. For
					// example, rank 16 is index 6, giving action 34 (ACTION_DEVICE).
					if (DataCache.deviceEventCount > 0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10], (DataCache.deviceEventCount>0?("("+DataCache.deviceEventCount+") "):"")+event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				} else if (event.getRank()==10){
					if (DataCache.friendEventCount>0) {
						// Rank 10 is index 0: action 6 (ACTION_FANS) with the item_msn icon, gated
						// on friendEventCount.
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.friendEventCount>0?("("+DataCache.friendEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				} else if (event.getRank()==18){
					if (DataCache.domainEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.domainEventCount>0?("("+DataCache.domainEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if(event.getRank()==22) {
					if (DataCache.testEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.testEventCount > 0 ? ("(" + DataCache.testEventCount + ") ") : "") + event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if(event.getRank()==21){
					if (DataCache.inviteEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.inviteEventCount > 0 ? ("(" + DataCache.inviteEventCount + ") ") : "") + event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if(event.getRank()==20){
					if (DataCache.shareEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.shareEventCount > 0 ? ("(" + DataCache.shareEventCount + ") ") : "") + event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if(event.getRank()==23) {
					if (DataCache.studyEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.studyEventCount > 0 ? ("(" + DataCache.studyEventCount + ") ") : "") + event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if(event.getRank()==24) {
					if (DataCache.briefEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.briefEventCount > 0 ? ("(" + DataCache.briefEventCount + ") ") : "") + event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				}else if (event.getRank()==14){
					// Like (rank 14, action 29) and quiz (rank 15, action 30) need both count
					// above 3 and their own counter positive.
					if (count > 3 && DataCache.likeEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.likeEventCount>0?("("+DataCache.likeEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				} else if (event.getRank()==15){
					if (count>3 && DataCache.quizEventCount>0) {
						portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.quizEventCount>0?("("+DataCache.quizEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
					}
				} else if (event.getRank()==11){
					// Photo, chat and map (ranks 11 to 13) are always listed. Their counter only
					// decides whether the "(n) " prefix appears.
					portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.photoEventCount>0?("("+DataCache.photoEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
				} else if (event.getRank()==12){
					portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.chatEventCount>0?("("+DataCache.chatEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
				} else if (event.getRank()==13){
					portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10],(DataCache.mapEventCount>0?("("+DataCache.mapEventCount+") "):"")+event.getDeviceName(),VIRTUAL_TYPE_MAP[event.getRank() - 10]));
				}
				else {
					// Rank 19, the one table rank not handled above, maps to action 35 with the
					// calendar icon and the bare name.
					portlats.add(new Portlat(VIRTUAL_IMAGE_MAP[event.getRank() - 10], event.getDeviceName(), VIRTUAL_TYPE_MAP[event.getRank() - 10]));
				}
			}
		}
		return portlats;
	}

	/**
	 * Maps a rank to its action through VIRTUAL_TYPE_MAP and returns -1 outside 10 to 24. For
	 * example, 13 gives 31 and 25 gives -1.
	 */
	public static int convertVirtualType(int type) {
		if (type - 10 < 0 || type - 10 >= VIRTUAL_TYPE_MAP.length) {
			return -1;
		} else {
			return VIRTUAL_TYPE_MAP[type - 10];
		}
	}

	/**
	 * Linear scan of DataCache.catagorys that returns the first category whose action matches, or
	 * null if none does.
	 */
	public static DeviceLocationInfo getPortlatId(int action) {
		for (DeviceLocationInfo info : DataCache.catagorys) {
			if (info.getAction() == action) {
				return info;
			}
		}
		return null;
	}
}
