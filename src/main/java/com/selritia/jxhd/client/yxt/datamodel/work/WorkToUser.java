/*
 * Serializable record of one homework delivery to a student: state, grade, delivery id, student,
 * parent check and progress. Two text getters map the numeric state and grade codes to display
 * labels. They fall back to the not-viewed and ungraded labels for any value outside the listed
 * codes.
 */
package com.selritia.jxhd.client.yxt.datamodel.work;

import java.io.Serializable;

/**
 * 一个学生的作业情况（作业下发记录）。
 */
public class WorkToUser implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 状态：0 未查看，1 未交，2 按时完成，4 迟交
	 */
	private int state;

	/**
	 * 评分：0 未评分，1 待达标，2 达标，3 中，4 良，5 优
	 */
	private int grade;

	/**
	 * 作业下发记录Id
	 */
	private long transatctId;

	private long userId;

	private String userName = "";

	/**
	 * 家长是否已查看
	 */
	private boolean parentCheck;

	/**
	 * 完成进度 0-100
	 */
	public int progress;

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getGrade() {
		return grade;
	}

	public void setGrade(int grade) {
		this.grade = grade;
	}

	public long getTransatctId() {
		return transatctId;
	}

	public void setTransatctId(long transatctId) {
		this.transatctId = transatctId;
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

	public boolean getParentCheck() {
		return parentCheck;
	}

	public void setParentCheck(boolean parentCheck) {
		this.parentCheck = parentCheck;
	}

	/**
	 * 状态的显示文字（与作业检查页的选项相同）
	 */
	public String getStateText() {
		// 3 is not a listed code, so it, like 0, 7 or any other unknown value, shows 未查看.
		switch (state) {
		case 1:
			return "未交";
		case 2:
			return "按时完成";
		case 4:
			return "迟交";
		default:
			return "未查看";
		}
	}

	/**
	 * 评分的显示文字（与作业检查页的选项相同）
	 */
	public String getGradeText() {
		// Anything outside 1 to 5, including 0 and negatives, shows 未评分.
		switch (grade) {
		case 1:
			return "待达标";
		case 2:
			return "达标";
		case 3:
			return "中";
		case 4:
			return "良";
		case 5:
			return "优";
		default:
			return "未评分";
		}
	}
}
