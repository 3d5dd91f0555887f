/*
 * Serializable list entry for devices or channels, which can also nest a list of further entries
 * of the same class. The two constructors fill different keys: one sets did, the other sets id
 * plus the child list, so code reading an entry has to check the field its constructor set. The
 * three flags start false and every other field starts null until a setter runs.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;
import java.util.List;

public class DevListVO implements Serializable{
	private static final long serialVersionUID = 2150374300009110204L;
	private String did;
	private String channel;
	private String name;
	private Integer type;
	private String lastTime;
	private String id;
	/**
	 * Nested entries of the same type, so one entry can head a tree; null unless given to the
	 * five-argument constructor or to setList.
	 */
	private List<DevListVO> list;
	private boolean validPwd = false;
	private boolean isLine = false;
	private boolean tooMany = false;
	private String auth;
	private String dtype;
	
	public DevListVO() {
		
	}


	public DevListVO(String did, String channel, String name, Integer type) {
		this.did = did;
		this.channel = channel;
		this.name = name;
		this.type = type;
	}
	/**
	 * Keys the entry by id rather than did, and did stays null here.
	 */
	public DevListVO(String id, String channel, String name, Integer type, List<DevListVO> list) {
		this.id = id;
		this.channel = channel;
		this.name = name;
		this.type = type;
		this.list = list;
	}


	public String getAuth() {
		return auth;
	}


	public String getChannel() {
		return channel;
	}


	public String getDid() {
		return did;
	}


	public String getDtype() {
		return dtype;
	}


	public String getId() {
		return id;
	}

	
	public String getLastTime() {
		return lastTime;
	}

	
	public List<DevListVO> getList() {
		return list;
	}


	public String getName() {
		return name;
	}
	
	
	public Integer getType() {
		return type;
	}


	public boolean isLine() {
		return isLine;
	}
	
	
	public boolean isTooMany() {
		return tooMany;
	}
	
	
	public boolean isValidPwd() {
		return validPwd;
	}
	
	
	public void setAuth(String auth) {
		this.auth = auth;
	}


	public void setChannel(String channel) {
		this.channel = channel;
	}


	public void setDid(String did) {
		this.did = did;
	}


	public void setDtype(String dtype) {
		this.dtype = dtype;
	}


	public void setId(String id) {
		this.id = id;
	}


	public void setLastTime(String lastTime) {
		this.lastTime = lastTime;
	}
	
	/**
	 * Named as the setter of a boolean property line, pairing with isLine(), while the field it
	 * writes is called isLine.
	 */
	public void setLine(boolean isLine) {
		this.isLine = isLine;
	}


	public void setList(List<DevListVO> list) {
		this.list = list;
	}


	public void setName(String name) {
		this.name = name;
	}


	public void setTooMany(boolean tooMany) {
		this.tooMany = tooMany;
	}
	
	public void setType(Integer type) {
		this.type = type;
	}
	
	
	public void setValidPwd(boolean validPwd) {
		this.validPwd = validPwd;
	}
}
