/*
 * Holds one auto-response record as public mutable fields, with int codes 0 to 4 for its type.
 */
package com.garmeren.model;

public class AutoResponse {
	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_CHAT = 1;
	public static final int TYPE_MAP = 2;
	public static final int TYPE_LIKE = 3;
	public static final int TYPE_QUIZ = 4;

	public Integer id;
	public Integer eventId;
	public Integer itemId;
	public String keyword;
	public String json;
	public Integer type;
	public Long time;

	/**
	 * Sets every field except id, which stays null.
	 */
	public AutoResponse(Integer eventId, Integer itemId, String keyword,
			String json, Integer type, Long time) {
		super();
		this.eventId = eventId;
		this.itemId = itemId;
		this.keyword = keyword;
		this.json = json;
		this.type = type;
		this.time = time;
	}

	public AutoResponse() {
		super();
	}

}
