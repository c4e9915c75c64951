/*
 * Holds one item of any of the TYPE_ kinds with its ids, location, time, media and author fields,
 * and implements GeoCode and DateItem so the same object can be placed by coordinates or by date.
 * getTypeColor turns the OriginalID/FromID pair into a border colour, and for some pairs also uses
 * Type or ownership. groupByExtraInfo folds a flat list into TYPE_GROUP entities keyed by
 * ExtraInfo. goLinkTo resolves a signed from-id through DataCache and then opens a summary screen,
 * a list screen, a browser page or a GoEvenTask. Groups built by groupByExtraInfo keep their
 * members in the entities list.
 */
package com.garmeren.model;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.utils.CodeUtils;
import com.garmeren.view.EventListActivity;
import com.garmeren.view.EventSummaryActivity;
import com.garmeren.view.task.GoEvenTask;

import java.util.ArrayList;
import java.util.List;

public class Entity implements DateItem, GeoCode {
	private Integer ID;
	/**
	 * OriginalID starts at 0, which matches none of the id tests in getTypeColor, so a fresh
	 * entity falls through to the ownership check.
	 */
	private Integer OriginalID = 0;
	private Integer FollowingID;
	private String AccountID;
    private int subType;
    private String description;
    private String duration;
    private List<Entity> entities;
    private Byte eventType, weekendFlag;
    /**
     * lat and log start at 0.0 rather than null, so getLat and getLog return a number until a
     * setter stores null.
     */
    private Double lat = 0.0;
    private Double log = 0.0;
    private String address;
    /**
     * time backs both getTime and the GeoCode getTakenTime, so both always return the same value.
     */
    private Long time;
    private String photoUrl;
    private String m_PageUrl;
    public String ModifyDate;
    public Long sortTime;
	
    private String ExtraInfo;
    
    public String getExtraInfo(){
    	return ExtraInfo;
    }
    
    public void setExtraInfo(String extraInfo){
    	this.ExtraInfo=extraInfo;
    }
    
    /**
     * GeoInfo.generateEntity stores the source GeoInfo here, giving the derived entity a way back
     * to the audio object; the getter returns it as Object, so callers must cast.
     */
    private IAudio referenceObj = null;
    
    public Object getReferenceObj(){
    	return referenceObj;
    }
    
    public void setReferenceObj(IAudio referenceObj){
    	this.referenceObj = referenceObj;
    }
      
	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Double getLat() {
		return lat;
	}

	public void setLat(Double lat) {
		this.lat = lat;
	}

	public Double getLog() {
		return log;
	}

	public void setLog(Double log) {
		this.log = log;
	}

	public String getAddress() {
		return address;
	}

	
	/**
	 * Required by GeoCode; an Entity never supplies an icon URL.
	 */
	public String getIconUrl(){
		return null;
	}
	
	public Long getTakenTime(){
		return time;
	}
	
	/**
	 * Entities report a fixed radius of 0.0 to GeoCode consumers.
	 */
	public Double getRadius(){
		return 0.0;
	}
	
	public void setAddress(String address) {
		this.address = address;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}
	
	public String getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(String modifyDate) {
		ModifyDate = modifyDate;
	}
	
	public Long getSortTime() {
		return sortTime;
	}

	public void setSortTime(Long sortTime) {
		this.sortTime = sortTime;
	}

	public int getSubType() {
		return subType;
	}

	public void setSubType(int subType) {
		this.subType = subType;
	}

	public Long getTime() {
		return time;
	}

	public void setTime(Long time) {
		this.time = time;
	}

	public Byte getEventType() {
		return eventType;
	}

	public void setEventType(Byte eventType) {
		this.eventType = eventType;
	}

	public Byte getWeekendFlag() {
		return weekendFlag;
	}
	

	public void setWeekendFlag(Byte weekendFlag) {
		this.weekendFlag = weekendFlag;
	}

	public String getPhotoUrl() {
		return photoUrl;
	}

	public void setPhotoUrl(String photoUrl) {
		this.photoUrl = photoUrl;
	}

	public String getM_PageUrl() {
		return m_PageUrl;
	}

	public void setM_PageUrl(String m_PageUrl) {
		this.m_PageUrl = m_PageUrl;
	}

	public Integer getM_OrgEventID() {
		return m_OrgEventID;
	}

	public void setM_OrgEventID(Integer m_OrgEventID) {
		this.m_OrgEventID = m_OrgEventID;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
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

	public Integer getOriginalID() {
		return OriginalID;
	}

	public void setOriginalID(Integer originalID) {
		OriginalID = originalID;
	}

	public int getType() {
		return Type;
	}

	public void setType(int type) {
		Type = type;
	}

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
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

	public String getAudioUrl() {
		return AudioUrl;
	}

	
	public void setAudioUrl(String audioUrl) {
		AudioUrl = audioUrl;
	}

	public String getCreateDate() {
		return CreateDate;
	}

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

	public Integer getFromID() {
		return FromID;
	}

	public void setFromID(Integer fromID) {
		FromID = fromID;
	}

	public Integer getM_PinTotal() {
		return m_PinTotal;
	}

	public void setM_PinTotal(Integer m_PinTotal) {
		this.m_PinTotal = m_PinTotal;
	}

	public int getCommentCount() {
		return commentCount;
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	
	public List<Entity> getEntities() {
		return entities;
	}

	public void setEntities(List<Entity> entities) {
		this.entities = entities;
	}

	public static final int TYPE_PHOTO = 0;
	public static final int TYPE_MAP = 1;
	public static final int TYPE_CHAT = 2;
	public static final int TYPE_LIKE = 3;
	public static final int TYPE_QUIZ = 4;
	public static final int TYPE_GROUP = 5;
	
	
	/**
	 * Type starts at 0, which equals TYPE_PHOTO.
	 */
	private int Type = 0;
	private Integer Points = 0;
	/**
	 * FromID starts at 0, which in getTypeColor counts as ">= 0" but neither "> 0" nor "< 0".
	 */
	private Integer FromID = 0;
	private Integer m_PinTotal = 0;
	private String Title;
	private String CreateDate;
	private String AudioUrl;
	private String Url;
	private String m_FirstName;
	private String m_LastName;
	private String m_FromEventTitle;
	private Integer m_FromEventID;
	private Integer m_OrgEventID = 0;
    private int commentCount = 0;
	
	// Border color chosen from the origin/source id combination
	public int getTypeColor() {
		String sBorderColor;

		// Branches are tried in order and the first match wins; OriginalID and FromID are unboxed
		// here, so both must be non-null. Example: OriginalID -5 with FromID -1 fails the first
		// two tests and then gives "ffff0000" for TYPE_QUIZ or "ffff7f00" for TYPE_PHOTO.
		if (OriginalID == -2 && FromID > 0) {
			sBorderColor = "ff000000";
		} else if (OriginalID < -2 && FromID >= 0) {			
			sBorderColor = "ff00ff00";
		} else if (OriginalID < -2 && FromID < 0) {			
			if(Type == Entity.TYPE_CHAT || Type == Entity.TYPE_QUIZ) {
				sBorderColor = "ffff0000";
			} else {
				sBorderColor = "ffff7f00";			
			}			
				
		} else if (OriginalID > 0 && FromID < 0) {
			sBorderColor = "ff00ff00";
		} else if (OriginalID > 0 && FromID > 0) {
			sBorderColor = "ff0000ff";
		} else if (CommonDao.getInstance().isOwner(null, AccountID)){
			sBorderColor = "ff0079a9";
		} else {
			// default
			sBorderColor = "ff33cccc";
		}
		
		// The eight-digit hex string is handed to CodeUtils.convertColor, and its int result is
		// what callers receive.
		return CodeUtils.convertColor(sBorderColor);
	}

	public static List<Entity> groupByExtraInfo(List<Entity> origilList){
		// A null or empty input is returned as the same list object, not as a new list.
		List<Entity> resultList = origilList;
		if(origilList!=null && origilList.size()!=0){
			resultList = new ArrayList<Entity>();
			for(Entity oe:origilList){
				// Entries with null or empty ExtraInfo pass through ungrouped and keep their place
				// in the output order.
				if(oe.getExtraInfo()==null || oe.getExtraInfo().length()==0){
					resultList.add(oe);
					continue;
				}
				
				Entity groupEntity = null;
				String oeExtra;
				// One leading "#" or "?" is ignored when matching, so "#a", "?a" and "a" all land
				// in the same group.
				if(oe.getExtraInfo().startsWith("#") || oe.getExtraInfo().startsWith("?")){
					oeExtra = oe.getExtraInfo().substring(1);
				} else {
					oeExtra = oe.getExtraInfo();
				}
				
				// The whole result list is scanned without a break, so if several groups match,
				// the last one wins; only TYPE_GROUP entries are candidates, so ungrouped entities
				// are never merged into.
				for(Entity re:resultList){
					String reExtra = null;
					if(re.getExtraInfo()!=null){
						if(re.getExtraInfo().startsWith("#") || re.getExtraInfo().startsWith("?")){
							reExtra = re.getExtraInfo().substring(1);
						} else {
							reExtra = re.getExtraInfo();
						}
					}
					
					if(re.getType() == Entity.TYPE_GROUP && oeExtra.equals(reExtra)){
						groupEntity = re;
					}					
				}
				
				if(groupEntity!=null){
					groupEntity.getEntities().add(oe);
					continue;
				}
				
				// A new group keeps the first member's raw ExtraInfo, prefix included. Example:
				// [#a, ?a, b, x with null ExtraInfo] becomes [group "#a" {#a, ?a}, group "b" {b},
				// x].
				groupEntity = new Entity();
				groupEntity.setType(Entity.TYPE_GROUP);
				groupEntity.setExtraInfo(oe.getExtraInfo());
				groupEntity.setEntities(new ArrayList<Entity>());
				groupEntity.getEntities().add(oe);
				resultList.add(groupEntity);
			}
		}
		
		return resultList;		
	}
	
	public static boolean checkNudge(Integer originalID, Integer fromID, String accountId){

		boolean isNudge = false;

		// Both arguments are unboxed, so nulls throw; (-3, -2) gives true, while (-2, -2) and (-3,
		// -1) give false.
		if(originalID<-2 && fromID==-2) {
			isNudge = true;
		} 
	
		return isNudge;
	}
	
	public static void goLinkTo(Context context,Integer fromId,String title,Integer action){
		
		List<DeviceLocationInfo> events = null;
		// Only the absolute value of fromId is used, so its sign does not change the lookup.
		// Values below 10000 may resolve to several related events, and larger ones to at most one
		// cached event; for example -12345 looks up 12345 in eventCache.
		if(Math.abs(fromId)<10000){
			events = DataCache.getLinkToRelations(Math.abs(fromId));
		} else {
			DeviceLocationInfo e = DataCache.eventCache.get(Math.abs(fromId));
			if(e!=null){
				events = new ArrayList<DeviceLocationInfo>();
				events.add(e);
			}
		}
			
    	if(events!=null && events.size()>0){    		
    		// Exactly one match opens its summary screen, passing that event's id.
    		if(events.size()==1){
    			Intent in = new Intent(context, EventSummaryActivity.class);
    			Bundle bundle = new Bundle();
    			bundle.putInt("id", events.get(0).getID());
    			// Action 17 is started for a result with 17 as the request code, which requires
    			// context to be an Activity because of the cast.
    			if(action!=null && action==17){
    				bundle.putInt("action", action);
    				in.putExtras(bundle);
    				((Activity) context).startActivityForResult(in, action);
    			}else{
    				in.putExtras(bundle);
    				context.startActivity(in);
    			}
    			
    		}else{   			
        		// Several matches open the list screen with action 9 and the title; the matched
        		// events are not put in the bundle.
        		Intent intent = new Intent(context,EventListActivity.class);
        		Bundle paras = new Bundle();
        		paras.putInt("action", 9);
        		paras.putString("title", title);
        		intent.putExtras(paras);
        		context.startActivity(intent);
    		}
    	
    	}else{if(Math.abs(fromId)<10000){
    			String url = "action=AddLink&udid="+CommonDao.getInstance().getDevice_id()+"&linkid="+Math.abs(fromId);
    			url = CodeUtils.getSigatureUrl("http://www.service.example/Mobile", url);
    			CommonDao.getInstance().goBrowser(context, url, title);
    		} else if(action!=null){  			
    			GoEvenTask.go(context,Math.abs(fromId), title,action);
    		} else {
    			GoEvenTask.go(context,Math.abs(fromId), title);
    		}
    	}
    	
	}

}
