/*
 * Holds one subject a teacher teaches and the comma-separated ids of the classes it is taught in,
 * which isCurrentlyClass searches.
 */
package com.selritia.jxhd.client.yxt.datamodel.user;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 教师所教的科目
 */
public class Subject implements Serializable {

	private static final long serialVersionUID = 1L;

	private long subjectId;

	private String subjectName;

	/**
	 * 教这门科目的班级Id，逗号分隔，如"12,15"
	 */
	private String classIds;

	/**
	 * 是否在该班级教这门科目
	 */
	public boolean isCurrentlyClass(long classId) {
		if (TextUtils.isEmpty(classIds)) {
			return false;
		}
		String id = String.valueOf(classId);
		// Compares whole trimmed tokens. With "12, 15", class 15 matches the trimmed " 15", while
		// class 1 does not match "12"; null or "" gives false.
		for (String s : classIds.split(",")) {
			if (id.equals(s.trim())) {
				return true;
			}
		}
		return false;
	}

	public long getSubjectId() {
		return subjectId;
	}

	public void setSubjectId(long subjectId) {
		this.subjectId = subjectId;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public void setSubjectName(String subjectName) {
		this.subjectName = subjectName;
	}

	public String getClassIds() {
		return classIds;
	}

	public void setClassIds(String classIds) {
		this.classIds = classIds;
	}
}
