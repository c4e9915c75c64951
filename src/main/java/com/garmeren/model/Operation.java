package com.garmeren.model;

/**
 * A pending operation, one row of table garmeren_opera, sent later by CacheService.
 * In memory the id is the negated row id (see DatabaseManager.saveOrUpdateOpera); localId is
 * the negated id of an event not yet created on the server.
 */
public class Operation {
	public static final Integer ACTION_ADD_EVENT = 1;
	public static final Integer ACTION_ADD_TEXT = 2;
	public static final Integer ACTION_ADD_VOICE = 3;
	public static final Integer ACTION_ADD_PHOTO = 4;
	public static final Integer ACTION_ADD_PIN = 5;
	public static final Integer ACTION_ADD_QUIZ = 6;
	/**
	 * Comment actions are the Comment type + 10 (Comment.TYPE_EVENT 1 .. TYPE_CHAT 6), so that
	 * CacheService can query the range COMMENT_EVENT..COMMENT_CHAT and send action - 10.
	 */
	public static final Integer ACTION_COMMENT_EVENT = 11;
	public static final Integer ACTION_COMMENT_CHAT = 16;
	/**
	 * Audio notes added to existing items; CacheService queries the range LIKE_VOICE..CHAT_VOICE,
	 * so every *_VOICE action of an item lies inside it.
	 */
	public static final Integer ACTION_LIKE_VOICE = 21;
	public static final Integer ACTION_PHOTO_VOICE = 22;
	public static final Integer ACTION_QUIZ_VOICE = 23;
	public static final Integer ACTION_GEO_VOICE = 24;
	public static final Integer ACTION_CHAT_VOICE = 25;
	public static final Integer ACTION_ANSWER_TEXT = 31;
	public static final Integer ACTION_ANSWER_AUDIO = 32;

	private Integer id;
	private Integer localId;
	private Integer eventId;
	private Integer action;
	private String paras;
	private String localPath;
	private String url;
	private Integer retry;
	private Long time;
	private Long size;
	private Long duration;
	private Integer itemId;
	private String geocode;
	private String address;
	private Long uploadTime;
	private String to;

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getLocalId() {
		return localId;
	}

	public void setLocalId(Integer localId) {
		this.localId = localId;
	}

	public Integer getEventId() {
		return eventId;
	}

	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public String getParas() {
		return paras;
	}

	public void setParas(String paras) {
		this.paras = paras;
	}

	public String getLocalPath() {
		return localPath;
	}

	public void setLocalPath(String localPath) {
		this.localPath = localPath;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getRetry() {
		return retry;
	}

	public void setRetry(Integer retry) {
		this.retry = retry;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Long getSize() {
		return size;
	}

	public void setSize(Long size) {
		this.size = size;
	}

	public Long getDuration() {
		return duration;
	}

	public void setDuration(Long duration) {
		this.duration = duration;
	}

	public Integer getItemId() {
		return itemId;
	}

	public void setItemId(Integer itemId) {
		this.itemId = itemId;
	}

	public String getGeocode() {
		return geocode;
	}

	public void setGeocode(String geocode) {
		this.geocode = geocode;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public Long getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(Long uploadTime) {
		this.uploadTime = uploadTime;
	}

	public String getTo() {
		return to;
	}

	public void setTo(String to) {
		this.to = to;
	}
}
