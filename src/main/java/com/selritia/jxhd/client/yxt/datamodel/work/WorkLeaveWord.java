/*
 * Serializable homework comment holding its id, the homework id, the author's id and name, the
 * text and the time added. String fields start empty and their setters turn null into an empty
 * string, so the getters never return null.
 */
package com.selritia.jxhd.client.yxt.datamodel.work;

import java.io.Serializable;

/**
 * 作业留言。
 */
public class WorkLeaveWord implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private long workId;

	private long userId;

	private String userName = "";

	private String content = "";

	private String addTime = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getWorkId() {
		return workId;
	}

	public void setWorkId(long workId) {
		this.workId = workId;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getUserName() {
		return userName;
	}

	public void setUserName(String userName) {
		this.userName = userName == null ? "" : userName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
	}

	public String getAddTime() {
		return addTime;
	}

	public void setAddTime(String addTime) {
		this.addTime = addTime == null ? "" : addTime;
	}
}
