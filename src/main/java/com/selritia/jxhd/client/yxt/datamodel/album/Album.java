/*
 * Holds one album: its id, name, description, cover address, photo count, permission and label
 * behind getters and setters. It also has public sharer fields and an activity status.
 * isActivityBeOver() compares stats with ACTIVITY_OVER. The getters and setters store and return
 * values unchanged and check nothing.
 */
package com.selritia.jxhd.client.yxt.datamodel.album;

import java.io.Serializable;

/**
 * 相册（个人相册、班级分享相册或相册活动）
 */
public class Album implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 活动状态：已结束
	 */
	public static final int ACTIVITY_OVER = 2;

	/**
	 * 相册Id；0表示新建
	 */
	private long id = 0;

	private String name;

	/**
	 * 描述
	 */
	private String descn;

	/**
	 * 封面图片地址
	 */
	private String imageUrl;

	/**
	 * Plain count stored as given; nothing here keeps it in step with the photos actually loaded.
	 */
	private int photoCount;

	/**
	 * 权限（Privacy）
	 */
	private int permission;

	/**
	 * 标签
	 */
	private String lable;

	/**
	 * 分享者
	 */
	public long shareId;

	public String shareName;

	public String shareFace;

	/**
	 * 分享（或添加）时间
	 */
	public String shareTime;

	/**
	 * 活动状态（ActivityStatus）：0 未设置，1 进行中，2 已结束
	 */
	public int stats = 0;

	/**
	 * 相册活动是否已结束
	 */
	public boolean isActivityBeOver() {
		// Only status 2 counts as over; 0 (not set) and 1 (in progress) both return false.
		return stats == ACTIVITY_OVER;
	}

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

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public int getPhotoCount() {
		return photoCount;
	}

	public void setPhotoCount(int photoCount) {
		this.photoCount = photoCount;
	}

	public int getPermission() {
		return permission;
	}

	public void setPermission(int permission) {
		// Stored as a raw Privacy code with no range check.
		this.permission = permission;
	}

	public String getLable() {
		return lable;
	}

	public void setLable(String lable) {
		// Stored unchanged; null is kept as null.
		this.lable = lable;
	}
}
