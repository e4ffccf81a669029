package com.meldevo.tool.sendGift;

/**
 * One gift banner: who sent it and how many have been counted so far.
 */
public class GiftSendModel {

    private int giftCount;
    private String nickname;
    private String userId;

    public GiftSendModel(int giftCount, String nickname, String userId) {
        this.giftCount = giftCount;
        this.nickname = nickname;
        this.userId = userId;
    }

    public String getNickname() {
        return nickname;
    }

    public int getGiftCount() {
        return giftCount;
    }

    /**
     * Overwrites rather than adds; callers pass the new running total.
     */
    public void setGiftCount(int giftCount) {
        this.giftCount = giftCount;
    }
}
