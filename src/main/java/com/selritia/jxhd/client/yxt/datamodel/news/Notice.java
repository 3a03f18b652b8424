/*
 * Holds one announcement for list and detail screens. Title, content and time sit behind setters
 * that turn null into "". Type, summary, image, publisher and list time are public fields set
 * directly.
 */
package com.selritia.jxhd.client.yxt.datamodel.news;

import java.io.Serializable;

/**
 * 公告（学校公告、班级公告、区域公告、疫情公告）。
 */
public class Notice implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private String title = "";

	/**
	 * 正文（HTML）
	 */
	private String content = "";

	/**
	 * 发布时间 yyyy-MM-dd HH:mm:ss
	 */
	private String time = "";

	/**
	 * 类型：1 学校公告，2 班级公告，3 区域公告，11 疫情公告
	 */
	public int type;

	/**
	 * 摘要
	 */
	public String summary = "";

	/**
	 * 第一张图片的地址；没有图片时为空
	 */
	public String imageUrl = "";

	/**
	 * 发布单位
	 */
	public String publishOrg = "";

	public long adderId;

	public String adderName = "";

	/**
	 * 列表中显示的时间
	 */
	public String timeFormat = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title == null ? "" : title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time == null ? "" : time;
	}

	/**
	 * 发布人（详情页的作者）
	 */
	public String getAuthor() {
		// Returns adderName, which has no setter and is filled as a public field, so it can be
		// null if null was assigned.
		return adderName;
	}

	public String getPublishOrg() {
		return publishOrg;
	}
}
