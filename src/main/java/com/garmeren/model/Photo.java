/*
 * Holds one photo record (location, media links, counters, author names and timing fields) and
 * converts it into other forms. generateEntity copies a chosen subset into a new Entity that keeps
 * a back reference to this photo. getPartJson and getWholeJson build JSON from selected or from
 * all declared fields, and parseUrl rewrites the photo and audio links in place. Many fields are
 * public and also reachable through accessors, so both paths read and write the same values.
 * generateEntity needs TakenTime set before it runs, and parseUrl needs FollowingID set.
 */
package com.garmeren.model;

import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

import java.lang.reflect.Field;

import org.json.JSONException;
import org.json.JSONObject;

public class Photo implements DateItem, GeoCode, IAudio{
    /**
     * Type codes: TYPE_ALL is 0 and the others are the distinct powers of two 1, 2 and 4.
     */
    public static final byte TYPE_ALL = 0;
    public static final byte TYPE_ADDURL = 1;
    public static final byte TYPE_TAKEN = 2;
    public static final byte TYPE_UPLOAD = 4;
    private Integer ID;
    public String AccountID;
    public Byte Type;
    private String AudioUrl;
    public String Title;
    /**
     * Coordinates start at 0.0, so getLat and getLog return 0.0 rather than null until a setter
     * changes them.
     */
    private Double Lat = 0.0;
    private Double Log = 0.0;
    private Double Radius;
    public String Url;
    public String Address;
    public String Comment;
    public String PageUrl;
    public Short Width;
    public Short Height;
    /**
     * Counters start at zero, so a fresh photo reports 0 instead of null.
     */
    public Integer ForwardCount = 0;
    public Integer CommentCount = 0;
    private Long TakenTime;
    public String CreateDate;
    public String Description;
    public String m_FirstName;
    public String m_LastName;
    public Integer FollowingID;
    public Integer FollowerID;
    private Double m_Distance;
    private String m_Token;
    private String m_LinkId;
    /**
     * OriginalID starts at -2 and is copied unchanged into the Entity built by generateEntity.
     */
    private Integer OriginalID = -2;
    private Integer IndexNumber = 0;
    private Integer Points = 0;
    private String duration;
    private Integer m_OrgEventID, m_PinTotal=0;
    private Integer FromID=0;
    private  Integer CoverPhoto=0;
    private String ModifyDate;
    private  String VoteNumber;
    private String DeviceFrom;
    private String Discount;
    private String Price;
    private String ExtraInfo;
    private String m_LastTrytime ,m_MaxCount;
    private String path;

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

    public String getDescription() {
        return Description;
    }

    public void setDescription(String description) {
        Description = description;
    }

    public Integer getCoverPhoto() {
        return CoverPhoto;
    }

    public void setCoverPhoto(Integer coverPhoto) {
        CoverPhoto = coverPhoto;
    }

    public String getModifyDate() {
        return ModifyDate;
    }

    public void setModifyDate(String modifyDate) {
        ModifyDate = modifyDate;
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

    public Integer getM_OrgEventID() {
        return m_OrgEventID;
    }

    public void setM_OrgEventID(Integer m_OrgEventID) {
        this.m_OrgEventID = m_OrgEventID;
    }
    /**
     * Retry counter, 0 until setRetry changes it.
     */
    private  Integer retry = 0;

    public Integer getFromID() {
        return FromID;
    }

    public void setFromID(Integer fromID) {
        FromID = fromID;
    }

    @Override
    public String getAudioUrl() {
        return AudioUrl;
    }
    @Override
    public void setAudioUrl(String audioUrl) {
        AudioUrl = audioUrl;
    }
    public Integer getOriginalID() {
        return OriginalID;
    }
    public void setOriginalID(Integer originalID) {
        OriginalID = originalID;
    }

    public Integer getRetry() {
        return retry;
    }

    public void setRetry(Integer retry) {
        this.retry = retry;
    }
    @Override
    public Long getTakenTime() {
        return TakenTime;
    }
    public void setTakenTime(Long takenTime) {
        TakenTime = takenTime;
    }

    public String getM_Token() {
        return m_Token;
    }

    public void setM_Token(String m_Token) {
        this.m_Token = m_Token;
    }

    public String getM_LinkId() {
        return m_LinkId;
    }

    public void setM_LinkId(String m_LinkId) {
        this.m_LinkId = m_LinkId;
    }

    public Integer getIndexNumber() {
        return IndexNumber;
    }

    public void setIndexNumber(Integer indexNumber) {
        IndexNumber = indexNumber;
    }

    public String getPrice() {
        return Price;
    }

    public void setPrice(String price) {
        Price = price;
    }

    public String getDiscount() {
        return Discount;
    }

    public void setDiscount(String discount) {
        Discount = discount;
    }

    public String getDeviceFrom() {
        return DeviceFrom;
    }

    public void setDeviceFrom(String deviceFrom) {
        DeviceFrom = deviceFrom;
    }

    public String getVoteNumber() {
        return VoteNumber;
    }

    public void setVoteNumber(String voteNumber) {
        VoteNumber = voteNumber;
    }

    public String getM_LastTrytime() {
        return m_LastTrytime;
    }

    public void setM_LastTrytime(String m_LastTrytime) {
        this.m_LastTrytime = m_LastTrytime;
    }

    public String getM_MaxCount() {
        return m_MaxCount;
    }

    public void setM_MaxCount(String m_MaxCount) {
        this.m_MaxCount = m_MaxCount;
    }

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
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
        this.FollowingID = followingID;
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
    @Override
    public String getTitle() {
        // Never returns null: a null or empty Title yields "". generateEntity reads the title
        // through this method, so it never hands null to substr. getName returns the raw field
        // instead.
        return Title != null && Title.length() > 0 ? Title : "";
    }
    public String getName() {
        return Title;
    }
    @Override
    public Double getLat() {
        return Lat;
    }
    public void setLat(Double lat) {
        Lat = lat;
    }
    @Override
    public Double getLog() {
        return Log;
    }

    public void setLog(Double log) {
        Log = log;
    }

    @Override
    public Double getRadius() {
        return Radius;
    }

    public void setRadius(Double radius) {
        Radius = radius;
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
    @Override
    public String getAddress() {
        return Address;
    }

    @Override
    public String getIconUrl() {
        // The photo URL also serves as the icon URL the implemented interface asks for.
        return Url;
    }

    public void setAddress(String address) {
        Address = address;
    }
    public String getComment() {
        return Comment;
    }
    public void setComment(String comment) {
        Comment = comment;
    }
    public String getPageUrl() {
        return PageUrl;
    }
    public void setPageUrl(String pageUrl) {
        PageUrl = pageUrl;
    }
    public Short getWidth() {
        return Width;
    }
    public void setWidth(Short width) {
        Width = width;
    }
    public Short getHeight() {
        return Height;
    }
    public void setHeight(Short height) {
        Height = height;
    }
    public Integer getForwardCount() {
        return ForwardCount;
    }
    public void setForwardCount(Integer forwardCount) {
        ForwardCount = forwardCount;
    }
    public Integer getCommentCount() {
        return CommentCount;
    }
    public void setCommentCount(Integer commentCount) {
        CommentCount = commentCount;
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
    /**
     * Builds a new Entity from this photo, with the type fixed at 0 and a back reference to this
     * object set through setReferenceObj.
     */
    public Entity generateEntity() {
        Entity entity = new Entity();
        entity.setID(ID);
        entity.setAccountID(AccountID);
        entity.setOriginalID(OriginalID);
        entity.setFromID(FromID);
        entity.setFollowingID(FollowingID);
        entity.setType(0);
        entity.setLat(Lat);
        entity.setLog(Log);
        // Title and Description both go through CodeUtils.substr with bounds 0 and 32. Title comes
        // from getTitle and is never null, but Description is the raw field and may be null.
        entity.setTitle(CodeUtils.substr(getTitle(),0,32));
        entity.setDescription(CodeUtils.substr(Description,0,32));
        entity.setPhotoUrl(Url);
        entity.setPoints(Points);
        entity.setAudioUrl(AudioUrl);
        entity.setDuration(duration);
        entity.setM_FirstName(m_FirstName);
        entity.setM_LastName(m_LastName);
        entity.setAddress(Address);
        // The entity's time gets the raw TakenTime, while its create date is derived from it
        // below.
        entity.setTime(TakenTime);
        entity.setExtraInfo(ExtraInfo);
        entity.setModifyDate(ModifyDate);
        // The entity's create date is not this photo's CreateDate but the text
        // DateUtils.parseBetweenTime makes from the milliseconds elapsed since TakenTime. For
        // example, a photo taken 90,000 ms ago passes 90000. TakenTime must be non-null, since
        // unboxing null here throws NullPointerException.
        entity.setCreateDate(DateUtils.parseBetweenTime(System.currentTimeMillis() - TakenTime));
        entity.setCommentCount(CommentCount);
        entity.setReferenceObj(this);
        return entity;
    }

    /**
     * Builds a small JSON holding only those of the title, photoUrl and audioUrl keys whose fields
     * are non-null. A photo with all three null gives an empty object.
     */
    public JSONObject getPartJson() {
        JSONObject object = new JSONObject();
        try {
            if (Title != null)
                object.put("title", Title);
            if (Url != null)
                object.put("photoUrl",Url);
            if (AudioUrl != null)
                object.put("audioUrl",AudioUrl);

        } catch (JSONException je) {
            je.printStackTrace();
            // On a JSON error the partly filled object is dropped and an empty one is returned.
            object = new JSONObject();
        }
        return object;
    }

    /**
     * Serialises every field declared in Photo, private and static ones included, keyed by the
     * Java field name (such as "Lat", "m_Token" or "TYPE_ALL"). Reading private fields needs no
     * setAccessible because the calling class is Photo itself.
     */
    public JSONObject getWholeJson() {
        JSONObject obj = new JSONObject();
        Field[] fields = Photo.class.getDeclaredFields();
        for (Field field : fields) {
            try {
                Object value = field.get(this);
                // With org.json, putting a null value removes the key, so unset fields are absent.
                // A field that throws is printed and skipped while the loop goes on to the rest.
                obj.put(field.getName(), value);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return obj;
    }
    /**
     * Rewrites Url and AudioUrl in place through CodeUtils.parseUrl, passing "photo" or "file"
     * together with FollowingID as text. FollowingID must be set first, or toString throws
     * NullPointerException.
     */
    public void parseUrl() {
        Url = CodeUtils.parseUrl(Url,"photo",getFollowingID().toString());
        AudioUrl = CodeUtils.parseUrl(AudioUrl,"file",getFollowingID().toString());
    }
}
