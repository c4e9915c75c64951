package com.garmeren.model;

/**
 * me, follow, now and discover are tri-state style flags. They use 1 for yes and -1 for no, not
 * booleans.
 */
public class Model {

	private Integer id;
	private Integer eventId;
	private String json;
	private Integer me;
	private Integer follow;
	private Integer now;
	private Integer discover;

	/**
	 * No is -1, not 0, so a stored 0 matches neither constant.
	 */
	private static final Integer BOOLEAN_YES = 1;
	private static final Integer BOOLEAN_NO = -1;

	/**
	 * All flags start as BOOLEAN_NO, so a new Model never has null flags unless a setter is given
	 * null.
	 */
	public Model() {
		super();
		me = BOOLEAN_NO;
		follow = BOOLEAN_NO;
		now = BOOLEAN_NO;
		discover = BOOLEAN_NO;
	}

	/**
	 * @return the id
	 */
	public Integer getId() {
		return id;
	}

	/**
	 * @param id
	 *            the id to set
	 */
	public void setId(Integer id) {
		this.id = id;
	}

	/**
	 * @return the eventId
	 */
	public Integer getEventId() {
		return eventId;
	}

	/**
	 * @param eventId
	 *            the eventId to set
	 */
	public void setEventId(Integer eventId) {
		this.eventId = eventId;
	}

	/**
	 * @return the json
	 */
	public String getJson() {
		return json;
	}

	/**
	 * @param json
	 *            the json to set
	 */
	public void setJson(String json) {
		this.json = json;
	}

	/**
	 * @return the me
	 */
	public Integer getMe() {
		return me;
	}

	/**
	 * @param me
	 *            the me to set
	 */
	public void setMe(Integer me) {
		this.me = me;
	}

	/**
	 * @return the follow
	 */
	public Integer getFollow() {
		return follow;
	}

	/**
	 * @param follow
	 *            the follow to set
	 */
	public void setFollow(Integer follow) {
		this.follow = follow;
	}

	/**
	 * @return the now
	 */
	public Integer getNow() {
		return now;
	}

	/**
	 * @param now
	 *            the now to set
	 */
	public void setNow(Integer now) {
		this.now = now;
	}

	/**
	 * @return the discover
	 */
	public Integer getDiscover() {
		return discover;
	}

	/**
	 * @param discover
	 *            the discover to set
	 */
	public void setDiscover(Integer discover) {
		this.discover = discover;
	}




}
