/*
 * Models one channel entry as a mutable bean plus an action code and an icon resource id. The
 * static generateList builds a combined list: one fixed incoming entry first, then the given
 * channel models, then name-only entries for recent channels, with generateObject making the
 * synthetic entries. parseUrl rewrites the cover URL in place and needs ID to be set first.
 */
package com.garmeren.model;

import com.garmeren.ApplicationContext;
import com.garmeren.R;
import com.garmeren.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

public class Channel {

	// Main = 0,
	// Channel = 1,
	// Nearby = 2,
	// Friend = 3,
	// Browser = 4,
	// Favorite = 5

	public static final int ACTION_MAIN = 0;
	/**
	 * generateList gives ACTION_INCOMING to its leading entry and ACTION_CHANNEL to every other
	 * entry it adds.
	 */
	public static final int ACTION_CHANNEL = 1;
	public static final int ACTION_NEARBY = 2;
	public static final int ACTION_FRIEND = 3;
	public static final int ACTION_BROWSER = 4;
	public static final int ACTION_FAVORITE = 5;
	public static final int ACTION_INCOMING = 6;

	private Integer ID;
	private Integer AccountID;
	private String Title;
	private String Reserve;
	private String ShortName;
	private Long BeginTime;
	private Long EndTime;
	private String m_ChannelTitle;
	private String m_CoverUrl;
	private String m_FirstName;
	private String m_LastName;
	private String m_LatestItem;
	private Double m_Distance;

	private Integer ReferenceID;
	private String CreateDate;
	private Integer Type;

	/**
	 * Both are primitives, so they default to 0 until set.
	 */
	private int action;
	private int resId;

	public String getTitle() {
		return Title;
	}

	public void setTitle(String title) {
		Title = title;
	}

	public String getReserve() {
		return Reserve;
	}

	public void setReserve(String reserve) {
		Reserve = reserve;
	}

	public int getResId() {
		return resId;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public String getM_ChannelTitle() {
		return m_ChannelTitle;
	}

	public void setM_ChannelTitle(String m_ChannelTitle) {
		this.m_ChannelTitle = m_ChannelTitle;
	}

	public Integer getAccountID() {
		return AccountID;
	}

	public void setAccountID(Integer accountID) {
		AccountID = accountID;
	}

	public String getShortName() {
		return ShortName;
	}

	public void setShortName(String shortName) {
		ShortName = shortName;
	}

	public Long getBeginTime() {
		return BeginTime;
	}

	public void setBeginTime(Long beginTime) {
		BeginTime = beginTime;
	}

	public Long getEndTime() {
		return EndTime;
	}

	public void setEndTime(Long endTime) {
		EndTime = endTime;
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

	public String getM_CoverUrl() {
		return m_CoverUrl;
	}

	public void setM_CoverUrl(String m_CoverUrl) {
		this.m_CoverUrl = m_CoverUrl;
	}

	public Integer getReferenceID() {
		return ReferenceID;
	}

	public void setReferenceID(Integer referenceID) {
		ReferenceID = referenceID;
	}

	public String getCreateDate() {
		return CreateDate;
	}

	public void setCreateDate(String createDate) {
		CreateDate = createDate;
	}

	public Integer getType() {
		return Type;
	}

	public void setType(Integer type) {
		Type = type;
	}

	public String getM_LatestItem() {
		return m_LatestItem;
	}

	public void setM_LatestItem(String m_LatestItem) {
		this.m_LatestItem = m_LatestItem;
	}

	/**
	 * The result has modelList size plus recents size plus one entries; for 2 models and 3 recents
	 * it holds 6, in the order incoming, models, recents.
	 */
	public static List<Channel> generateList(List<Channel> modelList,
			List<String> recents) {
		List<Channel> list = new ArrayList<Channel>();
		list.add(generateObject(
				ApplicationContext.getResString(R.string.INCOMINGS),
				R.drawable.group_invite, ACTION_INCOMING));
		for (Channel channelModel : modelList) {
			// Mutates the caller's objects: each passed-in model's action is overwritten with
			// ACTION_CHANNEL and the same instance is added, not a copy.
			channelModel.setAction(ACTION_CHANNEL);
			list.add(channelModel);
		}

		for (String recent : recents) {
			// Recent names become new entries with resId 0 and no ID, so calling parseUrl on them
			// throws NullPointerException.
			list.add(generateObject(recent, 0, ACTION_CHANNEL));
		}

		return list;
	}

	/**
	 * Creates a bare channel whose m_ChannelTitle and ShortName are the same string, with the
	 * given resId and action; its object fields other than those two titles stay null.
	 */
	public static Channel generateObject(String title, int resId,
			Integer action) {
		Channel channelModel = new Channel();
		channelModel.setM_ChannelTitle(title);
		channelModel.setShortName(title);
		channelModel.setResId(resId);
		channelModel.setAction(action);
		return channelModel;
	}

	/**
	 * Keeps only the text before the first comma, then passes it with "photo" and the ID to
	 * CodeUtils.parseUrl and stores the result; for example "a.jpg,b.jpg" becomes "a.jpg" before
	 * that call. A null ID throws NullPointerException from getID().toString().
	 */
	public void parseUrl() {
		// A null cover skips the trimming but is still passed on to CodeUtils.parseUrl.
		if (m_CoverUrl != null && m_CoverUrl.contains(",")) {
			m_CoverUrl = m_CoverUrl.substring(0, m_CoverUrl.indexOf(","));
		}
		m_CoverUrl = CodeUtils.parseUrl(m_CoverUrl, "photo", getID().toString());
	}

}
