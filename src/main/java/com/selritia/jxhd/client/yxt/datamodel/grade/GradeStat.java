/*
 * Holds one student's totals for an exam: sum, average, class rank and the class's average total.
 * Plain getters and setters store each value unchanged.
 */
package com.selritia.jxhd.client.yxt.datamodel.grade;

import java.io.Serializable;

/**
 * 学生某次考试的总成绩统计（CMD 20303）
 */
public class GradeStat implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 总分
	 */
	private double countPoint;

	/**
	 * 平均分
	 */
	private double avgPoint;

	/**
	 * 班级排名
	 */
	private int seq;

	/**
	 * 班级总分平均
	 */
	private double classGvgPoint;

	public double getCountPoint() {
		return countPoint;
	}

	public void setCountPoint(double countPoint) {
		this.countPoint = countPoint;
	}

	public double getAvgPoint() {
		return avgPoint;
	}

	public void setAvgPoint(double avgPoint) {
		this.avgPoint = avgPoint;
	}

	public int getSeq() {
		return seq;
	}

	public void setSeq(int seq) {
		// Class rank as an int; 0 until set.
		this.seq = seq;
	}

	public double getClassGvgPoint() {
		return classGvgPoint;
	}

	public void setClassGvgPoint(double classGvgPoint) {
		// The class's average of total scores, for comparison with countPoint.
		this.classGvgPoint = classGvgPoint;
	}
}
