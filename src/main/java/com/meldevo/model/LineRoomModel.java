/*
 * Serializable holder for seven independent int values, each with a getter and setter that copy
 * the value unchecked. Every field starts at 0 until it is set. No setter updates any other field,
 * so callers must keep related counts consistent themselves.
 */
package com.meldevo.model;

import java.io.Serializable;

public class LineRoomModel implements Serializable {
	private int active;
	private int collectionStatus;
	private int reportStatus;
	private int collectionNum;
	private int userGiftNum;
	private int roomGiftNum;

	/**
	 * Stored independently of roomGiftNum; setting one leaves the other unchanged.
	 */
	private int roomGiftOnNum;

	public int getActive() {
		return active;
	}

	public void setActive(int active) {
		this.active = active;
	}

	public int getCollectionStatus() {
		return collectionStatus;
	}

	public void setCollectionStatus(int collectionStatus) {
		this.collectionStatus = collectionStatus;
	}

	public int getReportStatus() {
		return reportStatus;
	}

	public void setReportStatus(int reportStatus) {
		this.reportStatus = reportStatus;
	}

	public int getCollectionNum() {
		return collectionNum;
	}

	public void setCollectionNum(int collectionNum) {
		this.collectionNum = collectionNum;
	}

	public int getUserGiftNum() {
		return userGiftNum;
	}

	public void setUserGiftNum(int userGiftNum) {
		this.userGiftNum = userGiftNum;
	}

	public int getRoomGiftNum() {
		return roomGiftNum;
	}

	public void setRoomGiftNum(int roomGiftNum) {
		this.roomGiftNum = roomGiftNum;
	}

	public int getRoomGiftOnNum() {
		return roomGiftOnNum;
	}

	public void setRoomGiftOnNum(int roomGiftOnNum) {
		this.roomGiftOnNum = roomGiftOnNum;
	}

}
