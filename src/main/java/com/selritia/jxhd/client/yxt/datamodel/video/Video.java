/*
 * Serializable video record with plain accessors for ids, name, description, play and screenshot
 * addresses, uploader and upload time. In a share list the same type stands for one class. There
 * gradeNumb holds the class id and share tells whether the video already reaches that class. None
 * of the accessors ties these two fields to the video fields.
 */
package com.selritia.jxhd.client.yxt.datamodel.video;

import java.io.Serializable;

/**
 * 视频；在分享列表中表示一个班级及其分享状态
 */
public class Video implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private long categoryId;

	private String name;

	private String description;

	/**
	 * 播放地址
	 */
	private String url;

	/**
	 * 截图地址
	 */
	private String imageUrl;

	private long uploaderId;

	private String uploaderName;

	/**
	 * Upload time is kept as the text received; no parsing or format check happens here.
	 */
	private String uploadTime;

	/**
	 * 班级Id（分享列表）
	 */
	private long gradeNumb;

	/**
	 * 是否已分享到该班级
	 */
	private boolean share = false;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getCategoryId() {
		return categoryId;
	}

	public void setCategoryId(long categoryId) {
		this.categoryId = categoryId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getUploaderId() {
		return uploaderId;
	}

	public void setUploaderId(long uploaderId) {
		this.uploaderId = uploaderId;
	}

	public String getUploaderName() {
		return uploaderName;
	}

	public void setUploaderName(String uploaderName) {
		this.uploaderName = uploaderName;
	}

	public String getUploadTime() {
		return uploadTime;
	}

	public void setUploadTime(String uploadTime) {
		this.uploadTime = uploadTime;
	}

	public long getGradeNumb() {
		return gradeNumb;
	}

	public void setGradeNumb(long gradeNumb) {
		this.gradeNumb = gradeNumb;
	}

	/**
	 * share starts false, so a new entry reads as not shared until setShare(true) is called.
	 */
	public boolean isShare() {
		return share;
	}

	public void setShare(boolean share) {
		this.share = share;
	}
}
