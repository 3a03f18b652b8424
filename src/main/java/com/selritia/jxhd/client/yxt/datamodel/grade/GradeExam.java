/*
 * Holds one exam's data for a class and subject, including dates, class average and the student's
 * grade and rank, and is Serializable. Score detail rows are gathered one at a time in detailList
 * through addGradeStatItem, while level definitions sit in list; property decides whether the exam
 * is level-graded.
 */
package com.selritia.jxhd.client.yxt.datamodel.grade;

import java.io.Serializable;
import java.util.ArrayList;

public class GradeExam implements Serializable {

	/**
	 * isTop and isBootom are public flags with no logic here; callers set and read them directly.
	 */
	public boolean isTop = false;

	public boolean isBootom = false;

	/**
	 * 考试类型
	 */
	private String type;

	/**
	 * 开始日期
	 */
	private String examDate;

	/**
	 * 结束日期
	 */
	private String examDateEnd;

	/**
	 * 考试编号
	 */
	private long examId;

	/**
	 * 考试名称
	 */
	private String examName;

	/**
	 * 科目编号
	 */
	private long subjectId;

	/**
	 * 班级ID
	 */
	private long classId;

	/**
	 * 科目名称
	 */
	private String subjectName;

	/**
	 * 【扩展】等级成绩考试标记
	 */
	public int property;

	/**
	 * 【扩展】成绩列表
	 */
	public ArrayList<GradeStatItem> detailList = new ArrayList<GradeStatItem>();

	/**
	 * 班级平均分
	 */
	private Double classAve;

	/**
	 * 【扩展】考试成绩(该条成绩)
	 */
	private int personalGrade;

	/**
	 * 成绩等级集合
	 */
	private ArrayList<GradeLevel> list = new ArrayList<GradeLevel>();

	/**
	 * 【扩展】学生编号
	 */
	public String studentId;

	/**
	 * 【扩展】班级排名
	 */
	public int classOrder;

	@Override
	public String toString() {
		// Prints only the identity and date fields, one per line; grades, average, rank and both
		// lists are left out.
		return "编号:" + examId + "\n考试名称:" + examName + "\n类型:" + type
				+ "\n开始日期:" + examDate + "\n科目编号:" + subjectId + "\n科目名称:"
				+ subjectName + "\n班级编号:" + classId + "\n结束日期:" + examDateEnd
				+ "\n";
	}

	/**
	 * 添加成绩数据【扩展】
	 */
	public void addGradeStatItem(GradeStatItem mGradeStatItem) {
		// Appends with no duplicate or null check, so adding the same item twice lists it twice.
		detailList.add(mGradeStatItem);
	}

	/**
	 * 是否是等第成绩
	 */
	public boolean isLevelGrade() {
		// Only property 1 counts as level grading; the default 0 and any other value mean a plain
		// score exam.
		return property == 1;
	}

	/**
	 * 获取学生成绩
	 */
	public int getPersonalGrade() {
		return personalGrade;
	}

	/**
	 * 设置学生成绩
	 */
	public void setPersonalGrade(int personalGrade) {
		this.personalGrade = personalGrade;
	}

	public ArrayList<GradeLevel> getList() {
		// Returns the live list, not a copy, so changes made by the caller show up in this exam.
		return list;
	}

	public void setList(ArrayList<GradeLevel> list) {
		this.list = list;
	}

	public Double getClassAve() {
		// Boxed Double: null until set, and unboxing null to double throws NullPointerException.
		return classAve;
	}

	public void setClassAve(Double classAve) {
		this.classAve = classAve;
	}

	public String getExamDateEnd() {
		return examDateEnd;
	}

	public void setExamDateEnd(String examDateEnd) {
		this.examDateEnd = examDateEnd;
	}

	public long getExamId() {
		return examId;
	}

	public void setExamId(long examId) {
		this.examId = examId;
	}

	public String getExamName() {
		return examName;
	}

	public void setExamName(String examName) {
		this.examName = examName;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getExamDate() {
		return examDate;
	}

	public void setExamDate(String examDate) {
		this.examDate = examDate;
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

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}
}
