/*
 * Holds an int level limit and an int register-day limit with plain accessors. Both default to 0
 * and are never validated.
 */
package com.meldevo.model;

public class GameDataModel {
    private int limitLevel;
    private int limitRegisterDays;

    public int getLimitLevel() {
        return limitLevel;
    }

    public void setLimitLevel(int limitLevel) {
        this.limitLevel = limitLevel;
    }

    public int getLimitRegisterDays() {
        return limitRegisterDays;
    }

    public void setLimitRegisterDays(int limitRegisterDays) {
        this.limitRegisterDays = limitRegisterDays;
    }

}
