/*
 * Holds one entry's ids, title, audio link, counters, author names and dates, and converts it into
 * a generic Entity. Besides plain accessors, it implements the DateItem and IAudio interfaces.
 * parseUrl rewrites AudioUrl in place using FollowingID. generateEntity copies a subset of fields
 * into a new Entity with a fixed type of 3, a shortened title and dates converted through
 * DateUtils, and keeps a reference back to this object.
 */
package com.garmeren.model;

import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

public class Like implements DateItem,IAudio {

	private Integer m_ViewType;
	private String m_EventTitle;
	private String m_PageUrl;
	private String m_FirstName;
	private String m_LastName;

	/**
	 * The four ids below are copied unchanged into the Entity; FollowingID must also be non-null
	 * before parseUrl is called.
	 */
	private Integer FromID;
	private Integer OriginalID;
	private Integer FollowingID;
	private String AccountID;
	/**
	 * Defaults to 0, but generateEntity always writes 3 to the entity regardless of this value.
	 */
	private Integer Type = 0;
	private String Title;
	private String Content;
	private String Url;
	/**
	 * Points and the three counters below start at 0 rather than null; only Points reaches the
	 * Entity.
	 */
	private Integer Points = 0;
	private String AudioUrl;
	private Integer ForwardCount = 0;
	private Integer CommentCount = 0;
	private Integer VoteNumber = 0;
	/**
	 * Unlike the counters above, this starts as null and is not copied by generateEntity.
	 */
	private Integer m_PinTotal;
	private Integer ID;
	private String ModifyDate;
	/**
	 * Feeds two different derived values in generateEntity: the entity's time in milliseconds and
	 * its converted CreateDate.
	 */
	private String CreateDate;
	private Integer m_OrgEventID;
	private String duration;
	private Integer m_FromEventID;
	private String m_FromEventTitle;
	/**
	 * Not copied into the Entity.
	 */
	private Long TakenTime;
	private String ExtraInfo;

	public Long getTakenTime() {
		return TakenTime;
	}

	public void setTakenTime(Long takenTime) {
		this.TakenTime = takenTime;
	}

	public String getExtraInfo() {
		return ExtraInfo;
	}

	public void setExtraInfo(String extraInfo) {

	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public Integer getCommentCount() {
		return CommentCount;
	}

	public void setCommentCount(Integer commentCount) {
		CommentCount = commentCount;
	}

	public Integer getVoteNumber() {
		return VoteNumber;
	}

	public void setVoteNumber(Integer voteNumber) {
		VoteNumber = voteNumber;
	}

	public Integer getM_PinTotal() {
		return m_PinTotal;
	}

	public void setM_PinTotal(Integer m_PinTotal) {
		this.m_PinTotal = m_PinTotal;
	}

	public String getM_FromEventTitle() {
		return m_FromEventTitle;
	}

	public void setM_FromEventTitle(String m_FromEventTitle) {
		this.m_FromEventTitle = m_FromEventTitle;
	}

	public Integer getM_FromEventID() {
		return m_FromEventID;
	}

	public void setM_FromEventID(Integer m_FromEventID) {
		this.m_FromEventID = m_FromEventID;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public Integer getM_ViewType() {
		return m_ViewType;
	}

	public void setM_ViewType(Integer m_ViewType) {
		this.m_ViewType = m_ViewType;
	}

	public String getM_EventTitle() {
		return m_EventTitle;
	}

	public void setM_EventTitle(String m_EventTitle) {
		this.m_EventTitle = m_EventTitle;
	}

	public Integer getM_OrgEventID() {
		return m_OrgEventID;
	}

	public void setM_OrgEventID(Integer m_OrgEventID) {
		this.m_OrgEventID = m_OrgEventID;
	}

	public Integer getFromID() {
		return FromID;
	}

	public void setFromID(Integer fromID) {
		FromID = fromID;
	}

	public Integer getOriginalID() {
		return OriginalID;
	}

	public void setOriginalID(Integer originalID) {
		OriginalID = originalID;
	}

	public Integer getFollowingID() {
		return FollowingID;
	}

	public void setFollowingID(Integer followingID) {
		FollowingID = followingID;
	}

	public String getAccountID() {
		return AccountID;
	}

	public void setAccountID(String accountID) {
		AccountID = accountID;
	}

	public Integer getType() {
		return Type;
	}

	public void setType(Integer type) {
		Type = type;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getContent() {
		return Content;
	}

	public void setContent(String content) {
		Content = content;
	}

	public String getUrl() {
		return Url;
	}

	public void setUrl(String url) {
		Url = url;
	}

	public Integer getPoints() {
		return Points;
	}

	public void setPoints(Integer points) {
		Points = points;
	}

	/**
	 * These audio accessors are interface methods; parseUrl replaces the stored value in place.
	 */
	@Override
	public String getAudioUrl() {
		return AudioUrl;
	}

	@Override
	public void setAudioUrl(String audioUrl) {
		AudioUrl = audioUrl;
	}

	public Integer getForwardCount() {
		return ForwardCount;
	}

	public void setForwardCount(Integer forwardCount) {
		ForwardCount = forwardCount;
	}

	public String getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(String modifyDate) {
		ModifyDate = modifyDate;
	}

	@Override
	public String getCreateDate() {
		return CreateDate;
	}

	@Override
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getM_FirstName() {
		return m_FirstName;
	}

	public void setM_FirstName(String m_FirstName) {
		this.m_FirstName = m_FirstName;
	}

	public String getM_LastName() {
		return m_LastName;
	}

	public void setM_LastName(String m_LastName) {
		this.m_LastName = m_LastName;
	}

	public String getM_PageUrl() {
		return m_PageUrl;
	}

	public void setM_PageUrl(String m_PageUrl) {
		this.m_PageUrl = m_PageUrl;
	}

	/**
	 * Rewrites AudioUrl through CodeUtils.parseUrl with the literal "file" and the FollowingID as
	 * text; a null FollowingID throws NullPointerException on toString, and calling this twice
	 * passes the already rewritten URL back in.
	 */
	public void parseUrl() {
		this.AudioUrl = CodeUtils.parseUrl(this.AudioUrl, "file", getFollowingID().toString());
	}

	/**
	 * Copies ids, names, Points, AudioUrl, duration, ModifyDate and ExtraInfo; Content, Url, the
	 * other counters, m_PinTotal, TakenTime and the m_ event fields are left out.
	 */
	public Entity generateEntity() {
		Entity entity = new Entity();
		entity.setID(ID);
		entity.setAccountID(AccountID);
		entity.setFollowingID(FollowingID);
		entity.setOriginalID(OriginalID);
		entity.setFromID(FromID);
		entity.setType(3);
		// The title passes through CodeUtils.substr with bounds 0 and 100 before it is stored.
		entity.setTitle(CodeUtils.substr(Title, 0, 100));
		entity.setPoints(Points);
		entity.setAudioUrl(AudioUrl);
		entity.setDuration(duration);
		entity.setM_FirstName(m_FirstName);
		entity.setM_LastName(m_LastName);
		// The entity's time is computed from the raw CreateDate string by
		// DateUtils.getTimeZoneMillis.
		entity.setTime(DateUtils.getTimeZoneMillis(CreateDate));
		entity.setModifyDate(ModifyDate);
		entity.setExtraInfo(ExtraInfo);
		// The entity receives DateUtils.parseBetweenTime(CreateDate) rather than the raw
		// CreateDate string.
		entity.setCreateDate(DateUtils.parseBetweenTime(CreateDate));
		// Lets code holding the Entity reach this object and the fields that were not copied.
		entity.setReferenceObj(this);
		return entity;
	}

}
