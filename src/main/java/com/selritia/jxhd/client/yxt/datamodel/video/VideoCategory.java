/*
 * Serializable video category: id, name, description, video count and cover address, each with a
 * plain getter and setter and no checks.
 */
package com.selritia.jxhd.client.yxt.datamodel.video;

import java.io.Serializable;

/**
 * 视频分类
 */
public class VideoCategory implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String name;

	private String descn;

	/**
	 * The count is stored as given; nothing here keeps it in step with any list of videos.
	 */
	private int videoCount;

	/**
	 * 封面地址
	 */
	private String coverUrl;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDescn() {
		return descn;
	}

	public void setDescn(String descn) {
		this.descn = descn;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public void setVideoCount(int videoCount) {
		this.videoCount = videoCount;
	}

	public String getCoverUrl() {
		return coverUrl;
	}

	public void setCoverUrl(String coverUrl) {
		this.coverUrl = coverUrl;
	}
}
