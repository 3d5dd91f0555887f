/*
 * Serializable link between a group and one device channel, holding the owning user, display name,
 * login credentials, online status and layout values such as position and monitorId. Only the
 * nine-argument constructor assigns a fresh random UUID as id. The one-argument form takes id from
 * the caller, and the others leave it null unless setId is called. No serialVersionUID is
 * declared, so Java computes the serialization id from the class shape, and it changes when fields
 * or methods change.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;
import java.util.UUID;

/**
 * 查看监控的设备VO
 */
public class GroupDeviceVO implements Serializable {

    /**
     * Record identifier: a new random UUID string on each call of the nine-argument constructor,
     * so two records built from the same values still differ here.
     */
    private String id;
    private String gid;
    private String userId;
    private String name;//名称
    private String did;
    private String channel;//所用通道
    private Integer isOnline;//离线、在线
    private String channelCount;
    private String username;//用户名
    private String pwd;//密码
    /**
     * Boolean wrappers, so an unset value is null rather than false, and callers that unbox them
     * need a null check.
     */
    private Boolean selected;
    private String createTime;
    private String alias;
    private Integer monitorId;
    private Boolean isAdd;

    /**
     * Integer wrapper that no constructor fills; it stays null until setPosition is called.
     */
    private Integer position;

    public GroupDeviceVO() {
    }

    public GroupDeviceVO(String id) {
        this.id = id;
    }

    /**
     * Builds a name-only entry with a selection flag; no group, user or device is set.
     */
    public GroupDeviceVO(String name, Boolean selected) {
        this.name = name;
        this.selected = selected;
    }


    /**
     * Keys only, group and user; did and channel stay null.
     */
    public GroupDeviceVO(String gid, String userId) {
        this.gid = gid;
        this.userId = userId;
    }

    public GroupDeviceVO(String gid, String userId, String did, String channel) {
        this.gid = gid;
        this.userId = userId;
        this.did = did;
        this.channel = channel;
    }

    /**
     * Parameter order is userId then gid, the reverse of the two- and four-argument constructors,
     * which take gid first.
     */
    public GroupDeviceVO(String userId, String gid, String name, String did, String channel, String username,
                         String pwd, Integer isOnline, String channelCount) {
        this.id = UUID.randomUUID().toString();
        this.userId = userId;
        this.gid = gid;
        this.name = name;
        this.did = did;
        this.channel = channel;
        this.username = username;
        this.pwd = pwd;
        this.isOnline = isOnline;
        this.channelCount = channelCount;
    }

    public String getAlias() {
        return alias;
    }

    public String getChannel() {
        return channel;
    }

    public String getChannelCount() {
        return channelCount;
    }

    public String getCreateTime() {
        return createTime;
    }

    public String getDid() {
        return did;
    }

    public String getGid() {
        return gid;
    }

    public String getId() {
        return id;
    }

    public Boolean getIsAdd() {
        return isAdd;
    }

    public Integer getIsOnline() {
        return isOnline;
    }

    public Integer getMonitorId() {
        return monitorId;
    }

    public String getName() {
        return name;
    }

    public Integer getPosition() {
        return position;
    }

    public String getPwd() {
        return pwd;
    }

    public Boolean getSelected() {
        return selected;
    }

    public String getUserId() {
        return userId;
    }

    public String getUsername() {
        return username;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public void setChannelCount(String channelCount) {
        this.channelCount = channelCount;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public void setGid(String gid) {
        this.gid = gid;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setIsAdd(Boolean isAdd) {
        this.isAdd = isAdd;
    }

    public void setIsOnline(Integer isOnline) {
        this.isOnline = isOnline;
    }

    public void setMonitorId(Integer monitorId) {
        this.monitorId = monitorId;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPosition(Integer position) {
        this.position = position;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    public void setSelected(Boolean selected) {
        this.selected = selected;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setUsername(String username) {
        this.username = username;
    }

}
