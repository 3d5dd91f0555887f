/*
 * Serializable snapshot of one device's details: identity, type, firmware version, network, device
 * time and the states of several settings. Every value, including the switches and the SD card
 * entry, is held as a String, so callers compare or parse text rather than booleans or numbers.
 * Only did and name can be set through a constructor; the rest start null and are filled through
 * setters.
 */
package com.welteren.cay.entity;

import java.io.Serializable;

/**
 * 设备详情VO
 */
public class DeviceDetailVO implements Serializable{
	private static final long serialVersionUID = -1280146890438199131L;
	private String did;
	private String name;
	private String devType;  // 设备类型
	private String version;	 // 固件版本号
	private String network;  // 网络类型
	private String devTime;  // 系统时间
	/**
	 * Text, not a boolean; its exact values come from the code that sets it.
	 */
	private String recordSwitch;  // 录像开关
	private String alarmSwitch; // 报警开关
	private String sdCard;  // SD卡信息
	private String mirror;  // 镜像设置
	private String promptSwitch;  // 声音提示开关
	private String ircut;   // 红外切换
	
	public DeviceDetailVO() {
	}
	
	/**
	 * Leaves every detail field null until its setter runs, so readers must handle null for any
	 * detail not yet filled.
	 */
	public DeviceDetailVO(String did, String name) {
		this.did = did;
		this.name = name;
	}

	public String getAlarmSwitch() {
		return alarmSwitch;
	}

	public String getDevTime() {
		return devTime;
	}

	public String getDevType() {
		return devType;
	}

	public String getDid() {
		return did;
	}

	public String getIrcut() {
		return ircut;
	}

	public String getMirror() {
		return mirror;
	}

	public String getName() {
		return name;
	}

	public String getNetwork() {
		return network;
	}

	public String getPromptSwitch() {
		return promptSwitch;
	}

	public String getRecordSwitch() {
		return recordSwitch;
	}

	public String getSdCard() {
		return sdCard;
	}

	public String getVersion() {
		return version;
	}

	public void setAlarmSwitch(String alarmSwitch) {
		this.alarmSwitch = alarmSwitch;
	}

	public void setDevTime(String devTime) {
		this.devTime = devTime;
	}

	public void setDevType(String devType) {
		this.devType = devType;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setIrcut(String ircut) {
		this.ircut = ircut;
	}

	public void setMirror(String mirror) {
		this.mirror = mirror;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNetwork(String network) {
		this.network = network;
	}

	public void setPromptSwitch(String promptSwitch) {
		this.promptSwitch = promptSwitch;
	}

	public void setRecordSwitch(String recordSwitch) {
		this.recordSwitch = recordSwitch;
	}

	public void setSdCard(String sdCard) {
		this.sdCard = sdCard;
	}

	public void setVersion(String version) {
		this.version = version;
	}


}
