/*
 * Holds one child's id, name, class and photo through plain getters and setters, and every setter
 * stores what it gets, null included.
 */
package com.selritia.jxhd.client.yxt.datamodel.user;

import java.io.Serializable;

/**
 * 家长的孩子（学生本人也以此表示）
 */
public class Children implements Serializable {

	/**
	 * saveUserInfo writes these objects inside UserInfo's childrenList, so the class has to stay
	 * Serializable for that file to be saved and read.
	 */
	private static final long serialVersionUID = 1L;

	private long userId;

	private String name;

	private long classId;

	private String className;

	private String imageUrl;

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}
}
