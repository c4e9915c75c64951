package com.garmeren.utils;

import com.garmeren.R;

/**
 * Shared constant tables.
 *
 * A "forward index" names an item kind in the forward, send and sort screens:
 * 0 photo, 1 like, 2 quiz, 3 chat, 4 map. FORWARDS, FORWARD_IDS, ADDITEMS and CONVERT_SHARE are
 * indexed by it.
 */
public class Constants {
	/** Admin permission codes, largest first; an event's admin flag is a sum of them. */
	public static final int[] ADMINCODES = { 8, 4, 2, 1 };

	/** Read-and-delete timer choices in seconds; "0" means no timer. */
	public static final String[] DURATIONS = { "0", "3", "5", "10", "15", "30", "60" };

	/** Longest voice recording, in milliseconds. */
	public static final int AUDIO_MAX_DURATION = 60000;

	/** Background colours of the theme tiles. */
	public static final int[] COLORS = { R.color.color1, R.color.color2, R.color.color3, R.color.color4,
			R.color.color5 };

	/** Server action forwarding an item, per forward index. */
	public static final String[] FORWARDS = { "forwardPhoto", "forwardLike", "forwardQuiz", "forwardChat",
			"forwardMap" };

	/** Name of the item id parameter, per forward index. */
	public static final String[] FORWARD_IDS = { "pid", "lid", "qid", "cid", "mid" };

	/** Server action adding (or, with the item id, updating) an item, per forward index. */
	public static final String[] ADDITEMS = { "addPhoto", "addLike", "addQuiz", "addChat", "addMap" };

	/**
	 * Forward index of each Entity type (Entity.TYPE_PHOTO 0, TYPE_MAP 1, TYPE_CHAT 2, TYPE_LIKE 3,
	 * TYPE_QUIZ 4).
	 */
	public static final int[] ENTITY_CONVERT_FORWARD = { 0, 4, 3, 1, 2 };

	/**
	 * Server item type (NudgeItem itemtype) of each forward index: photo 2, like 3, quiz 4,
	 * chat 6, map 5.
	 */
	public static final int[] CONVERT_SHARE = { 2, 3, 4, 6, 5 };
}
