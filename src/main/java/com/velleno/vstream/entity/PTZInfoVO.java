/*
 * Describes the pan-tilt-zoom capabilities for one did and channel: whether PTZ and a home
 * position are supported, and the maximum preset, track and cruise counts. Every field is a boxed
 * type, so each can stay null, and toString prints all seven.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * PTZ信息类
 */
public class PTZInfoVO implements Serializable {
    private static final long serialVersionUID = 3086207267932795152L;
    private String did;
    private String channel;
    private Boolean ptzSupport;                                 //是否支持Ptz
    private Boolean homeSupport;                                //是否支持Ptz Home位
    private Integer maxPresetCnt;                               //设备最大支持的预置位点数
    private Integer maxTrackCnt;                                //设备最大支持的轨迹数
    private Integer maxCruiseCnt;                               //设备最大支持的巡航数

    /**
     * Leaves every field null, so callers who unbox a Boolean or Integer getter must check for
     * null first.
     */
    public PTZInfoVO() {
    }

    /**
     * 构造函数
     * @param did
     * @param channel
     * @param ptzSupport
     * @param homeSupport
     * @param maxPresetCnt
     * @param maxTrackCnt
     * @param maxCruiseCnt
     */
    public PTZInfoVO(String did, String channel, Boolean ptzSupport, Boolean homeSupport, Integer maxPresetCnt, Integer maxTrackCnt, Integer maxCruiseCnt) {
        this.did = did;
        this.channel = channel;
        this.ptzSupport = ptzSupport;
        this.homeSupport = homeSupport;
        this.maxPresetCnt = maxPresetCnt;
        this.maxTrackCnt = maxTrackCnt;
        this.maxCruiseCnt = maxCruiseCnt;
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

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public Boolean getPtzSupport() {
        return ptzSupport;
    }

    public void setPtzSupport(Boolean ptzSupport) {
        this.ptzSupport = ptzSupport;
    }

    public Boolean getHomeSupport() {
        return homeSupport;
    }

    public void setHomeSupport(Boolean homeSupport) {
        this.homeSupport = homeSupport;
    }

    public Integer getMaxPresetCnt() {
        return maxPresetCnt;
    }

    public void setMaxPresetCnt(Integer maxPresetCnt) {
        this.maxPresetCnt = maxPresetCnt;
    }

    public Integer getMaxTrackCnt() {
        return maxTrackCnt;
    }

    public void setMaxTrackCnt(Integer maxTrackCnt) {
        this.maxTrackCnt = maxTrackCnt;
    }

    public Integer getMaxCruiseCnt() {
        return maxCruiseCnt;
    }

    public void setMaxCruiseCnt(Integer maxCruiseCnt) {
        this.maxCruiseCnt = maxCruiseCnt;
    }

    @Override
    public String toString() {
        // A null field prints as the text null, so the no-argument instance gives PTZInfoVO
        // [did=null, channel=null, ...] with null for all seven values.
        return "PTZInfoVO [did=" + did + ", channel=" + channel + ", ptzSupport=" + ptzSupport + ", homeSupport=" + homeSupport + ", maxPresetCnt=" + maxPresetCnt + ", maxTrackCnt=" + maxTrackCnt + ", maxCruiseCnt=" + maxCruiseCnt + "]";
    }
}
