/*
 * Carries one alarm message. The four-argument constructor fills type, did, channel and time, and
 * the seven-argument one also adds name, code and count. id, lookup, devName and selected start
 * null because no constructor sets them. Equality and hash use did alone, so a hash set of these
 * keeps one message per device.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * An alarm message (table t_push); null fields are left out of queries, so only wrapper types.
 */
public class PushVO implements Serializable {
    private static final long serialVersionUID = 1L;
    private Long id;
    private String type;
    private String did;
    private String channel;
    private String name;
    private String time;
    private String code;
    private String count;
    private Boolean lookup;
    private String devName;
    private Boolean selected;

    public PushVO() {

    }

    public PushVO(String type, String did, String channel, String time) {
        this.type = type;
        this.did = did;
        this.channel = channel;
        this.time = time;
    }

    public PushVO(String type, String did, String channel, String name, String time, String code, String count) {
        this(type, did, channel, time);
        this.name = name;
        this.code = code;
        this.count = count;
    }

    public String getType() {
        return type;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getChannel() {
        return channel;
    }

    public String getName() {
        return name;
    }

    public String getTime() {
        return time;
    }

    public String getCode() {
        return code;
    }

    public String getCount() {
        return count;
    }

    public void setCount(String count) {
        this.count = count;
    }

    public Boolean getLookup() {
        return lookup;
    }

    /**
     * Takes a primitive, so once set, the field can no longer go back to null.
     */
    public void setLookup(boolean lookup) {
        this.lookup = lookup;
    }

    public String getDevName() {
        return devName;
    }

    public void setDevName(String devName) {
        this.devName = devName;
    }

    public Boolean getSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /** Messages are grouped by device. */
    @Override
    public boolean equals(Object obj) {
        // Compares did only. Messages from one device are equal whatever their other fields, and a
        // message with a null did equals no object, itself included.
        return obj instanceof PushVO && did != null && did.equals(((PushVO) obj).did);
    }

    @Override
    public int hashCode() {
        // A null did hashes to 0.
        return did == null ? 0 : did.hashCode();
    }
}
