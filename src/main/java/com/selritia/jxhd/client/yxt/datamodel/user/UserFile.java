/*
 * Holds the editable profile of one user through plain getters and setters, plus three public
 * fields, sign and the two telephotone numbers, that default to "". The private fields start as
 * null or 0, and every setter stores what it gets, null included. Screens that read a partly
 * filled profile therefore have to allow for null.
 */
package com.selritia.jxhd.client.yxt.datamodel.user;

import java.io.Serializable;

/**
 * 用户档案（CMD 20007 读取，20011 修改）
 */
public class UserFile implements Serializable {

	/**
	 * A fixed id lets a serialized copy still be read after compatible changes, such as added
	 * fields.
	 */
	private static final long serialVersionUID = 1L;

	private long userId;

	private String name;

	/**
	 * 职业
	 */
	private String position;

	private String birthday;

	/**
	 * 籍贯
	 */
	private String comeFrom;

	/**
	 * 毕业院校
	 */
	private String university;

	/**
	 * 备注
	 */
	private String memo;

	private String mobile;

	private String email;

	private String imageUrl;

	/**
	 * 档案信息
	 */
	private String file;

	/**
	 * 性别（服务器的Sex）
	 */
	private int sax;

	/**
	 * 签名
	 */
	public String sign = "";

	/**
	 * 修改时提交的两个联系电话
	 */
	public String telephotone1 = "";

	public String telephotone2 = "";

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

	public String getPosition() {
		return position;
	}

	public void setPosition(String position) {
		this.position = position;
	}

	public String getBirthday() {
		return birthday;
	}

	public void setBirthday(String birthday) {
		this.birthday = birthday;
	}

	public String getComeFrom() {
		return comeFrom;
	}

	public void setComeFrom(String comeFrom) {
		this.comeFrom = comeFrom;
	}

	public String getUniversity() {
		return university;
	}

	public void setUniversity(String university) {
		this.university = university;
	}

	public String getMemo() {
		return memo;
	}

	public void setMemo(String memo) {
		this.memo = memo;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public int getSax() {
		return sax;
	}

	/**
	 * No range check: any int is stored, and the value is 0 until this is called.
	 */
	public void setSax(int sax) {
		this.sax = sax;
	}
}
