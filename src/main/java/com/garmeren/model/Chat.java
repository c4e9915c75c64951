/*
 * Holds one chat-style record and turns it into other shapes. The record covers message, title,
 * audio link, location, counters and author names. generateEntity copies its fields into a new
 * Entity that keeps this Chat as its reference object, getPartJson emits a partial JSON object,
 * and parseUrl rewrites AudioUrl in place. Because parseUrl changes AudioUrl, calling it before
 * generateEntity or getPartJson changes what those produce. The static goOriginalItem works apart
 * from any instance: it resolves a shared item's source id against DataCache and asks CommonDao to
 * open it.
 */
package com.garmeren.model;

import android.content.Context;

import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Chat implements DateItem, GeoCode, IAudio{
    /**
     * Sub-type codes for attached content; SubType holds one of these numbers and generateEntity
     * copies it into the Entity unchanged.
     */
    public final static int SUBTYPE_IMAGE = 1;
    public final static int SUBTYPE_TEXT = 2;
    public final static int SUBTYPE_AUDIO = 3;
    public final static int SUBTYPE_VIDEO = 4;
    public final static int SUBTYPE_APP = 5;
    public final static int SUBTYPE_ARCHIVE = 6;
    public final static int SUBTYPE_PDF = 7;
    public final static int SUBTYPE_FLASH = 8;

    /**
     * These codes reuse numbers from the list above: PHOTO and TEXT are both 2, LIKE and AUDIO 3,
     * QUIZ and VIDEO 4, MAP and APP 5, CHAT and ARCHIVE 6. A SubType value alone cannot tell the
     * two lists apart. goOriginalItem tests names from both lists, and each tested value equals
     * the JFY code of the item kind it opens.
     */
    public static final int SUBTYPE_JFY_LIKE = 3;
    public static final int SUBTYPE_JFY_QUIZ = 4;
    public static final int SUBTYPE_JFY_MAP = 5;
    public static final int SUBTYPE_JFY_CHAT = 6;
    public static final int SUBTYPE_JFY_PHOTO = 2;

    public static final int SUBTYPE_OTHER = 64;

    /**
     * Type codes are boxed Byte values; 1, 2, 4, 8 and 16 are single bits, while ACTIVITY's 6
     * equals SYSTEM plus PUBLISH.
     */
    public final static Byte TYPE_ALL = 0;
    public final static Byte TYPE_CHAT = 1;
    public final static Byte TYPE_SYSTEM = 2;
    public final static Byte TYPE_PUBLISH = 4;
    public final static Byte TYPE_ACTIVITY = 6;
    public final static Byte TYPE_SHARELOG = 8;
    public final static Byte TYPE_LOCATION = 16;

    private Integer ID;
    public String AccountID;

    /**
     * These numeric fields start at 0 rather than null, so getters and generateEntity pass zeros
     * for values never set. ID, FollowingID, FollowerID and PhotoID have no default and stay null
     * until set.
     */
    private Integer OriginalID = 0;
    public Integer SubType = 0;
    private Integer FromID = 0;
    public Integer FollowingID, FollowerID;
    private Integer m_PinTotal = 0;
    private Integer Points = 0;
    private Integer CommentCount = 0;
    private Integer VoteNumber = 0;
    /**
     * Lat and Log default to 0.0, so an unset location reads as coordinates 0,0 rather than null.
     */
    private Double Lat = 0.0;
    private Double Log = 0.0;

    private String Title;
    public String Address;

    private Double Radius;
    private Double m_Distance;

    public Byte Type;
    public Byte DeviceFrom;

    public String PageUrl;
    public String Message;
    private String ExtraInfo;
    public Integer PhotoID;
    public String AudioUrl;
    private String duration;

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

    public String ModifyDate;

    private Long TakenTime;
    public String CreateDate;

    public String m_FirstName, m_LastName;
    public String m_EventTitle;
    private Integer m_OrgEventID;

    public String getModifyDate() {
        return ModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        ModifyDate = modifyDate;
    }

    public String getAudioUrl() {
        return AudioUrl;
    }

    public void setAudioUrl(String audioUrl) {
        AudioUrl = audioUrl;
    }

    public Integer getOriginalID() {
        return OriginalID;
    }

    public void setOriginalID(Integer originalID) {
        OriginalID = originalID;
    }

    public Integer getM_OrgEventID() {
        return m_OrgEventID;
    }

    public void setM_OrgEventID(Integer m_OrgEventID) {
        this.m_OrgEventID = m_OrgEventID;
    }

    public Integer getM_PinTotal() {
        return m_PinTotal;
    }

    public void setM_PinTotal(Integer m_PinTotal) {
        this.m_PinTotal = m_PinTotal;
    }

    public Integer getPoints() {
        return Points;
    }

    public void setPoints(Integer points) {
        Points = points;
    }

    public Integer getFromID() {
        return FromID;
    }

    public void setFromID(Integer fromID) {
        FromID = fromID;
    }

    public String getTitle() {
        return Title;
    }

    public void setTitle(String title) {
        Title = title;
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

    public Double getRadius() {
        return Radius;
    }

    public void setRadius(Double radius) {
        Radius = radius;
    }

    @Override
    public String getAddress() {
        return Address;
    }

    /**
     * Always returns null; a Chat supplies no icon of its own.
     */
    public String getIconUrl(){
        return null;
    }

    public void setAddress(String address) {
        Address = address;
    }

    public String getM_EventTitle() {
        return m_EventTitle;
    }

    public void setM_EventTitle(String m_EventTitle) {
        this.m_EventTitle = m_EventTitle;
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

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
    }

    public Integer getSubType() {
        return SubType;
    }

    public void setSubType(Integer subType) {
        SubType = subType;
    }

    @Override
    public Long getTakenTime() {
        return TakenTime;
    }

    public void setTakenTime(Long takenTime) {
        TakenTime = takenTime;
    }

    public Integer getFollowingID() {
        return FollowingID;
    }

    public void setFollowingID(Integer followingID) {
        FollowingID = followingID;
    }

    public Integer getFollowerID() {
        return FollowerID;
    }

    public void setFollowerID(Integer followerID) {
        FollowerID = followerID;
    }

    public String getAccountID() {
        return AccountID;
    }

    public void setAccountID(String accountID) {
        AccountID = accountID;
    }

    public Byte getType() {
        return Type;
    }

    public void setType(Byte type) {
        Type = type;
    }

    public Byte getDeviceFrom() {
        return DeviceFrom;
    }

    public void setDeviceFrom(Byte deviceFrom) {
        DeviceFrom = deviceFrom;
    }

    public String getPageUrl() {
        return PageUrl;
    }

    public void setPageUrl(String pageUrl) {
        PageUrl = pageUrl;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public Integer getPhotoID() {
        return PhotoID;
    }

    public void setPhotoID(Integer photoID) {
        PhotoID = photoID;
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

    /**
     * Builds a fresh Entity on each call. SubType and TakenTime are both unboxed below, so either
     * being null throws NullPointerException.
     */
    public Entity generateEntity(){
        Entity entity = new Entity();
        entity.setID(ID);
        entity.setAccountID(AccountID);
        entity.setOriginalID(OriginalID);
        entity.setFromID(FromID);
        entity.setFollowingID(FollowingID);
        // The Entity type is fixed at 2 for every chat, whatever this Chat's own Type byte holds.
        entity.setType(2);
        // Title and Message pass through CodeUtils.substr with bounds 0 to 32 and 0 to 100 before
        // going to the Entity; the Chat keeps its full strings.
        entity.setTitle(CodeUtils.substr(Title,0,32));
        entity.setDescription(CodeUtils.substr(Message,0, 100));
        entity.setPoints(Points);
        if (Chat.SUBTYPE_AUDIO == SubType){
            // audio items without an audio url fall back to the page url
            if (null == AudioUrl || 0 == AudioUrl.length()){
                entity.setAudioUrl(PageUrl);
            }
            else {
                entity.setAudioUrl(AudioUrl);
            }
        }
        else{
            entity.setAudioUrl(AudioUrl);
        }
        entity.setDuration(duration);

        entity.setSubType(SubType);

        entity.setUrl(PageUrl);

        entity.setLat(Lat);
        entity.setLog(Log);

        entity.setAddress(Address);

        entity.setM_FirstName(m_FirstName);
        entity.setM_LastName(m_LastName);

        entity.setTime(TakenTime);
        entity.setExtraInfo(ExtraInfo);
        entity.setModifyDate(ModifyDate);

        // The Entity's CreateDate is built from elapsed time, not from this Chat's CreateDate. For
        // example, a TakenTime 90000 ms before now passes 90000 to DateUtils.parseBetweenTime.
        entity.setCreateDate(DateUtils.parseBetweenTime(System.currentTimeMillis()-TakenTime));
        entity.setCommentCount(CommentCount);

        // The Entity keeps a reference to this Chat object itself, not to a snapshot of its
        // fields.
        entity.setReferenceObj(this);

        return entity;
    }

    /**
     * Builds a JSON object holding only title, message and audioUrl, skipping each key whose field
     * is null, so a chat with all three null yields an empty object.
     */
    public JSONObject getPartJson(){
        JSONObject jsonObject = new JSONObject();
        try {
            if (null != Title){
                jsonObject.put("title", Title);
            }
            if (null != Message){
                jsonObject.put("message", Message);
            }
            if (null != AudioUrl){
                jsonObject.put("audioUrl", AudioUrl);
            }
        } catch (JSONException je) {
            je.printStackTrace();
            // If any put fails, the partly filled object is dropped and an empty one is returned
            // instead of a subset of keys.
            jsonObject = new JSONObject();
        }
        return jsonObject;
    }

    /**
     * Replaces AudioUrl with the result of CodeUtils.parseUrl, using the "file" tag and
     * FollowingID as text. FollowingID must be set, or toString throws NullPointerException. A
     * second call feeds the already rewritten value back in.
     */
    public void parseUrl(){
        AudioUrl = CodeUtils.parseUrl(AudioUrl, "file", getFollowingID().toString());
    }

    /**
     * Opens the source item behind a shared entry only when chatType is 8 and the item is already
     * in DataCache; in every other case it does nothing. fromId is unboxed by Math.abs, so a null
     * fromId throws.
     */
    public static void goOriginalItem(Context context, int chatType, int chatSubType, Integer fromAppId, Integer fromId){
        // Source ids may arrive negative; taking the absolute value means -42 and 42 both look up
        // item 42.
        Integer originalId = Math.abs(fromId);
        // 8 is the value of TYPE_SHARELOG; any other chatType falls through with no action.
        if (8 == chatType) {
            // Each branch looks the id up in the matching DataCache table and calls CommonDao only
            // on a hit. A sub-type not listed, such as SUBTYPE_IMAGE (1), opens nothing.
            if (Chat.SUBTYPE_ARCHIVE == chatSubType) {
                // Sub-type 6, also SUBTYPE_JFY_CHAT, is handled as a chat; the fetched Chat serves
                // only as an existence check before navigation.
                Chat chat = DataCache.getChatById(originalId);
                if (null != chat)
                    CommonDao.getInstance().goChatItem(context, fromAppId, originalId);
            }
            else if (Chat.SUBTYPE_JFY_PHOTO == chatSubType){
                Photo photo = DataCache.getPhotoById(originalId);
                if (null != photo)
                    CommonDao.getInstance().goPhotoItem(context, fromAppId, originalId);
            }
            else if (Chat.SUBTYPE_APP == chatSubType){
                GeoInfo geoInfo = DataCache.getGeoById(originalId);
                if (null != geoInfo)
                    CommonDao.getInstance().goMapItem(context, fromAppId, originalId);
            }
            else if (Chat.SUBTYPE_AUDIO == chatSubType){
                Like like = DataCache.getLikeById(originalId);
                if (null != like)
                    CommonDao.getInstance().goLikeItem(context, fromAppId, originalId);
            }
            else if (Chat.SUBTYPE_VIDEO == chatSubType){
                Quiz quiz = DataCache.getQuizById(originalId);
                if (null != quiz)
                    CommonDao.getInstance().goQuizItem(context, fromAppId, originalId);
            }
        }
    }
}
