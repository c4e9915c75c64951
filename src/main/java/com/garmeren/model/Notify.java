/*
 * Holds one event's notification counts for insights, chats, map entries, followers and photos,
 * together with a Since string, as plain getters and setters with no logic.
 */
package com.garmeren.model;

public class Notify {

	/**
	 * Kept as a raw string; nothing here parses or checks it.
	 */
	private String Since;
	/**
	 * The id and counts are boxed Integers that stay null until set, not zero.
	 */
	private Integer EventID;
	private Integer InsightNumber;
	private Integer ChatNumber;
	private Integer MapNumber;
	private Integer FollowerNumber;
	private Integer PhotoNumber;

	public String getSince() {
		return Since;
	}

	public void setSince(String since) {
		Since = since;
	}

	public Integer getEventID() {
		return EventID;
	}

	public void setEventID(Integer eventID) {
		EventID = eventID;
	}

	public Integer getInsightNumber() {
		return InsightNumber;
	}

	public void setInsightNumber(Integer insightNumber) {
		InsightNumber = insightNumber;
	}

	public Integer getChatNumber() {
		return ChatNumber;
	}

	public void setChatNumber(Integer chatNumber) {
		ChatNumber = chatNumber;
	}

	public Integer getMapNumber() {
		return MapNumber;
	}

	public void setMapNumber(Integer mapNumber) {
		MapNumber = mapNumber;
	}

	public Integer getFollowerNumber() {
		return FollowerNumber;
	}

	public void setFollowerNumber(Integer followerNumber) {
		FollowerNumber = followerNumber;
	}

	public Integer getPhotoNumber() {
		return PhotoNumber;
	}

	public void setPhotoNumber(Integer photoNumber) {
		PhotoNumber = photoNumber;
	}

}
