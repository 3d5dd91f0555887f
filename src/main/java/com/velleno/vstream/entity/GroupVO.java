/*
 * Serializable group owned by a user, holding its name, its list of GroupDeviceVO members, and
 * display and status values. The online status is stored as a nullable Integer but exposed as an
 * int, with null read as 0.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;
import java.util.List;

public class GroupVO implements Serializable {
	private static final long serialVersionUID = -5285846702485356932L;
	private String id;      
	private String userId;  
	private String name;
	private List<GroupDeviceVO> devices;
	private String account;
	private Boolean hideImage;	    //是否隐藏设备图像
	private Integer isOnline;
	private String sn;
	private String createTime;
	
	public GroupVO() {
		
	}
	
	public GroupVO(String id, String userId){
		this.id = id;
		this.userId = userId;
	}
	
	/**
	 * Argument order is id, name, userId, unlike the two-argument form, where userId comes second.
	 */
	public GroupVO(String id, String name, String userId){
		this.id = id;
		this.name = name;
		this.userId = userId;
	}

	public String getAccount() {
		return account;
	}
	
	
	public String getCreateTime() {
		return createTime;
	}
	
	public List<GroupDeviceVO> getDevices() {
		return devices;
	}
	
	public String getId() {
		return id;
	}
	
	
	/**
	 * Returns 0 while isOnline has never been set; after setIsOnline(1) it returns 1.
	 */
	public int getIsOnline() {
		return isOnline == null ? 0 : isOnline;
	}
	
	public String getName() {
		return name;
	}
	
	public String getSn() {
		return sn;
	}
	
	
	public String getUserId() {
		return userId;
	}
	
	


	/**
	 * Named like a boolean getter but returns the Boolean wrapper, so it yields null until
	 * setHideImage is called.
	 */
	public Boolean isHideImage() {
		return hideImage;
	}


	public void setAccount(String account) {
		this.account = account;
	}
	
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setDevices(List<GroupDeviceVO> devices) {
		this.devices = devices;
	}

	
	
	public void setHideImage(Boolean hideImage) {
		this.hideImage = hideImage;
	}

	
	public void setId(String id) {
		this.id = id;
	}
	public void setIsOnline(int online) {
		this.isOnline = online;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	
	public void setSn(String sn) {
		this.sn = sn;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
