/*
 * Holds one score band and the number of students in it.
 */
package com.selritia.jxhd.client.yxt.datamodel.grade;

import java.io.Serializable;

/**
 * 成绩等级（分数段）及其人数
 */
public class GradeLevel implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 等级名称（分数段的上限，如"60"）
	 */
	private String levelName;

	/**
	 * 人数
	 */
	private int count;

	public String getLevelName() {
		return levelName;
	}

	public void setLevelName(String levelName) {
		// The band is kept as text such as "60", so a caller that sorts bands by score must parse
		// it.
		this.levelName = levelName;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
