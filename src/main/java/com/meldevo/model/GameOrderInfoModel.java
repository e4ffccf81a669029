/*
 * Holds one heart-purchase order as a serializable bean with plain getters and setters. No field
 * is checked or computed here, so any agreement between price, count, amount and status depends on
 * whoever fills the object.
 */
package com.meldevo.model;

import java.io.Serializable;

/**
 * 爱心购买订单（order/create.do 返回），由游戏方完成支付；price/amount 以分为单位
 */
public class GameOrderInfoModel implements Serializable {
    private String orderNo;
    private String userId;
    private String gameKey;
    private String productId;
    private String productName;
    /**
     * Number of items ordered; changing it through setCount leaves amount as it was.
     */
    private int count;
    private int price; // 单价（分）
    /**
     * Stored as given rather than derived. For price 100 and count 3 the class does not produce
     * 300; the sender of the data must supply it.
     */
    private int amount; // 总价（分）
    /**
     * Only 0 and 1 have a stated meaning, and setStatus accepts any int without checking.
     */
    private int status; // 0 未支付 1 已支付
    private long createTime; // 毫秒

    public String getOrderNo() {
        return orderNo;
    }

    public void setOrderNo(String orderNo) {
        this.orderNo = orderNo;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public String getGameKey() {
        return gameKey;
    }

    public void setGameKey(String gameKey) {
        this.gameKey = gameKey;
    }

    public String getProductId() {
        return productId;
    }

    public void setProductId(String productId) {
        this.productId = productId;
    }

    public String getProductName() {
        return productName;
    }

    public void setProductName(String productName) {
        this.productName = productName;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public int getPrice() {
        return price;
    }

    public void setPrice(int price) {
        this.price = price;
    }

    public int getAmount() {
        return amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public long getCreateTime() {
        return createTime;
    }

    public void setCreateTime(long createTime) {
        this.createTime = createTime;
    }
}
