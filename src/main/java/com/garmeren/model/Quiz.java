/*
 * Holds the fields of one quiz item, with a plain getter and setter for most of them, and offers
 * three conversions. generateEntity copies a subset of the fields into a new Entity that keeps a
 * reference back to this quiz. parseUrl rewrites the audio URL in place. getPartJson serializes
 * the non-null content fields. No setter checks its value, so callers can set Type, IDs and dates
 * in any order before converting.
 */
package com.garmeren.model;

import com.garmeren.utils.CodeUtils;
import com.garmeren.utils.DateUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class Quiz implements DateItem, IAudio {

	/**
	 * Answer-kind codes; their values 1 and 2 are the same as TYPE_SINGLE_CHOICE and TYPE_NUMBER,
	 * so a bare number does not show which set it belongs to.
	 */
	public static final byte TYPE_TEXTANSWER = 1;
	public static final byte TYPE_AUDIOANSWER = 2;

	/**
	 * Question-kind codes for Type; setType accepts any Integer and does not check it against this
	 * list.
	 */
	public static final int TYPE_UNDEFINE = 0;
	public static final int TYPE_SINGLE_CHOICE = 1;
	public static final int TYPE_NUMBER = 2;
	public static final int TYPE_TEXT = 3;
	public static final int TYPE_AUDIO = 4;
	public static final int TYPE_MULTI_CHOICE = 5;
	public static final int TYPE_REAL_NUMBER = 6;
	public static final int TYPE_STUFF = 7;

	private Integer ID;
	/**
	 * Stays TYPE_UNDEFINE until setType changes it.
	 */
	private Integer Type = TYPE_UNDEFINE;
	private Integer OriginalID;
	private Integer FromID;
	private Integer FollowingID;
	private String AccountID;
	/**
	 * Counters and flags start at 0 rather than null, so their getters return 0 on a fresh quiz,
	 * while the ID fields start as null.
	 */
	private Integer Points = 0;
	private String Title;
	private String Content;
	private String AudioUrl;
	private String FileUrl;
	private String Selection;
	private String AnswerKey;
	private String Answer;
	private Integer CorrectAnswer = 0;
	private Integer AnswerFlag = 0;
	private Integer ViewFlag = 0;
	private String CreateDate;
	private String ModifyDate;
	private String PageUrl;
	private String ExtraInfo;
	private String[] options;
	private Integer CommentCount = 0;
	private Integer VoteNumber = 0;
	private Long TakenTime = 0l;
	private Integer m_PinTotal = 0;
	private String m_YourAnswer;
	private String m_FirstName;
	private String m_LastName;
	private String m_PageUrl;
	private String m_OrgEventID;
	private String duration;
	private boolean submitFlag = false;

	public Integer getID() {
		return ID;
	}

	public void setID(Integer iD) {
		ID = iD;
	}

	public boolean hasSubmit() {
		return submitFlag;
	}

	public void setSubmitFlag(boolean submitFlag) {
		this.submitFlag = submitFlag;
	}

	public Long getTakenTime() {
		return TakenTime;
	}

	public void setTakenTime(Long takenTime) {
		TakenTime = takenTime;
	}

	public String getExtraInfo() {
		return ExtraInfo;
	}

	public void setExtraInfo(String extraInfo) {
		ExtraInfo = extraInfo;
	}

	public Integer getFollowingID() {
		return FollowingID;
	}

	public void setFollowingID(Integer followingID) {
		FollowingID = followingID;
	}

	/**
	 * Returns the stored array itself, so changes the caller makes show up in this quiz;
	 * setOptions likewise keeps the caller's array rather than a copy.
	 */
	public String[] getOptions() {
		return options;
	}

	public void setOptions(String[] options) {
		this.options = options;
	}

	public String getAccountID() {
		return AccountID;
	}

	public void setAccountID(String accountID) {
		AccountID = accountID;
	}

	public String getFileUrl() {
		return FileUrl;
	}

	public void setFileUrl(String fileUrl) {
		FileUrl = fileUrl;
	}

	public Integer getType() {
		return Type;
	}

	public void setType(Integer type) {
		Type = type;
	}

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

	public Integer getPoints() {
		return Points;
	}

	public void setPoints(Integer points) {
		Points = points;
	}

	@Override
	public String getAudioUrl() {
		return AudioUrl;
	}

	@Override
	public void setAudioUrl(String audioUrl) {
		AudioUrl = audioUrl;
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

	public String getSelection() {
		return Selection;
	}

	public void setSelection(String selection) {
		Selection = selection;
	}

	public String getAnswerKey() {
		return AnswerKey;
	}

	public void setAnswerKey(String answerKey) {
		AnswerKey = answerKey;
	}

	public String getAnswer() {
		return Answer;
	}

	public void setAnswer(String answer) {
		Answer = answer;
	}

	public Integer getCorrectAnswer() {
		return CorrectAnswer;
	}

	public void setCorrectAnswer(Integer correctAnswer) {
		CorrectAnswer = correctAnswer;
	}

	public Integer getAnswerFlag() {
		return AnswerFlag;
	}

	public void setAnswerFlag(Integer answerFlag) {
		AnswerFlag = answerFlag;
	}

	public Integer getViewFlag() {
		return ViewFlag;
	}

	public void setViewFlag(Integer viewFlag) {
		ViewFlag = viewFlag;
	}

	public String getPageUrl() {
		return PageUrl;
	}

	public void setPageUrl(String pageUrl) {
		PageUrl = pageUrl;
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

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	/**
	 * Builds a fresh Entity on each call. Its type is fixed at 4 whatever this quiz's Type is, its
	 * extra info is set to null rather than copied, and CreateDate feeds two fields through
	 * different DateUtils conversions. Content, Selection, the answers and the flags are not
	 * copied.
	 */
	public Entity generateEntity() {
		Entity entity = new Entity();
		entity.setID(ID);
		entity.setAccountID(AccountID);
		entity.setFollowingID(FollowingID);
		entity.setOriginalID(OriginalID);
		entity.setFromID(FromID);
		entity.setType(4);
		// Title goes through CodeUtils.substr with bounds 0 and 100 instead of being copied
		// unchanged.
		entity.setTitle(CodeUtils.substr(Title, 0, 100));
		entity.setPoints(Points);
		entity.setAudioUrl(AudioUrl);
		entity.setDuration(duration);
		entity.setExtraInfo(null);
		entity.setM_FirstName(m_FirstName);
		entity.setM_LastName(m_LastName);
		entity.setTime(DateUtils.getTimeZoneMillis(CreateDate));
		entity.setModifyDate(ModifyDate);
		entity.setCreateDate(DateUtils.parseBetweenTime(CreateDate));
		// The entity holds this same quiz object, so later changes to the quiz are visible through
		// it.
		entity.setReferenceObj(this);
		return entity;
	}

	/**
	 * Rewrites AudioUrl in place through CodeUtils.parseUrl with the tag "file" and the
	 * FollowingID as text. A null URL or one beginning with "#" is left alone. In every other case
	 * FollowingID must be set, because calling toString on null throws NullPointerException.
	 */
	public void parseUrl() {
		if (AudioUrl != null && !AudioUrl.startsWith("#"))
			AudioUrl = CodeUtils.parseUrl(AudioUrl, "file", getFollowingID()
					.toString());
	}

	/**
	 * Adds each of seven fields to the object only when it is non-null, so a missing key means the
	 * field was null. The answer key is stored under "AnswerKey" with a capital letter, unlike the
	 * other keys. If any put throws JSONException, the stack trace is printed and an empty object
	 * is returned instead of a partly filled one.
	 */
	public JSONObject getPartJson() {

		JSONObject json = new JSONObject();
		try {

			if (Title != null)
				json.put("title", Title);
			if (Content != null)
				json.put("content", Content);
			if (ExtraInfo != null)
				json.put("extraInfo", ExtraInfo);
			if (FileUrl != null)
				json.put("fileUrl", FileUrl);
			if (Selection != null)
				json.put("selection", Selection);
			if (AnswerKey != null)
				json.put("AnswerKey", AnswerKey);
			if (AudioUrl != null)
				json.put("audioUrl", AudioUrl);

		} catch (JSONException e) {
			e.printStackTrace();
			json = new JSONObject();
		}
		return json;
	}

}
