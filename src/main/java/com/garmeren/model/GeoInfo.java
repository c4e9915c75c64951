/*
 * Stores a located record with ids, coordinates, audio, author and count fields, and implements
 * DateItem, IAudio and GeoCode. generateEntity copies it into a TYPE_MAP Entity for display and
 * links that entity back to this object through its reference object. getPartJson serialises only
 * title, description, a location block and the audio URL. parseUrl rewrites the audio URL in place
 * using FollowingID. getModifyDate/getModifydate and their setters read and write the same
 * ModifyDate field.
 */
package com.garmeren.model;

import com.garmeren.dao.CommonDao;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GeoInfo implements DateItem, IAudio, GeoCode {
	public static final int TYPE_PIN = 1;
	public static final int TYPE_LOGGED = 2;
	
	public static final int TYPE_SUBJECT = 4;
	public static final int TYPE_COMP = 8;
	
	/**
	 * FollowingID starts at 0, so parseUrl can call toString on a fresh instance.
	 */
	private Integer FollowingID = 0;
	private Integer OriginalID = 0;
	private Integer FromID = 0;
	private Integer Type = 0;
	private String Title;
	private String Description;
	private Double m_Distance = 0.0;
	private String m_FirstName;
	private String m_LastName;
	/**
	 * Lat and Log start at 0.0, but Radius has no default and stays null until setRadius is
	 * called.
	 */
	private Double Lat = 0.0;
	private Double Log = 0.0;
	private Integer Points = 0;
	private Integer CommentCount = 0;
	private Integer VoteNumber = 0;
	private String Address;
	private String AudioUrl;
	private String CreateDate;
	private String AccountID;
	private Integer ID;
	private Integer ReferenceID = 0;
	private Double Radius;
	private Integer m_PinTotal = 0;
	private Long TakenTime;
	private String duration;
	/**
	 * Unlike Entity's field of the same name, m_OrgEventID has no default and starts as null.
	 */
	private Integer m_OrgEventID;
	private String ModifyDate;
	private String ExtraInfo;
	private String Timer;
	
	public String getExtraInfo(){
		return this.ExtraInfo;
	}
	
	public void setExtraInfo(String extraInfo){}
	
	public Integer getOriginalID() {
		return OriginalID;
	}

	public void setOriginalID(Integer originalID) {
		OriginalID = originalID;
	}
	
	public Integer getFromID() {
		return FromID;
	}

	public void setFromID(Integer fromID) {
		FromID = fromID;
	}
	
	public Integer getM_OrgEventID() {
		return m_OrgEventID;
	}

	public void setM_OrgEventID(Integer m_OrgEventID) {
		this.m_OrgEventID = m_OrgEventID;
	}
	
	public String getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(String modifyDate) {
		ModifyDate = modifyDate;
	}

	public Double getRadius() {
		return Radius;
	}

	public void setRadius(Double radius) {
		Radius = radius;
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

	public Integer getReferenceID() {
		return ReferenceID;
	}

	public void setReferenceID(Integer referenceID) {
		ReferenceID = referenceID;
	}

	public Integer getM_PinTotal() {
		return m_PinTotal;
	}

	public void setM_PinTotal(Integer m_PinTotal) {
		this.m_PinTotal = m_PinTotal;
	}
	
	public Long getTakenTime(){
		return TakenTime;
	}
	
	public void setTakenTime(Long takenTime){
		this.TakenTime = takenTime;
	}
	
	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getAccountID() {
		return AccountID;
	}

	public void setAccountID(String accountID) {
		AccountID = accountID;
	}

	public Integer getFollowingID() {
		return FollowingID;
	}

	public void setFollowingID(Integer followingID) {
		FollowingID = followingID;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public Integer getType() {
		return Type;
	}

	public void setType(Integer type) {
		Type = type;
	}

	public Double getLat() {
		return Lat;
	}

	public void setLat(Double lat) {
		Lat = lat;
	}

	public Double getLog() {
		return Log;
	}

	public void setLog(Double log) {
		Log = log;
	}

	public String getAddress() {
		return Address;
	}

	public String getIconUrl(){
		return null;
	}
	
	public void setAddress(String address) {
		Address = address;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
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

	public Integer getPoints() {
		return Points;
	}

	public void setPoints(Integer points) {
		Points = points;
	}

	public String getModifydate() {
		return ModifyDate;
	}

	public void setModifydate(String modifydate) {
		ModifyDate = modifydate;
	}

	public String getAudioUrl() {
		return AudioUrl;
	}

	@Override
	public void setAudioUrl(String audiourl) {
		AudioUrl = audiourl;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createTime) {
		CreateDate = createTime;
	}
	
	public Entity generateEntity() {		
		Entity entity = new Entity();
		entity.setID(ID);
		entity.setAccountID(AccountID);
		entity.setFollowingID(FollowingID);
		entity.setOriginalID(OriginalID);
		entity.setFromID(FromID);
		// The entity is always given TYPE_MAP, whatever this object's own Type is.
		entity.setType(Entity.TYPE_MAP);
		// The title is clipped by CodeUtils.substr with bounds 0 and 32 before being copied.
		entity.setTitle(CodeUtils.substr(this.Title, 0, 32));
		entity.setDescription(CodeUtils.substr(this.Title, 0, 32));
		entity.setAudioUrl(AudioUrl);
		entity.setDuration(duration);
		entity.setM_FirstName(m_FirstName);
		entity.setM_LastName(m_LastName);
		entity.setLat(Lat);
		entity.setLog(Log);
		entity.setPoints(Points);
		entity.setAddress(Address);		
		entity.setExtraInfo(ExtraInfo);
		// TakenTime becomes the entity's time, so both objects report the same getTakenTime.
		entity.setTime(TakenTime);
		entity.setModifyDate(ModifyDate);		
		// CreateDate is set to the elapsed time since TakenTime, computed at the moment of the
		// call; TakenTime is unboxed for the subtraction, so it must be set. For example, a record
		// taken 90000 ms ago passes 90000 to DateUtils.parseBetweenTime.
		entity.setCreateDate(DateUtils.parseBetweenTime(System.currentTimeMillis() - TakenTime));
		entity.setCommentCount(CommentCount);
		// Storing this object lets holders of the entity reach its audio URL through IAudio.
		entity.setReferenceObj(this);
		
		return entity;
	}
	
	public JSONObject getPartJson() {   
		JSONObject object = new JSONObject();
		try {
			// Null title, description and audio URL are left out rather than written as keys.
			if (Title != null)
				object.put("title", this.Title);
			if (Description != null)
				object.put("description", this.Description);
			// The lat, log, radius and address keys are written only when CommonDao accepts the
			// coordinates, so address and radius are dropped with an invalid location even when
			// they are set.
			if (CommonDao.getInstance().validateLocation(Lat, Log)) {
				object.put("lat", this.Lat);
				object.put("log", this.Log);
				object.put("radius", this.Radius);
				object.put("address", this.Address);
			}
			if (AudioUrl != null)
				object.put("audioUrl", this.AudioUrl);
		} catch (JSONException je) {
			je.printStackTrace();
			// Any JSONException throws away the fields already added, so the caller gets an empty
			// object rather than a partial one, and never null.
			object = new JSONObject();
		}
		return object;
	}
	
	public void parseUrl() {
		// AudioUrl is replaced by the result of CodeUtils.parseUrl with "file" and FollowingID as
		// a string; FollowingID must be non-null for the toString call.
		AudioUrl = CodeUtils.parseUrl(AudioUrl, "file", getFollowingID().toString());
	}
	
}
