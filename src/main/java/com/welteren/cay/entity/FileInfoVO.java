/*
 * Serializable file entry with a path, the device id did, an image type and a selected flag.
 */
package com.welteren.cay.entity;

import java.io.Serializable;

public class FileInfoVO implements Serializable {
	private static final long serialVersionUID = 2765533168879288257L;
	
	private String path;
	
	/**
	 * Starts false after every constructor except the two-argument one, which stores whatever it
	 * is given, including null.
	 */
	private Boolean isSelected = false;

	private String did;

	private String imgType;

	public FileInfoVO() {
		
	}

	public FileInfoVO(String path, Boolean isSelected) {
		this.path = path;
		this.isSelected = isSelected;
	}

	public FileInfoVO(String path, String did, String imgType) {
		this.path = path;
		this.did = did;
		this.imgType = imgType;
	}

	public String getDid() {
		return did;
	}

	public String getImgType() {
		return imgType;
	}
	
	public Boolean getIsSelected() {
		return isSelected;
	}


	public String getPath() {
		return path;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	/**
	 * Accepts null, after which getIsSelected returns null rather than false.
	 */
	public void setIsSelected(Boolean selected) {
		this.isSelected = selected;
	}

	public void setPath(String path) {
		this.path = path;
	}
}
