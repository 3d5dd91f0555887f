/*
 * Carries one device's descriptive data and settings as a Serializable bean of String fields, with
 * a getter and setter for each. Switch and status values, such as the recording, alarm or sd card
 * ones, are kept as raw strings, and nothing here parses or checks them.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

/**
 * DeviceDetailVO set或get器
 */
public class DeviceDetailVO implements Serializable {
    /**
     * Fixed serialization id. SQLHelper's reflection skips any field with this name, so it never
     * becomes a column or a map entry.
     */
    private static final long serialVersionUID = -1280146890438199131L;
    private String did;
    private String name;
    private String version;
    private String devType;
    private String devTime;
    private String network;
    private String recordSwitch;                    //录像开关
    private String alarmSwitch;                     //报警开关
    private String promptSwitch;                    //提示音开关
    private String sdCard;                          //sd卡状态
    private String ircut;                           //红外配置开关
    private String mirror;                          //翻转配置开关

    /**
     * Leaves every field null.
     */
    public DeviceDetailVO() {
    }

    /**
     * 构造函数
     * @param did
     * @param name
     */
    public DeviceDetailVO(String did, String name) {
        // Sets only did and name; the other ten fields stay null until their setters are called.
        this.did = did;
        this.name = name;
    }

    public String getDid() {
        return did;
    }

    public void setDid(String did) {
        this.did = did;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public String getDevType() {
        return devType;
    }

    public void setDevType(String devType) {
        this.devType = devType;
    }

    public String getDevTime() {
        return devTime;
    }

    public void setDevTime(String devTime) {
        this.devTime = devTime;
    }

    public String getNetwork() {
        return network;
    }

    public void setNetwork(String network) {
        this.network = network;
    }

    public String getRecordSwitch() {
        return recordSwitch;
    }

    public String getAlarmSwitch() {
        return alarmSwitch;
    }

    public String getPromptSwitch() {
        return promptSwitch;
    }

    public void setRecordSwitch(String recordSwitch) {
        this.recordSwitch = recordSwitch;
    }

    public void setAlarmSwitch(String alarmSwitch) {
        this.alarmSwitch = alarmSwitch;
    }

    public String getSdCard() {
        return sdCard;
    }

    public void setSdCard(String sdCard) {
        this.sdCard = sdCard;
    }

    public void setPromptSwitch(String promptSwitch) {
        this.promptSwitch = promptSwitch;
    }

    public String getIrcut() {
        return ircut;
    }

    public void setIrcut(String ircut) {
        this.ircut = ircut;
    }

    public String getMirror() {
        return mirror;
    }

    public void setMirror(String mirror) {
        this.mirror = mirror;
    }
}
