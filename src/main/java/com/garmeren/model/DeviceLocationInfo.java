/*
 * Holds one entry's identity, contact fields, location, follower relation, activity counters and
 * display state, and exposes it through accessors and the DateItem and GeoCode interfaces. Raw
 * server strings are set first. parseLastestItem then rewrites the photo URLs and unpacks
 * LatestItem and LatestLatLog into a LastestItem. parseInfoList splits the Info JSON into the
 * parallel infoNames and infoValues lists. Both parse methods call getID().toString(), so ID must
 * be set before either runs. The permission checks combine StartUp, Type, Rank and the flag fields
 * with ownership from CommonDao and cached ids in DataCache. The static label arrays are read from
 * resources when the class initializes, so ApplicationContext must resolve resources by then.
 */
package com.garmeren.model;

import android.widget.ImageView;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.dao.CommonDao;
import com.garmeren.dao.DataCache;
import com.garmeren.utils.CodeUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceLocationInfo implements DateItem, GeoCode {
	private Integer ID;
	private String DeviceID;
	private String DeviceName;
	private String spell;
	private String FirstName;
	private String LastName;
	private String EMail;
	private String Phone;
	private String Description;
	private String Info;
	private Integer action;
	private String TransferInfo;

	private String CoverUrl; // Cover image
	private List<DeviceLocationInfo> children;
	/**
	 * Compared with the DEVICETYPE_ codes in checkRank, setTypeImage and canInvite; the default 0
	 * equals DEVICETYPE_ALL.
	 */
	private Byte Type = 0;
	/**
	 * May be negative: checkRank uses its absolute value, while setTypeImage and canInvite compare
	 * the raw value.
	 */
	private Integer Rank = 0;
	private Integer OriginalID = 0;
	private Integer FromID = 0;
	/**
	 * Unlike Lat and Log this has no default, so getRadius returns null until setRadius is called.
	 */
	private Double Radius;
	private Double Lat = 0d;
	private Double Log = 0d;
	private String Address;
	private Byte InviteFlag;
	/**
	 * canPostData and canPostDataByRank let non-owners post only when this is 0.
	 */
	private Byte PostPhotoFlag = 0;
	private Byte ShareFlag = 0;
	private Long CheckInTime = 0L;
	private Long CheckOutTime = 0L;
	/**
	 * Holds a WEEKFLAG_ code; setTypeImage falls back to it for the icon, and canInvite refuses
	 * non-owners when it is WEEKFLAG_PRIVATE.
	 */
	private Byte WeekendFlag = 0;
	private Short Distance;
	private String CreateDate;
	private String ModifyDate;
	private String ExpireDate;
	private String LatestInsightTime;
	private String LastNotifyDate;
	/**
	 * Read through intValue() or byteValue() by the permission checks, setTypeImage and
	 * isGreenTile, so setting it to null makes those methods throw NullPointerException on
	 * unboxing.
	 */
	private Byte StartUp = STARTUP_SUMMARY;

	/**
	 * Returned by getIconUrl and passed through CodeUtils.parseUrl by parseLastestItem.
	 */
	private String m_FirstPhotoUrl;
	private String HostPhotoUrl;
	private String AudioUrl;

	private String followers;
	private String m_FirstPhotoInfo;

	private String AccountID;

	private Integer PastTotalInsight = 0;
	private Integer PastTotalChat = 0;
	private Integer TotalFollower = 0;

	private Integer TotalCheckinFollower = 0;

	private Integer TotalPhoto = 0;
	private Integer TotalChat = 0;
	private Integer TotalMap = 0;
	private Integer TotalLike = 0;
	private Integer TotalQuiz = 0;

	/**
	 * Built by parseLastestItem from LatestItem; getThemeImageUrl falls back to its photoUrl when
	 * there is no cover.
	 */
	private LastestItem item;
	private Integer m_RcCount = 0;
	private Integer m_NtCount = 0;
	private Set<String> channelSet;

	private Integer m_RelationID = 0;
	private String m_FollowerID;
	private Byte m_Flag;
	/**
	 * The default 0 is CONFIRMFLAG_ALL; canInvite accepts a non-owner only when this is
	 * CONFIRMFLAG_YES.
	 */
	private Byte m_ConfirmFlag = 0;
	private Integer m_RefID;
	private Byte m_ShareToFriend;
	private String m_CheckInDate;
	private String m_CheckOutDate;
	private String m_OtherInfo;
	/**
	 * Also returned by getTakenTime for the DateItem interface.
	 */
	private Long m_CreateDate = 0L;
	/**
	 * Comma-separated record that parseLastestItem reads as time, itemId, itemType, subType, then
	 * an optional title and an optional photo URL.
	 */
	private String LatestItem;
	/**
	 * Comma-separated coordinates with latitude first and longitude second; parseLastestItem uses
	 * them only for TYPE_MAP items.
	 */
	private String LatestLatLog;
	private String LastCrawDate;
	private Integer VoteNumber = 0;
	private Integer Points = 0;


	private Integer m_AdminFlag = 0;
	private Double m_Distance = 0d;

	/**
	 * These default to -1 rather than 0, so an unset time stays distinguishable from a real
	 * timestamp of 0.
	 */
	private Long LatestMapTime = -1L;
	private Long LatestLikeTime = -1L;
	private Long LatestQuizTime = -1L;
	private Long LatestPhotoTime = -1L;
	private Long LatestChatTime = -1L;

	private boolean updateMapFlag = false;
	private boolean updateLikeFlag = false;

	private boolean ExamFlag = false;

	private boolean updateQuizFlag = false;
	private boolean updatePhotoFlag = false;
	private boolean updateChatFlag = false;

	private long spendTime = 0;

	/**
	 * Public, mutable and not read anywhere in this class; callers set and use them directly.
	 */
	public int indexInList = -1;
	public boolean hasGeoItem = false;

	public static final Byte DEVICETYPE_USER = -1;
	public static final Byte DEVICETYPE_ALL = 0;
	public static final Byte DEVICETYPE_MOBILE = 1;
	public static final Byte DEVICETYPE_MYPLACE = 2;
	public static final Byte DEVICETYPE_LOCATION = 3;
	public static final Byte DEVICETYPE_DOMAIN = 4;
	public static final Byte DEVICETYPE_CLUB = 5;

	public static final Byte RELATIONFLAG_ALL = 0;
	public static final Byte RELATIONFLAG_TEMP = 1;
	public static final Byte RELATIONFLAG_PERM = 2;

	public static final Byte CONFIRMFLAG_ALL = 0;
	public static final Byte CONFIRMFLAG_NOT = 1;
	public static final Byte CONFIRMFLAG_YES = 2;

	public static final Byte ALLOWINVITE_NO = 0;
	public static final Byte ALLOWINVITE_YES = 1;

	public static final Byte ALLOWPOSTPHOTO_NO = 0;
	public static final Byte ALLOWPOSTPHOTO_YES = 1;

	public static final Byte TYPE_FOLLOWING = 1;
	public static final Byte TYPE_FOLLOWER = 2;

	public static final Byte DISCOVERY_WEBISTE = 1;
	public static final Byte DISCOVERY_PUBLIC = 2;
	public static final Byte DISCOVERY_FOLLOWER = 3;

	public static final Byte WEEKFLAG_PRIVATE = 0;
	public static final Byte WEEKFLAG_MONDAY = 1;
	public static final Byte WEEKFLAG_TUESDAY = 2;
	public static final Byte WEEKFLAG_WENDESDAY = 3;
	public static final Byte WEEKFLAG_THURSDAY = 4;
	public static final Byte WEEKFLAG_FRIDAY = 5;
	public static final Byte WEEKFLAG_SATURDAY = 6;
	public static final Byte WEEKFLAG_SUNDAY = 7;
	public static final Byte WEEKFLAG_DAILY = 8;
	public static final Byte WEEKFLAG_WEEKDAY = 9;
	public static final Byte WEEKFLAG_WEEKEND = 10;
	public static final Byte WEEKFLAG_SOCIAL = 11;
	public static final Byte WEEKFLAG_PUBLIC = 12;
	public static final Byte WEEKFLAG_IPHONE = 64;
	public static final Byte WEEKFLAG_ANDROID = 65;
	public static final Byte WEEKFLAG_WINDOWPHONE = 66;
	public static final Byte WEEKFLAG_FACEBOOK = 100;
	public static final Byte WEEKFLAG_TWITTER = (byte) 110;
	public static final Byte WEEKFLAG_GOOGLEPLUS = (byte) 120;
	/**
	 * Declared as int because 1015 is outside the byte range that holds the other WEEKFLAG_ codes.
	 */
	public static final int WEEKFLAG_STICKER = 1015;

	public static final Byte STARTUP_SUMMARY = 0;
	public static final Byte STARTUP_ACTIVITY = 1;
	public static final Byte STARTUP_PHOTO = 2;
	public static final Byte STARTUP_MAP = 3;
	public static final Byte STARTUP_FAVOIRITE = 4;
	public static final Byte STARTUP_QUIZ = 5;
	public static final Byte STARTUP_STICK = 6;

	public static final Byte STARTUP_VIRTUAL = 9;

	public static final Byte STARTUP_TEST = 11;
	public static final Byte STARTUP_STUDY = 12;

	public static final byte EVENT_TYPE_SOCIAL = 0;
	public static final byte EVENT_TYPE_RECURRING = 1;
	public static final byte EVENT_TYPE_PUBLIC = 2;
	public static final byte EVENT_TYPE_PRIVATE = 3;
	public static final byte EVENT_TYPE_LINK = 4;

	public static final int VIRTUAL_TYPE_EYE = 14;
	public static final int VIRTUAL_TYPE_SERVICE = 15;
	public static final int VIRTUAL_TYPE_DEVICE = 16;
	public static final int VIRTUAL_TYPE_LINK = 17;
	public static final int VIRTUAL_TYPE_DOMAIN = 18;
	public static final int VIRTUAL_TYPE_HAPPENING = 19;
	public static final int VIRTUAL_TYPE_FAVOIRITE = 20;

	/**
	 * The six labels line up by index with STARTUP_ codes 0 to 5, so startups[code] names those
	 * codes; codes 6, 9, 11 and 12 have no entry and would index past the end.
	 */
	public static final String[] startups = { ApplicationContext.getResString(R.string.SUMMARY),
			ApplicationContext.getResString(R.string.CHAT), ApplicationContext.getResString(R.string.PHOTO),
			ApplicationContext.getResString(R.string.MAP),
			ApplicationContext.getResString(R.string.FAVORITE), ApplicationContext.getResString(R.string.QUIZ),

	};

	/**
	 * Parallel to weekFlags: weekFlags[i] is the label for weekIds[i], and both hold ten entries
	 * from Monday to Weekend, without the private, social or public codes.
	 */
	public static final Byte[] weekIds = new Byte[] {
			WEEKFLAG_MONDAY, WEEKFLAG_TUESDAY, WEEKFLAG_WENDESDAY,
			WEEKFLAG_THURSDAY, WEEKFLAG_FRIDAY, WEEKFLAG_SATURDAY,
			WEEKFLAG_SUNDAY, WEEKFLAG_DAILY,
			WEEKFLAG_WEEKDAY, WEEKFLAG_WEEKEND

	};
	public static final String[] weekFlags = { ApplicationContext.getResString(R.string.EVERY_MONDAY),
			ApplicationContext.getResString(R.string.EVERY_TUESDAY),
			ApplicationContext.getResString(R.string.EVERY_WENDESDAY),
			ApplicationContext.getResString(R.string.EVERY_THURSDAY), ApplicationContext.getResString(R.string.EVERY_FRIDAY),
			ApplicationContext.getResString(R.string.EVERY_SATURDAY),
			ApplicationContext.getResString(R.string.EVERY_SUNDAY), ApplicationContext.getResString(R.string.DAILY),
			ApplicationContext.getResString(R.string.WEEKDAY), ApplicationContext.getResString(R.string.WEEKEND)

	};
	/**
	 * Positions 0, 1 and 2 do not equal the code values WEEKFLAG_PRIVATE (0), WEEKFLAG_SOCIAL (11)
	 * and WEEKFLAG_PUBLIC (12), so a caller must map codes to indexes itself.
	 */
	public static final String[] browserWeekFlags = {
			ApplicationContext.getResString(R.string.PRIVATE), ApplicationContext.getResString(R.string.SOCIAL),
			ApplicationContext.getResString(R.string.PUBLIC) };

	/**
	 * Non-static inner class, so each instance is tied to the DeviceLocationInfo that creates it,
	 * as parseLastestItem does; itemType is compared with the TYPE_ constants.
	 */
	public class LastestItem {
		public static final int TYPE_EVENT = 1;
		public static final int TYPE_PHOTO = 2;
		public static final int TYPE_LIKE = 3;
		public static final int TYPE_QUIZ = 4;
		public static final int TYPE_MAP = 5;
		public static final int TYPE_CHAT = 6;

		public long time;
		public int itemId;
		public int itemType;
		public int subType;
		public String title;
		public String photoUrl;

		public double itemLat; // For map location
		public double itemLog; // For map location
	}

	public Integer getAction() {
		return action;
	}

	public void setAction(Integer action) {
		this.action = action;
	}

	public String getTransferInfo() {
		return TransferInfo;
	}

	public void setTransferInfo(String transferInfo) {
		TransferInfo = transferInfo;
	}

	public LastestItem getItem() {
		return item;
	}

	public void setItem(LastestItem item) {
		this.item = item;
	}

	public Integer getM_RcCount() {
		return m_RcCount;
	}

	public void setM_RcCount(Integer m_RcCount) {
		this.m_RcCount = m_RcCount;
	}

	public Integer getM_NtCount() {
		return m_NtCount;
	}

	public void setM_NtCount(Integer m_NtCount) {
		this.m_NtCount = m_NtCount;
	}

	public Set<String> getChannelSet() {
		return channelSet;
	}

	public void setChannelSet(Set<String> channelSet) {
		this.channelSet = channelSet;
	}

	public Integer getOriginalID() {
		return OriginalID;
	}

	public void setOriginalID(Integer originalID) {
		this.OriginalID = originalID;
	}

	public String getSpell() {
		return spell;
	}

	public void setSpell(String spell) {
		this.spell = spell;
	}

	public Integer getFromID() {
		return FromID;
	}

	public void setFromID(Integer fromID) {
		FromID = fromID;
	}

	@Override
	public Double getRadius() {
		return Radius;
	}

	public void setRadius(Double radius) {
		Radius = radius;
	}

	public List<DeviceLocationInfo> getChildren() {
		return children;
	}

	public void setChildren(List<DeviceLocationInfo> children) {
		this.children = children;
	}

	public String getM_FirstPhotoInfo() {
		return m_FirstPhotoInfo;
	}

	public void setM_FirstPhotoInfo(String m_FirstPhotoInfo) {
		this.m_FirstPhotoInfo = m_FirstPhotoInfo;
	}

	public String getHostPhotoUrl() {
		return HostPhotoUrl;
	}

	public void setHostPhotoUrl(String hostPhotoUrl) {
		HostPhotoUrl = hostPhotoUrl;
	}

	public String getFollowers() {
		return followers;
	}

	public void setFollowers(String followers) {
		this.followers = followers;
	}

	public boolean isUpdateMapFlag() {
		return updateMapFlag;
	}

	public void setUpdateMapFlag(boolean updateMapFlag) {
		this.updateMapFlag = updateMapFlag;
	}

	public boolean isUpdateLikeFlag() {
		return updateLikeFlag;
	}

	public void setUpdateLikeFlag(boolean updateLikeFlag) {
		this.updateLikeFlag = updateLikeFlag;
	}

	public boolean isUpdateChatFlag() {
		return updateChatFlag;
	}

	public void setUpdateChatFlag(boolean updateChatFlag) {
		this.updateChatFlag = updateChatFlag;
	}

	public boolean isExamFlag() {
		return ExamFlag;
	}

	public void setExamFlag(boolean ExamFlag) {
		this.ExamFlag = ExamFlag;
	}

	public String getCoverUrl() {
		return CoverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		CoverUrl = coverUrl;
	}

	/**
	 * Uses a non-empty CoverUrl first, then a non-empty photoUrl from the parsed item, and returns
	 * null when neither exists; item is set only by parseLastestItem or setItem.
	 */
	public String getThemeImageUrl() {
		if (CoverUrl != null && CoverUrl.length() > 0) {
			return CoverUrl;
		} else if (item != null && item.photoUrl != null
				&& item.photoUrl.length() > 0) {
			return item.photoUrl;
		}
		return null;
	}

	public boolean isUpdateQuizFlag() {
		return updateQuizFlag;
	}

	public void setUpdateQuizFlag(boolean updateQuizFlag) {
		this.updateQuizFlag = updateQuizFlag;
	}

	public boolean isUpdatePhotoFlag() {
		return updatePhotoFlag;
	}

	public void setUpdatePhotoFlag(boolean updatePhotoFlag) {
		this.updatePhotoFlag = updatePhotoFlag;
	}

	public Integer getPoints() {
		return Points;
	}

	public void setPoints(Integer points) {
		Points = points;
	}

	public Long getLatestMapTime() {
		return LatestMapTime;
	}

	public void setLatestMapTime(Long latestMapTime) {
		LatestMapTime = latestMapTime;
	}

	public Long getLatestLikeTime() {
		return LatestLikeTime;
	}

	public void setLatestLikeTime(Long latestLikeTime) {
		LatestLikeTime = latestLikeTime;
	}

	public Long getLatestQuizTime() {
		return LatestQuizTime;
	}

	public void setLatestQuizTime(Long latestQuizTime) {
		LatestQuizTime = latestQuizTime;
	}

	public Long getLatestPhotoTime() {
		return LatestPhotoTime;
	}

	public void setLatestPhotoTime(Long latestPhotoTime) {
		LatestPhotoTime = latestPhotoTime;
	}

	public long getSpendTime() {
		return spendTime;
	}

	public void setSpendTime(long spendTime) {
		this.spendTime = spendTime;
	}

	public Double getM_Distance() {
		return m_Distance;
	}

	public void setM_Distance(Double m_Distance) {
		this.m_Distance = m_Distance;
	}

	public Integer getM_AdminFlag() {
		return m_AdminFlag;
	}

	public void setM_AdminFlag(Integer m_AdminFlag) {
		this.m_AdminFlag = m_AdminFlag;
	}

	public String getAudioUrl() {
		return AudioUrl;
	}

	public void setAudioUrl(String audioUrl) {
		AudioUrl = audioUrl;
	}

	public Byte getStartUp() {
		return StartUp;
	}

	public void setStartUp(Byte startUp) {
		StartUp = startUp;
	}

	public String getAccountID() {
		return AccountID;
	}

	public void setAccountID(String accountID) {
		AccountID = accountID;
	}

	/**
	 * Only read and written through getRetry and setRetry.
	 */
	private Integer retry = 0;

	/**
	 * Replaced wholesale by setUiFlags, so hasUiFlags sees whatever list was last set.
	 */
	private List<Integer> uiFlags = new ArrayList<Integer>();
	/**
	 * Filled together by parseInfoList and kept the same length: infoNames receives each JSON
	 * value and infoValues the matching key.
	 */
	private List<String> infoNames = new ArrayList<String>();
	private List<String> infoValues = new ArrayList<String>();

	public Integer getRetry() {
		return retry;
	}

	public void setRetry(Integer retry) {
		this.retry = retry;
	}

	/**
	 * List.contains compares with equals, so Integer flags match by value, not by identity.
	 */
	public boolean hasUiFlags(Integer flag) {
		return uiFlags.contains(flag);
	}

	public List<Integer> getUiFlags() {
		return uiFlags;
	}

	public void setUiFlags(List<Integer> uiFlags) {
		this.uiFlags = uiFlags;
	}

	public Integer getTotalLike() {
		return TotalLike;
	}

	public void setTotalLike(Integer totalLike) {
		TotalLike = totalLike;
	}

	public Integer getTotalQuiz() {
		return TotalQuiz;
	}

	public void setTotalQuiz(Integer totalQuiz) {
		TotalQuiz = totalQuiz;
	}

	public String getLastCrawDate() {
		return LastCrawDate;
	}

	public void setLastCrawDate(String lastCrawDate) {
		LastCrawDate = lastCrawDate;
	}

	public Integer getVoteNumber() {
		return VoteNumber;
	}

	public void setVoteNumber(Integer voteNumber) {
		VoteNumber = voteNumber;
	}

	public String getM_FirstPhotoUrl() {
		return m_FirstPhotoUrl;
	}

	public void setM_FirstPhotoUrl(String m_FirstPhotoUrl) {
		this.m_FirstPhotoUrl = m_FirstPhotoUrl;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public String getDeviceID() {
		return DeviceID;
	}

	public void setDeviceID(String deviceID) {
		DeviceID = deviceID;
	}

	public String getDeviceName() {
		return DeviceName;
	}

	public void setDeviceName(String deviceName) {
		DeviceName = deviceName;
	}

	public Byte getType() {
		return Type;
	}

	public void setType(Byte type) {
		Type = type;
	}

	public String getEMail() {
		return EMail;
	}

	public void setEMail(String eMail) {
		EMail = eMail;
	}

	public String getPhone() {
		return Phone;
	}

	public void setPhone(String phone) {
		Phone = phone;
	}

	public String getDescription() {
		return Description;
	}

	public void setDescription(String description) {
		Description = description;
	}

	public Integer getRank() {
		return Rank;
	}

	public void setRank(Integer rank) {
		Rank = rank;
	}

	public String getInfo() {
		return Info;
	}

	public void setInfo(String info) {
		Info = info;
	}

	public String getFirstName() {
		return FirstName;
	}

	public void setFirstName(String firstName) {
		FirstName = firstName;
	}

	public String getLastName() {
		return LastName;
	}

	public void setLastName(String lastName) {
		LastName = lastName;
	}

	/**
	 * Reports DeviceName as the title for the DateItem/GeoCode interfaces.
	 */
	@Override
	public String getTitle() {
		return DeviceName;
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

	public String getLatestLatLog() {
		return LatestLatLog;
	}

	public void setLatestLatLog(String latestLatLog) {
		LatestLatLog = latestLatLog;
	}

	@Override
	public String getAddress() {
		return Address;
	}

	/**
	 * The icon is the first photo URL, after parseLastestItem has rewritten it.
	 */
	@Override
	public String getIconUrl() {
		return m_FirstPhotoUrl;
	}

	/**
	 * Takes the taken time from m_CreateDate, not from the CreateDate string.
	 */
	@Override
	public Long getTakenTime() {
		return m_CreateDate;
	}

	public void setAddress(String address) {
		Address = address;
	}

	public Byte getInviteFlag() {
		return InviteFlag;
	}

	public void setInviteFlag(Byte inviteFlag) {
		InviteFlag = inviteFlag;
	}

	public Byte getPostPhotoFlag() {
		return PostPhotoFlag;
	}

	public void setPostPhotoFlag(Byte postPhotoFlag) {
		PostPhotoFlag = postPhotoFlag;
	}

	public Byte getShareFlag() {
		return ShareFlag;
	}

	public void setShareFlag(Byte shareFlag) {
		ShareFlag = shareFlag;
	}

	public Long getCheckInTime() {
		return CheckInTime;
	}

	public void setCheckInTime(Long checkInTime) {
		CheckInTime = checkInTime;
	}

	public Long getCheckOutTime() {
		return CheckOutTime;
	}

	public void setCheckOutTime(Long checkOutTime) {
		CheckOutTime = checkOutTime;
	}

	public Byte getWeekendFlag() {
		return WeekendFlag;
	}

	public void setWeekendFlag(Byte weekendFlag) {
		WeekendFlag = weekendFlag;
	}

	public Short getDistance() {
		return Distance;
	}

	public void setDistance(Short distance) {
		Distance = distance;
	}

	public String getExpireDate() {
		return ExpireDate;
	}

	public void setExpireDate(String expireDate) {
		ExpireDate = expireDate;
	}

	public String getLatestInsightTime() {
		return LatestInsightTime;
	}

	public void setLatestInsightTime(String latestInsightTime) {
		LatestInsightTime = latestInsightTime;
	}

	public Long getLatestChatTime() {
		return LatestChatTime;
	}

	public void setLatestChatTime(Long latestChatTime) {
		LatestChatTime = latestChatTime;
	}

	public Integer getTotalChat() {
		return TotalChat;
	}

	public void setTotalChat(Integer totalChat) {
		TotalChat = totalChat;
	}

	public Integer getPastTotalChat() {
		return PastTotalChat;
	}

	public void setPastTotalChat(Integer pastTotalChat) {
		PastTotalChat = pastTotalChat;
	}

	public Integer getTotalFollower() {
		return TotalFollower;
	}

	public void setTotalFollower(Integer totalFollower) {
		TotalFollower = totalFollower;
	}

	public Integer getTotalMap() {
		return TotalMap;
	}

	public void setTotalMap(Integer totalMap) {
		TotalMap = totalMap;
	}

	public Integer getTotalPhoto() {
		return TotalPhoto;
	}

	public void setTotalPhoto(Integer totalPhoto) {
		TotalPhoto = totalPhoto;
	}

	public String getLastNotifyDate() {
		return LastNotifyDate;
	}

	public void setLastNotifyDate(String lastNotifyDate) {
		LastNotifyDate = lastNotifyDate;
	}

	@Override
	public String getCreateDate() {
		return CreateDate;
	}

	@Override
	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public String getModifyDate() {
		return ModifyDate;
	}

	public void setModifyDate(String modifyDate) {
		ModifyDate = modifyDate;
	}

	public Integer getm_RelationID() {
		return m_RelationID;
	}

	public void setm_RelationID(Integer relationID) {
		m_RelationID = relationID;
	}

	public String getm_FollowerID() {
		return m_FollowerID;
	}

	public void setm_FollowerID(String followerID) {
		m_FollowerID = followerID;
	}

	public Byte getm_Flag() {
		return m_Flag;
	}

	public void setm_Flag(Byte flag) {
		this.m_Flag = flag;
	}

	public Byte getm_ConfirmFlag() {
		return m_ConfirmFlag;
	}

	public void setm_ConfirmFlag(Byte confirmFlag) {
		m_ConfirmFlag = confirmFlag;
	}

	public Integer getm_RefID() {
		return m_RefID;
	}

	public void setm_RefID(Integer refID) {
		m_RefID = refID;
	}

	public Byte getm_ShareToFriend() {
		return m_ShareToFriend;
	}

	public void setm_ShareToFriend(Byte shareToFriend) {
		m_ShareToFriend = shareToFriend;
	}

	public String getm_CheckInDate() {
		return m_CheckInDate;
	}

	public void setm_CheckInDate(String checkInDate) {
		m_CheckInDate = checkInDate;
	}

	public String getm_CheckOutDate() {
		return m_CheckOutDate;
	}

	public void setm_CheckOutDate(String checkOutDate) {
		m_CheckOutDate = checkOutDate;
	}

	public String getm_OtherInfo() {
		return m_OtherInfo;
	}

	public void setm_OtherInfo(String otherInfo) {
		m_OtherInfo = otherInfo;
	}

	public Long getm_CreateDate() {
		return m_CreateDate;
	}

	public void setm_CreateDate(Long createDate) {
		m_CreateDate = createDate;
	}

	public String getLatestItem() {
		return LatestItem;
	}

	public void setLatestItem(String latestItem) {
		LatestItem = latestItem;
	}

	/**
	 * The owner may always post. Other users may post only when StartUp is not FAVOIRITE and
	 * either StartUp is QUIZ or PostPhotoFlag is 0. Example: non-owner, StartUp PHOTO (2),
	 * PostPhotoFlag 1 returns false.
	 */
	public boolean canPostData() {
		if (CommonDao.getInstance().isOwner(getEMail(), getAccountID())) {
			return true;
		}
		if (getStartUp().intValue() != STARTUP_FAVOIRITE.intValue()) {
			if (getStartUp().intValue() == STARTUP_QUIZ.intValue()) {
				return true;
			} else if (getPostPhotoFlag().intValue() == 0) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Applies the same owner and StartUp checks as canPostData, but where that method returns
	 * false this one asks checkRank instead.
	 */
	public boolean canPostDataByRank() {
		if (CommonDao.getInstance().isOwner(getEMail(), getAccountID())) {
			return true;
		}
		if (getStartUp().intValue() != STARTUP_FAVOIRITE.intValue()) {
			if (getStartUp().intValue() == STARTUP_QUIZ.intValue()) {
				return true;
			} else if (getPostPhotoFlag().intValue() == 0) {
				return true;
			}
		}

		return checkRank();
	}

	/**
	 * Grants access only to DEVICETYPE_LOCATION entries with a nonzero rank. Absolute rank 3
	 * requires a premium account, and ranks of 64 and up must appear in DataCache.reoIds; ranks 1,
	 * 2 and 4 to 63 return false. Example: Rank -70 becomes 70 and is looked up in reoIds.
	 * Math.abs of Integer.MIN_VALUE stays negative, so that rank returns false.
	 */
	public boolean checkRank() {
		int rank = Math.abs(getRank().intValue());
		if (getType().byteValue() != DEVICETYPE_LOCATION.byteValue() || rank <= 0) {
			return false;
		}
		if (rank == 3) {
			return CommonDao.getInstance().isPremium();
		} else if (rank >= WEEKFLAG_IPHONE && rank < 10000) {
			return DataCache.reoIds.contains(rank);
		} else if (rank >= 10000) {
			return DataCache.reoIds.contains(rank);
		}

		return false;
	}

	public List<String> getInfoNames() {
		return infoNames;
	}

	public void setInfoNames(List<String> infoNames) {
		this.infoNames = infoNames;
	}

	public List<String> getInfoValues() {
		return infoValues;
	}

	public void setInfoValues(List<String> infoValues) {
		this.infoValues = infoValues;
	}

	/**
	 * The order of tests sets the precedence. The StartUp codes PHOTO, ACTIVITY, MAP, QUIZ and
	 * FAVOIRITE pick an icon first. Next come Type MOBILE and DOMAIN, then WeekendFlag PRIVATE,
	 * PUBLIC or SOCIAL. Everything else gets the recurring icon. Example: StartUp SUMMARY, Type
	 * MOBILE, Rank 65 shows the android drawable.
	 */
	public void setTypeImage(ImageView iconImage) {
		if (getStartUp().byteValue() == STARTUP_PHOTO.byteValue()) {
			iconImage.setImageResource(R.drawable.group_photo);
		} else if (getStartUp().byteValue() == STARTUP_ACTIVITY.byteValue()) {
			iconImage.setImageResource(R.drawable.group_chat);
		} else if (getStartUp().byteValue() == STARTUP_MAP.byteValue()) {
			iconImage.setImageResource(R.drawable.group_map);
		} else if (getStartUp().byteValue() == STARTUP_QUIZ.byteValue()) {
			iconImage.setImageResource(R.drawable.group_forum);
		} else if (getStartUp().byteValue() == STARTUP_FAVOIRITE.byteValue()) {
			iconImage.setImageResource(R.drawable.group_favorite);
		} else if (getType().byteValue() == DEVICETYPE_MOBILE.byteValue()) {
			// Ranks of 100 (WEEKFLAG_FACEBOOK) and above get the link icon; ranks 64, 65 and 66
			// each get their own drawable, and any other rank gets the generic device icon.
			if (getRank().intValue() >= DeviceLocationInfo.WEEKFLAG_FACEBOOK.intValue()) {
				iconImage.setImageResource(R.drawable.icon_link);
			} else if (getRank().intValue() == 64) {
				iconImage.setImageResource(R.drawable.apple);
			} else if (getRank().intValue() == 65) {
				iconImage.setImageResource(R.drawable.android);
			} else if (getRank().intValue() == 66) {
				iconImage.setImageResource(R.drawable.window);
			} else {
				iconImage.setImageResource(R.drawable.group_device);
			}
		} else if (getType().byteValue() == DEVICETYPE_DOMAIN.byteValue()) {
			iconImage.setImageResource(R.drawable.group_domain);
		} else if (getWeekendFlag().byteValue() == WEEKFLAG_PRIVATE.byteValue()) {
			iconImage.setImageResource(R.drawable.icon_private);
		} else if (getWeekendFlag().byteValue() == WEEKFLAG_PUBLIC.byteValue()) {
			iconImage.setImageResource(R.drawable.icon_public);
		} else if (getWeekendFlag().byteValue() == WEEKFLAG_SOCIAL.byteValue()) {
			iconImage.setImageResource(R.drawable.icon_social);
		} else {
			iconImage.setImageResource(R.drawable.icon_recurring);
		}
	}

	/**
	 * Needs ID to be non-null, because each URL rewrite and the photo column pass
	 * getID().toString() to CodeUtils.parseUrl.
	 */
	public void parseLastestItem() {
		m_FirstPhotoUrl = CodeUtils.parseUrl(m_FirstPhotoUrl, "photo",
				getID().toString());
		CoverUrl = CodeUtils.parseUrl(CoverUrl, "photo", getID().toString());
		HostPhotoUrl = CodeUtils.parseUrl(HostPhotoUrl, "photo", getID()
				.toString());
		if (LatestItem != null) {
			String[] colums = LatestItem.split(",");
			if (colums != null) {
				// Records with fewer than four columns are skipped, so item keeps its previous
				// value.
				if (colums.length >= 4) {
					LastestItem item = new LastestItem();
					// this.item is assigned only after every parse succeeds, so a number format
					// error in any of the first four columns leaves the old item in place.
					// Example: "1000,42,5,0,Park" yields time 1000, itemId 42, itemType 5
					// (TYPE_MAP) and title "Park".
					try {
						item.time = Long.parseLong(colums[0]);
						item.itemId = Integer.parseInt(colums[1]);
						item.itemType = Integer.parseInt(colums[2]);
						item.subType = Integer.parseInt(colums[3]);

						// The string is split on every comma, so a title that contains a comma is
						// cut at it and its remainder is read as the photo column.
						if (colums.length >= 5) {
							item.title = colums[4];
						}

						if (item.itemType == LastestItem.TYPE_MAP
								&& LatestLatLog != null
								&& LatestLatLog.length() > 0) {
							String[] loc = LatestLatLog.split(",");
							// Requires more than two parts, so "1.5,2.5,x" yields latitude 1.5 and
							// longitude 2.5, while a bare "1.5,2.5" leaves both at 0; a bad number
							// is logged and the item is still kept.
							if (loc.length > 2) {
								try {
									item.itemLat = Double.parseDouble(loc[0]);
									item.itemLog = Double.parseDouble(loc[1]);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}
						}
						// A photo URL is taken only for TYPE_PHOTO items with a sixth column, and
						// it is rewritten with the entry ID like the other URLs.
						if (colums.length >= 6
								&& item.itemType == LastestItem.TYPE_PHOTO) {
							item.photoUrl = CodeUtils.parseUrl(colums[5],
									"photo", getID().toString());
						}
						this.item = item;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}

	}

	/**
	 * Appends without clearing the lists first, so calling this twice duplicates every pair.
	 * Malformed JSON is silently ignored, and any pairs added before the exception stay in the
	 * lists.
	 */
	public void parseInfoList() {
		if (Info != null && Info.length() > 0) {
			try {
				JSONObject object = new JSONObject(Info);
				Iterator<?> iterator = object.keys();
				while (iterator.hasNext()) {
					String key = iterator.next().toString();
					String value = object.getString(key);
					infoNames.add(value);
					infoValues.add(key);
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Returns true when any one of three conditions holds: TransferInfo is non-empty; StartUp is
	 * VIRTUAL and Description is non-empty; or FromID is negative. Example: the default FromID of
	 * 0 with empty TransferInfo and StartUp SUMMARY returns false.
	 */
	public boolean isGreenTile() {
		return ((getTransferInfo() != null && getTransferInfo().length() > 0)
				|| (getStartUp().byteValue() == STARTUP_VIRTUAL.byteValue()
						&& getDescription() != null && getDescription()
						.length() > 0) || getFromID().intValue() < 0);
	}

	/**
	 * Because && binds tighter than ||, three cases qualify. The first is a MOBILE entry whose
	 * owner asks and whose Rank is at least 100. The second is a LOCATION entry, either by its
	 * owner or when it is confirmed and not private. The third is any confirmed DOMAIN entry.
	 * Example: LOCATION, non-owner, m_ConfirmFlag 2, WeekendFlag 0 returns false.
	 */
	public boolean canInvite() {
		if ((Type.byteValue() == DeviceLocationInfo.DEVICETYPE_MOBILE.byteValue() &&
				CommonDao.getInstance().isOwner(EMail, AccountID) && Rank.intValue() >= DeviceLocationInfo.WEEKFLAG_FACEBOOK.byteValue())
				|| (Type.byteValue() == DeviceLocationInfo.DEVICETYPE_LOCATION.byteValue() &&
				(CommonDao.getInstance().isOwner(EMail, AccountID) || m_ConfirmFlag.byteValue() == DeviceLocationInfo.CONFIRMFLAG_YES.byteValue()
						&& WeekendFlag.byteValue() != DeviceLocationInfo.WEEKFLAG_PRIVATE.byteValue()))
				|| Type.byteValue() == DeviceLocationInfo.DEVICETYPE_DOMAIN.byteValue() && m_ConfirmFlag.byteValue() == DeviceLocationInfo.CONFIRMFLAG_YES.byteValue()) {
			return true;
		} else {
			return false;
		}
	}
}
