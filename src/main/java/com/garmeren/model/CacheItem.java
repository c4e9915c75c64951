/*
 * Describes one cached URL entry as a mutable bean whose type, status and priority are boxed
 * Integer codes taken from the class constants.
 */
package com.garmeren.model;

public class CacheItem {
	/**
	 * These constants are Integer objects, so compare them with equals; == on boxed values matches
	 * only while both come from the small-value cache.
	 */
	public static final Integer TYPE_PHOTO_LIST_URL = 0;
	public static final Integer TYPE_PHOTO_ITEM_URL = 1;

	public static final Integer STATUS_NO = 0;
	public static final Integer STATUS_BUSSING = 1;
	public static final Integer STATUS_OK = 2;

	public static final Integer PRIORITY_NOW = 0;
	public static final Integer PRIORITY_FOLLOW = 1;
	public static final Integer PRIORITY_ME = 2;
	public static final Integer PRIORITY_DISCOVER = 3;
	public static final Integer PRIORITY_FAILED = 100;

	private Integer id;
	private Integer type;// photolist item
	private String url;
	private String longurl;
	/**
	 * Starts at STATUS_NO, which the no-argument and four-argument constructors keep.
	 */
	private Integer status = STATUS_NO;
	private Integer priority;
	private Long time;
	private Integer photoCount;

	public CacheItem() {
		super();
	}

	/**
	 * Leaves status at STATUS_NO and leaves id, time and photoCount null until their setters are
	 * called.
	 */
	public CacheItem(Integer type, String url, String longurl, Integer priority) {
		super();
		this.type = type;
		this.url = url;
		this.longurl = longurl;
		this.priority = priority;
	}

	/**
	 * Same as the four-argument form but overrides the default status; passing null leaves status
	 * null.
	 */
	public CacheItem(Integer type, String url, String longurl, Integer status,
			Integer priority) {
		super();
		this.type = type;
		this.url = url;
		this.longurl = longurl;
		this.status = status;
		this.priority = priority;
	}

	public Integer getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(Integer photoCount) {
		this.photoCount = photoCount;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public String getLongurl() {
		return longurl;
	}

	public void setLongurl(String longurl) {
		this.longurl = longurl;
	}

	public Integer getId() {
		return id;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

}
