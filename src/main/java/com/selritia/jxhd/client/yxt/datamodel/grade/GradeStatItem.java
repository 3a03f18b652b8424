/*
 * Holds one student's result in one exam and subject: raw score, level score, class average and
 * class rank, read and written through plain getters and setters. The two extension fields seqStr
 * and classOrderstate are public and have no accessors.
 */
package com.selritia.jxhd.client.yxt.datamodel.grade;

public class GradeStatItem {

    /**
     * 成绩编号
     */
    private long gradeId;

    /**
     * 考试编号
     */
    private long examId;

    /**
     * 考试时间
     */
    private String examDate;

    /**
     * 学生名称
     */
    private String stuName;

    /**
     * 科目编号
     */
    private long subjectId;

    /**
     * 科目名称
     */
    private String subjectName;

    /**
     * 考试1(原始分)成绩
     */
    private Double grade;

    /**
     * 班级平均分
     */
    private Double classAvgGrade;

    /**
     * 考试1(等级)成绩
     */
    private String examLevel;

    /**
     * 班级序位
     */
    private int seq;

    /**【扩展】班级序位范围标签 */
    public String seqStr;
    /**【扩展】班级序位升降状态*/
    public int classOrderstate;

    public long getGradeId() {
        return gradeId;
    }

    public void setGradeId(long gradeId) {
        this.gradeId = gradeId;
    }

    public long getExamId() {
        return examId;
    }

    public void setExamId(long examId) {
        this.examId = examId;
    }

    public String getStuName() {
        return stuName;
    }

    public void setStuName(String stuName) {
        this.stuName = stuName;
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

    public Double getGrade() {
        // grade is a boxed Double and stays null when no raw score was set, so unboxing it to
        // double would throw NullPointerException.
        return grade;
    }

    public void setGrade(Double grade) {
        this.grade = grade;
    }

    public String getExamLevel() {
        return examLevel;
    }

    public void setExamLevel(String examLevel) {
        this.examLevel = examLevel;
    }

    public int getSeq() {
        // seq is a primitive int, so an unset rank reads as 0 rather than null.
        return seq;
    }

    public void setSeq(int seq) {
        this.seq = seq;
    }

    public Double getClassAvgGrade() {
        // Like grade, the class average is a Double that can be null.
        return classAvgGrade;
    }

    public void setClassAvgGrade(Double classAvgGrade) {
        this.classAvgGrade = classAvgGrade;
    }

    public String getExamDate() {
        return examDate;
    }

    public void setExamDate(String examDate) {
        this.examDate = examDate;
    }
}
