package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * A user account of the device. Passed between the user list and the edit screen in Intents.
 * type "0" is a disabled slot and "1" an account read from the device; enable is false until set.
 */
public class UserVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private String id;
    private String username;
    private String password;
    private String type;
    private String level;
    private String ipAddress;
    private String macAddress;
    private boolean enable;

    public UserVO() {

    }

    public UserVO(String id, String username, String password, String type, String level) {
        this.id = id;
        this.username = username;
        this.password = password;
        this.type = type;
        this.level = level;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getLevel() {
        return level;
    }

    public void setLevel(String level) {
        this.level = level;
    }

    public void setIpAddress(String ipAddress) {
        this.ipAddress = ipAddress;
    }

    public void setMacAddress(String macAddress) {
        this.macAddress = macAddress;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }
}
