/*
 * ORMLite-mapped user record stored in the users table, keyed by a database-generated premId and
 * carrying a unique id column. Some accessors use different names from their fields: getName and
 * setName read and write nick, while getImUserId and setImUserId read and write id. equals and
 * hashCode both depend only on id. Two records with the same id but a different nick or level
 * therefore compare equal and hash alike.
 */
package com.meldevo.model;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.Serializable;

/**
 * 用户信息
 */
@DatabaseTable(tableName = "users")
public class Users implements Serializable {
	/**
	 * Fixed value, so serialized instances stay readable while the set of fields is unchanged.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * 自增主键
	 */
	@DatabaseField(columnName = "premId", generatedId = true)
	private int premId;
	
	/**
	 * 游戏用户id
	 */
	@DatabaseField(columnName = "gameUser", defaultValue = "")
	private String gameUser = "";

	/**
	 * 用户昵称
	 */
	@DatabaseField(columnName = "nick", defaultValue = "用户")
	private String nick = "";

	/**
	 * 用户id
	 */
	@DatabaseField(columnName = "id", unique = true)
	private String id;

	/**
	 * 用户当前的vip等级
	 */
	@DatabaseField(columnName = "vip", defaultValue = "0")
	private String vip = "0";

	/**
	 * 用户头像地址
	 */
	@DatabaseField(columnName = "avatar", defaultValue = "avatar")
	private String avatar = "avatar";

	/**
	 * 用户当前的等级
	 */
	@DatabaseField(columnName = "level", defaultValue = "0")
	private String level = "0";

	/**
	 * 国家缩写
	 */
	@DatabaseField(columnName = "country", defaultValue = "china")
	private String country = "0";

	/**
	 * 用户名称
	 */
	@DatabaseField(columnName = "user", defaultValue = "")
	private String user = "user";

	/**
	 * ORMLite uses the no-argument constructor to build instances from rows. Fields keep their
	 * initializer values until they are set.
	 */
	public Users() {
		super();
	}

	public Users(String nickname) {
		this.nick = nickname;
	}

	/**
	 * Argument order is nickname, userid, level, avatar; vip keeps its initial "0".
	 */
	public Users(String nickname, String userid, String level, String avatar) {
		this.nick = nickname;
		this.level = level;
		this.id = userid;
		this.avatar = avatar;
	}

	/**
	 * Unlike the four-argument form, the third argument is vip and level comes last. Swapping them
	 * stores each value in the wrong field.
	 */
	public Users(String nickname, String userid, String vip, String avatar,
                 String level) {
		super();
		this.nick = nickname;
		this.id = userid;
		this.vip = vip;
		this.avatar = avatar;
		this.level = level;
	}
	
	public int getPremId() {
		return premId;
	}
	
	/**
	 * premId is normally filled in by the database on insert. Setting it by hand decides which row
	 * an ORMLite update targets.
	 */
	public void setPremId(int id) {
		this.premId=id;
	}

	/**
	 * Reads nick.
	 */
	public String getName() {
		return nick;
	}

	public void setName(String nickname) {
		this.nick = nickname;
	}

	public String getVip() {
		return vip;
	}

	public void setVip(String viplevel) {
		this.vip = viplevel;
	}

	/**
	 * Reads the unique id column.
	 */
	public String getImUserId() {
		return id;
	}

	public void setImUserId(String userid) {
		this.id = userid;
	}

	public String getAvatar() {
		return avatar;
	}

	public void setAvatar(String avatar) {
		this.avatar = avatar;
	}

	public String getLevel() {
		return level;
	}

	public void setLevel(String level) {
		this.level = level;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getGameUser() {
		return gameUser;
	}

	public void setGameUser(String gameUser) {
		this.gameUser = gameUser;
	}

	@Override
	public int hashCode() {
		// Example: a null id gives 31, and id "a" gives 31 + 97 = 128.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// An exact class match is required, so a subclass instance never equals a Users object,
		// even with the same id.
		if (getClass() != obj.getClass())
			return false;
		Users other = (Users) obj;
		// Two null ids count as equal, which matches the hashCode of 31 that both produce.
		if (id == null) {
			if (other.id != null)
				return false;
		} else if (!id.equals(other.id))
			return false;
		return true;
	}
}
