/*
 * Holds one student leave record: student, class, time range, leave type code, status code with
 * optional server text, the person who asked, and the reason. Most String setters turn null into
 * "". getLeaveTypeName() and getImplementaionName() turn the numeric codes into display words. For
 * status, text sent by the server takes priority over the code.
 */
package com.selritia.jxhd.client.yxt.datamodel.lesson;

import java.io.Serializable;

/**
 * 学生请假记录。
 */
public class LeaveRecord implements Serializable {

	private static final long serialVersionUID = 1L;

	private long id;

	private long stuId;

	private String stuName = "";

	private String stuImageUrl = "";

	private long classId;

	/**
	 * 开始、结束时间 yyyy-MM-dd HH:mm:ss
	 */
	private String startTime = "";

	private String endTime = "";

	/**
	 * 请假类型：1 病假，2 事假，9 其他
	 */
	private int leaveType;

	/**
	 * 执行情况：0 未开始，1 请假中，2 已结束
	 */
	private int implementaion;

	private String implementaionName = "";

	/**
	 * 请假人（填写的姓名，没有时为登记的老师）
	 */
	private String addUserName = "";

	private String leaveReason = "";

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getStuId() {
		return stuId;
	}

	public void setStuId(long stuId) {
		this.stuId = stuId;
	}

	public String getStuName() {
		return stuName;
	}

	public void setStuName(String stuName) {
		this.stuName = stuName == null ? "" : stuName;
	}

	public String getStuImageUrl() {
		return stuImageUrl;
	}

	public void setStuImageUrl(String stuImageUrl) {
		this.stuImageUrl = stuImageUrl == null ? "" : stuImageUrl;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		// Null becomes ""; the time text is not parsed or range-checked.
		this.startTime = startTime == null ? "" : startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime == null ? "" : endTime;
	}

	public int getLeaveType() {
		return leaveType;
	}

	public void setLeaveType(int leaveType) {
		// Any int is accepted; unknown codes only affect the name returned below.
		this.leaveType = leaveType;
	}

	/**
	 * 请假类型名称
	 */
	public String getLeaveTypeName() {
		// 1 gives sick leave and 2 personal leave; 9, the default 0 and any other code all show
		// "其他".
		switch (leaveType) {
		case 1:
			return "病假";
		case 2:
			return "事假";
		default:
			return "其他";
		}
	}

	public int getImplementaion() {
		return implementaion;
	}

	public void setImplementaion(int implementaion) {
		// Status code stored unchecked; getImplementaionName() falls back to it only when no
		// server text is set.
		this.implementaion = implementaion;
	}

	/**
	 * 执行情况的显示文字：服务器给出的文字，没有时按代码
	 */
	public String getImplementaionName() {
		// Server text wins when it is non-empty; null or "" falls back to the code, for example 2
		// gives "已结束".
		if (implementaionName != null && implementaionName.length() > 0) {
			return implementaionName;
		}
		// Code 1 means on leave and 2 finished; 0 and any other value show "未开始".
		switch (implementaion) {
		case 1:
			return "请假中";
		case 2:
			return "已结束";
		default:
			return "未开始";
		}
	}

	public void setImplementaionName(String implementaionName) {
		// Null is stored as is here, unlike the other String setters; the null check in
		// getImplementaionName() covers that case.
		this.implementaionName = implementaionName;
	}

	public String getAddUserName() {
		return addUserName;
	}

	public void setAddUserName(String addUserName) {
		// Null becomes "", so an empty name shows when no requester is given.
		this.addUserName = addUserName == null ? "" : addUserName;
	}

	public String getLeaveReason() {
		return leaveReason;
	}

	public void setLeaveReason(String leaveReason) {
		this.leaveReason = leaveReason == null ? "" : leaveReason;
	}
}
