/*
 * Holds one download record as a serializable bean: a path, file name, download type, start and
 * stop times, size and progress. Every field is a String, stored and returned as given, with no
 * parsing, checks or derived values.
 */
package com.velleno.vstream.entity;

import java.io.Serializable;

public class DownLoadVO implements Serializable {
	/**
	 * Changing this value makes previously serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 2150374311009110204L;
	/**
	 * pathName and fileName are kept as separate fields, and nothing here joins them into a full
	 * path.
	 */
	private String pathName;
	private String fileName;
	private String downloadType;
	private String startTime;
	private String stopTime;
	private String size;
	private String progress;
	
	/**
	 * Leaves every field null, so callers fill the record through the setters afterwards.
	 */
	public DownLoadVO(){
		
	}
	
	/**
	 * Sizes and times are stored as the given Strings with no parsing. progress is not set here
	 * and stays null until setProgress runs.
	 */
	public DownLoadVO(String pathName, String fileName, String downloadType, String startTime, String stopTime,String size) {
		this.pathName = pathName;
		this.fileName = fileName;
		this.downloadType = downloadType;
		this.startTime = startTime;
		this.stopTime = stopTime;
		this.size = size;
	}

	public String getDownloadType() {
		return downloadType;
	}
	
	public String getFileName() {
		return fileName;
	}
	
	public String getPathName() {
		return pathName;
	}
	
	public String getProgress() {
		return progress;
	}
	
	public String getSize() {
		return size;
	}
	
	public String getStartTime() {
		return startTime;
	}
	
	public String getStopTime() {
		return stopTime;
	}

	public void setDownloadType(String downloadType) {
		this.downloadType = downloadType;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setPathName(String pathName) {
		this.pathName = pathName;
	}
	
	/**
	 * Stores any String, including null, with no range or format check on the progress value.
	 */
	public void setProgress(String progress) {
		this.progress = progress;
	}
	
	public void setSize(String size) {
		this.size = size;
	}
	
	public void setStartTime(String startTime) {
		this.startTime = startTime;
	}
	
	public void setStopTime(String stopTime) {
		this.stopTime = stopTime;
	}
}
