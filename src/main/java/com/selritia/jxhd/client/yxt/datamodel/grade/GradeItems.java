/*
 * Holds one student's result in one subject of one exam, and also serves as a query holding exam
 * and subject ids. It stores a numeric score, a separate level text and a class rank, all through
 * plain getters and setters with no checks.
 */
package com.selritia.jxhd.client.yxt.datamodel.grade;

import java.io.Serializable;

/**
 * 某次考试某科目中一个学生的成绩（CMD 20304），也作为查询条件（考试、科目）
 */
public class GradeItems implements Serializable {

	private static final long serialVersionUID = 1L;

	private long itemId;

	private long examId;

	private long subjectId;

	private String subjectName;

	private String studentName;

	/**
	 * 分数
	 */
	private double grade;

	/**
	 * 等第
	 */
	private String gradeLevel;

	/**
	 * 班级排名
	 */
	private int gradeOrder;

	public long getItemId() {
		return itemId;
	}

	public void setItemId(long itemId) {
		this.itemId = itemId;
	}

	public long getExamId() {
		return examId;
	}

	public void setExamId(long examId) {
		// The exam and subject ids stored together identify the query.
		this.examId = examId;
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

	public String getStudentName() {
		return studentName;
	}

	public void setStudentName(String studentName) {
		this.studentName = studentName;
	}

	public double getGrade() {
		return grade;
	}

	public void setGrade(double grade) {
		// Score stored as a double; it is not linked to gradeLevel, so each is set on its own.
		this.grade = grade;
	}

	public String getGradeLevel() {
		return gradeLevel;
	}

	public void setGradeLevel(String gradeLevel) {
		// Level text is independent of the numeric grade and may be null.
		this.gradeLevel = gradeLevel;
	}

	public int getGradeOrder() {
		return gradeOrder;
	}

	public void setGradeOrder(int gradeOrder) {
		// Class rank; 0 is the default until it is set.
		this.gradeOrder = gradeOrder;
	}
}
