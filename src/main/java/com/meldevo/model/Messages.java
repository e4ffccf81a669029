package com.meldevo.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 消息记录 (one chat message of a voice room, stored locally)
 */
@DatabaseTable(tableName = "messages")
public class Messages implements Serializable {
	/**
	 * Changing this makes previously serialized Messages fail to deserialize.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 自增主键; MessageDao pages and orders by it
	 */
	@DatabaseField(columnName = "id", generatedId = true)
	private int id;

	/**
	 * 发送人的IM id ("ly_im_system" for system notices)
	 */
	@DatabaseField(columnName = "clientId")
	private String clientId;

	/**
	 * 消息内容 (the JSON envelope of MessageManager.setJsonContent, or plain text)
	 */
	@DatabaseField(columnName = "content")
	private String content;

	/**
	 * 话题 (voice topic of the room)
	 */
	@DatabaseField(columnName = "topic")
	private String topic;

	/**
	 * 消息类型 (the chat row type, e.g. "6" own / anchor, "7" others)
	 */
	@DatabaseField(columnName = "type")
	private String type;

	/**
	 * 时间 (seconds)
	 */
	@DatabaseField(columnName = "time")
	private String time;

	/**
	 * 内容类型
	 */
	@DatabaseField(columnName = "contentType")
	private int contentType;

	/**
	 * 发送状态: "1" sent, "2" failed, null not known yet
	 */
	@DatabaseField(columnName = "msgState")
	private String msgState;

	/**
	 * ORMLite needs a no-argument constructor to build the rows it reads back.
	 */
	public Messages() {
		super();
	}

	/**
	 * id stays 0 until ORMLite inserts the row and fills the generated key; contentType and
	 * msgState keep their defaults (0 and null).
	 */
	public Messages(String clientId, String content, String topic, String type, String time) {
		this.clientId = clientId;
		this.content = content;
		this.topic = topic;
		this.type = type;
		this.time = time;
	}

	public int getId() {
		return id;
	}

	public String getClientId() {
		return clientId;
	}

	public String getContent() {
		return content;
	}

	public String getTopic() {
		return topic;
	}

	public String getType() {
		return type;
	}

	public String getTime() {
		return time;
	}

	public int getContentType() {
		return contentType;
	}

	public void setContentType(int contentType) {
		this.contentType = contentType;
	}

	public String getMsgState() {
		return msgState;
	}

	public void setMsgState(String msgState) {
		this.msgState = msgState;
	}

	@Override
	public String toString() {
		return "Messages [id=" + id + ", clientId=" + clientId + ", content=" + content + ", topic=" + topic
				+ ", type=" + type + ", time=" + time + ", contentType=" + contentType + ", msgState=" + msgState + "]";
	}
}
