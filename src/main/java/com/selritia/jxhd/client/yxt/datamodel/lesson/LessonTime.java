/*
 * Holds one lesson slot, either a timetable entry or a lesson on a given day, as plain fields with
 * getters and setters plus a few public fields that screens fill in. The setters for className,
 * name, time and teacherName turn null into "", so those getters never return null. startTime and
 * endTime are stored exactly as given. The performance records for the slot live in the public
 * mLessonRecordArray list, which hasPerformance() checks.
 */
package com.selritia.jxhd.client.yxt.datamodel.lesson;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 一节课：课表中的一节（节次、课程、老师）或某一天的一节课（开始、结束时间，调课类型）。
 * 课程名称为空表示该节没有课。
 */
public class LessonTime implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 上课记录Id（某一天某班的某一节）
	 */
	private long id;

	private long classId;

	private String className = "";

	/**
	 * 课程（科目）名称
	 */
	private String name = "";

	/**
	 * 开始、结束时间 yyyy-MM-dd HH:mm:ss
	 */
	private String startTime = "";

	private String endTime = "";

	/**
	 * 上课时间段，例如 08:00-08:40
	 */
	private String time = "";

	/**
	 * 调课类型：0 调成自习，1 调换科目，2 代课，9 没有调课
	 */
	private int tkType = 9;

	private long teacherId;

	private String teacherName = "";

	/**
	 * Public with no getter or setter, so it holds whatever is assigned directly, null included.
	 */
	public String teacherFace = "";

	/**
	 * 节次（从1开始）
	 */
	private int orderBy;

	/**
	 * 上午/下午
	 */
	public String lessonTimeType = "";

	/**
	 * 是否为老师个人课表中的一节（此时标题显示班级）
	 */
	public boolean isTeacherWeekLesson = false;

	/**
	 * 这节课中孩子的课堂表现记录
	 */
	public List<LessonRecord> mLessonRecordArray = new ArrayList<LessonRecord>();

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public long getClassId() {
		return classId;
	}

	public void setClassId(long classId) {
		this.classId = classId;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className == null ? "" : className;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name == null ? "" : name;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		// Unlike setName or setTime, this setter keeps null, so getStartTime and getEndTime can
		// return null.
		this.startTime = startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time == null ? "" : time;
	}

	public int getTkType() {
		return tkType;
	}

	public void setTkType(int tkType) {
		// Any int is accepted: values other than 0, 1, 2 and 9 are stored unchanged, and 9 holds
		// until this is called.
		this.tkType = tkType;
	}

	public long getTeacherId() {
		return teacherId;
	}

	public void setTeacherId(long teacherId) {
		this.teacherId = teacherId;
	}

	public String getTeacherName() {
		return teacherName;
	}

	public void setTeacherName(String teacherName) {
		this.teacherName = teacherName == null ? "" : teacherName;
	}

	public int getOrderBy() {
		return orderBy;
	}

	public void setOrderBy(int orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * 这节课中是否有孩子的课堂表现记录
	 */
	public boolean hasPerformance() {
		// The null check is needed because the list is a public field that callers may replace
		// with null. An empty list also means there are no records.
		return mLessonRecordArray != null && !mLessonRecordArray.isEmpty();
	}
}
