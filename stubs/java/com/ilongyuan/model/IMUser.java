// Small replacement of the com.ilongyuan IM SDK (MQTT over paho + a mosquitto broker): an IM user's profile.
package com.ilongyuan.model;

import java.io.Serializable;

/**
 * Profile of an IM user as other users see it (published by the user at log-in and on update).
 * The id is the IM client id; the constructor takes none, it is set afterwards.
 */
public class IMUser implements Serializable {
    private static final long serialVersionUID = 1L;

    private String id;
    private String nick;
    private String level;
    private String avatar;

    public IMUser(String nick, String level, String avatar) {
        this.nick = nick;
        this.level = level;
        this.avatar = avatar;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getNick() {
        return nick;
    }

    public String getLevel() {
        return level;
    }

    public String getAvatar() {
        return avatar;
    }

    @Override
    public String toString() {
        return "IMUser{id='" + id + "', nick='" + nick + "', level='" + level + "', avatar='" + avatar + "'}";
    }
}
