/*
 * Plain data holder for one comment: its author account, a numeric Type saying which kind of item
 * TargetID points at, message or audio content, and the author's names. parseUrl is the only
 * method with logic; the rest are getters and setters.
 */
package com.garmeren.model;

import com.garmeren.utils.CodeUtils;

public class Comment {
    /**
     * Target kinds stored in Type. 2 equals Chat's SUBTYPE_JFY_PHOTO, and 3 to 6 equal its
     * SUBTYPE_JFY codes for like, quiz, map and chat.
     */
    public static final int TYPE_EVENT = 1;
    public static final int TYPE_PHOTO = 2;
    public static final int TYPE_LIKE = 3;
    public static final int TYPE_QUIZ = 4;
    public static final int TYPE_MAP = 5;
    public static final int TYPE_CHAT = 6;

    private Integer ID;
    private String AccountID;
    /**
     * Type starts at 0, which matches none of the TYPE constants, so a comment whose Type was
     * never set has no target kind.
     */
    private Integer Type = 0;
    private Integer TargetID;
    private Integer FollowingID;
    private String Message;
    private String AudioUrl;
    private String CreateDate;
    private String duration;
    private Integer CommentType;
    private String m_FirstName, m_LastName;

    public String getDuration() {
        return duration;
    }

    public void setDuration(String duration) {
        this.duration = duration;
    }

    public Integer getCommentType() {
        return CommentType;
    }

    public void setCommentType(Integer commentType) {
        CommentType = commentType;
    }

    public Integer getID() {
        return ID;
    }

    public void setID(Integer ID) {
        this.ID = ID;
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

    public Integer getTargetID() {
        return TargetID;
    }

    public void setTargetID(Integer targetID) {
        TargetID = targetID;
    }

    public String getMessage() {
        return Message;
    }

    public void setMessage(String message) {
        Message = message;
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

    /**
     * Rewrites AudioUrl through CodeUtils.parseUrl with the "file" tag and FollowingID as text,
     * the same as Chat.parseUrl. FollowingID has no default, so it must be set first or toString
     * throws NullPointerException.
     */
    public void parseUrl(){
        AudioUrl = CodeUtils.parseUrl(AudioUrl, "file", getFollowingID().toString());
    }
}
