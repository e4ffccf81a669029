/*
 * Holds one anchor's profile, room and stream fields as a serializable bean, with plain getters
 * and setters and no validation. Identity rests on anchorId alone: equals compares it null-safely
 * and hashCode follows it. Lists and hash sets therefore treat two models with the same anchorId
 * as the same anchor, even if their room, status or stream differ. The int codes for status and
 * type are stored exactly as given; nothing here checks them against the listed values.
 */
package com.meldevo.model;

import java.io.Serializable;

/**
 * 主播基础信息数据 - 兼容1对1，1对多，游戏主播
 * AnchorModel
 *
 */
public class AnchorModel implements Serializable {


    private String liveLanguage;
    private int active; // 热度值
    private String gameKey;
    /**
     * Numeric id, separate from the string anchorId; equals and hashCode ignore it.
     */
    private int id;
    private String anchorId;
    private int anchorLevel;
    private String anchorName;
    private String liveTheme;
    private String avatarAdd;
    private String service;
    private int imGroupId; // group id 聊天室
    private int roomId; // 房间号
    private String streamUrl;
    private int status; // 直播状态 0-没有直播 1-直播中 -1-游戏中
    private int registerDays; // 注册天数
    private int type; // 1 一对一， 2 1对多， 3 游戏
    /**
     * String IM user id, distinct from the numeric imGroupId.
     */
    private String imUserId;

    /**
     * Leaves every String null and every int 0, so status and type both read 0 until they are set.
     */
    public AnchorModel(){

    }

    /**
     * Fills only avatarAdd, liveTheme, active (taken from watchNum) and liveLanguage. anchorId
     * stays null, so all models built this way compare equal to each other and share hashCode 0.
     */
    public AnchorModel(String avatar, String title, int watchNum, String language, String signature) {
        this.avatarAdd = avatar;
        this.liveTheme = title;
        this.active = watchNum;
        this.liveLanguage = language;
        this.liveTheme = signature;
    }

    public String getLiveLanguage() {
        return liveLanguage;
    }

    public void setLiveLanguage(String liveLanguage) {
        this.liveLanguage = liveLanguage;
    }

    public int getActive() {
        return active;
    }

    public void setActive(int active) {
        this.active = active;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getAnchorId() {
        return anchorId;
    }

    public void setAnchorId(String anchorId) {
        this.anchorId = anchorId;
    }

    public int getAnchorLevel() {
        return anchorLevel;
    }

    public void setAnchorLevel(int anchorLevel) {
        this.anchorLevel = anchorLevel;
    }

    public String getAnchorName() {
        return anchorName;
    }

    public void setAnchorName(String anchorName) {
        this.anchorName = anchorName;
    }

    public String getLiveTheme() {
        return liveTheme;
    }

    public void setLiveTheme(String liveTheme) {
        this.liveTheme = liveTheme;
    }

    public String getAvatarAdd() {
        return avatarAdd;
    }

    public void setAvatarAdd(String avatarAdd) {
        this.avatarAdd = avatarAdd;
    }

    public String getService() {
        return service;
    }

    public void setService(String service) {
        this.service = service;
    }

    public int getImGroupId() {
        return imGroupId;
    }

    public void setImGroupId(int imGroupId) {
        this.imGroupId = imGroupId;
    }

    public int getRoomId() {
        return roomId;
    }

    public void setRoomId(int roomId) {
        this.roomId = roomId;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public void setStreamUrl(String streamUrl) {
        this.streamUrl = streamUrl;
    }

    public int getStatus() {
        return status;
    }

    /**
     * Stores the code unchanged; a value outside the listed codes is kept as it is.
     */
    public void setStatus(int status) {
        this.status = status;
    }

    public int getRegisterDays() {
        return registerDays;
    }

    public void setRegisterDays(int registerDays) {
        this.registerDays = registerDays;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getImUserId() {
        return imUserId;
    }

    public void setImUserId(String imUserId) {
        this.imUserId = imUserId;
    }

    @Override
    public boolean equals(Object obj) {
        // Because instanceof is used, subclasses also match by anchorId. For example, two models
        // with anchorId "42" and roomIds 1 and 2 are equal.
        if (obj instanceof AnchorModel) {
            AnchorModel u = (AnchorModel) obj;
            return this.anchorId == null ? u.anchorId == null : this.anchorId.equals(u.anchorId);
        }
        // For null or a non-AnchorModel this falls back to Object identity, which is false because
        // obj cannot be this.
        return super.equals(obj);
    }

    /** Follows equals: the anchorId alone. */
    @Override
    public int hashCode() {
        return anchorId == null ? 0 : anchorId.hashCode();
    }

}
