/*
 * Carries one person's profile fields for member lists and selection, plus the public groupId,
 * groupName and isChecked that screens set. Identity is the user id alone: equals and hashCode
 * ignore every other field, isChecked included. Sets and lookups therefore treat copies of one
 * person from different groups as a single entry.
 */
package com.selritia.jxhd.client.yxt.datamodel.member;

import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.Serializable;

/**
 * 成员（教师、家长或学生）。Two members are equal when their ids are, so a person listed in
 * several groups or lists counts once in a selection.
 */
public class Member implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 用户Id
	 */
	private long id;

	private String username;

	/**
	 * 职务
	 */
	private String position;

	/**
	 * 用户类型：40 教师，50 学生，60 家长
	 */
	private int userType;

	/**
	 * 头像地址
	 */
	private String imgUrl;

	/**
	 * 手机号码
	 */
	private String phone;

	/**
	 * 第三方同步用的用户Id
	 */
	private String syncUserId;

	/**
	 * 所在部门Id
	 */
	private long parentId;

	/**
	 * 课堂表现
	 */
	private String performanceName;

	/**
	 * 所在组（班级或群组）
	 */
	public long groupId;

	public String groupName;

	/**
	 * 是否选中
	 */
	public boolean isChecked = false;

	public Member() {
	}

	/**
	 * 分段显示的手机号码，如"138 0013 8000"
	 */
	public String getFormatPhoneNumPartition() {
		// phone is passed on as stored, null included, and the formatting is left to Tools.
		return Tools.formatPhoneNumPartition(phone);
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public String getPhone() {
		return phone;
	}

	public void setPhone(String phone) {
		this.phone = phone;
	}

	public String getSyncUserId() {
		return syncUserId;
	}

	public void setSyncUserId(String syncUserId) {
		this.syncUserId = syncUserId;
	}

	public long getParentId() {
		return parentId;
	}

	public void setParentId(long parentId) {
		this.parentId = parentId;
	}

	public String getPerformanceName() {
		return performanceName;
	}

	public void setPerformanceName(String performanceName) {
		this.performanceName = performanceName;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		// Only the id is compared, so two Members whose id was never set (both 0) are equal.
		return o instanceof Member && ((Member) o).id == id;
	}

	@Override
	public int hashCode() {
		// The same mix as Long.hashCode folds the high 32 bits into the low ones. For example, id
		// 5 gives 5, and id 4294967297 (2^32+1) gives 0.
		return (int) (id ^ (id >>> 32));
	}
}
