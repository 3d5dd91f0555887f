/*
 * Serializable record of a saved media file for a device, with path, a numeric type, an image type
 * string and a date string. Most constructors store only what they receive. The three-argument
 * string constructor also stamps the current time and classifies the file from its path.
 */
package com.velleno.vstream.entity;

import com.velleno.vstream.utils.DateConvertUtils;

import java.io.Serializable;
import java.util.Date;

public class FileVO implements Serializable {
	private static final long serialVersionUID = -3563838643197204661L;
	private Integer id;
	private Integer type; // 视频文件类型
	private String path;
	private String did;
	private String channel;
	private String imgType; // 文件类型
	private String date;

	public FileVO() {
	}
	
	public FileVO(String did) {
		this.did = did;
	}
	
	public FileVO(String did, String path, Integer type) {
		this.did = did;
		this.path = path;
		this.type = type;
	}

	public FileVO(String did, String path, Integer type, String imgType) {
		this.did = did;
		this.path = path;
		this.type = type;
		this.imgType = imgType;
	}
	
	public FileVO(String did, int fileType) {
		this.did = did;
		this.type = fileType;
	}

	public FileVO(String did, String path, String imgType) {
		this.did = did;
		this.path = path;
		// Stored as formatted text from the device clock at construction time, not as a Date.
		this.date = DateConvertUtils.convertDate(new Date(), "yyyy-MM-dd HH:mm:ss");

		// Type is 1 for a non-empty path ending in .mp4 or .avi and 0 otherwise, including null.
		// For example, clip.mp4 gives 1 and shot.jpg gives 0, while CLIP.MP4 gives 0 because
		// endsWith is case-sensitive.
		this.type = (path != null && !"".equals(path) && (path.endsWith(".mp4") || path.endsWith(".avi"))) ? 1 : 0;
		this.imgType = imgType;
	}

	public String getChannel() {
		return channel;
	}

	public String getDate() {
		return date;
	}

	public String getDid() {
		return did;
	}

	public Integer getId() {
		return id;
	}

	public String getImgType() {
		return imgType;
	}

	public String getPath() {
		return path;
	}

	public Integer getType() {
		return type;
	}

	public void setChannel(String channel) {
		this.channel = channel;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public void setDid(String did) {
		this.did = did;
	}

	public void setId(Integer id) {
		this.id = id;
	}

	public void setImgType(String imgType) {
		this.imgType = imgType;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setType(Integer type) {
		this.type = type;
	}
}
