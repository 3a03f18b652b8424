/*
 * Holds one classroom record for a student, either attendance or in-class performance, and maps
 * its numeric codes to display names and an icon. type picks the category, and recordType is then
 * read as an attendance code or a performance code. getRecordTypeName dispatches to the matching
 * lookup based on type. setRecodeTime stores the raw record time and precomputes timeFormat for
 * display.
 */
package com.selritia.jxhd.client.yxt.datamodel.lesson;

import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;

public class LessonRecord implements Serializable {

	/*
	 * 101：考勤 102：课堂表现
	 */
	public static final int ATTENDANCE = 101;// 考勤

	public static final int PERFORMANCE = 102;// 课堂表现

	public long id;

	/**
	 * 获取记录类型名称
	 * 
	 * @return
	 */
	public String getRecordTypeName() {
		if (type == ATTENDANCE)
			return getAttendanceStatusName();

		if (type == PERFORMANCE)
			return getPerformanceName();

		// Any type other than 101 or 102 gets the generic name.
		return "其他";
	}

	public String getAttendanceStatusName() {
		String name;
		// Code 6 combines late (2) and leaving early (4). Any other value, including 0, falls to
		// the generic name.
		switch (recordType) {
		case 2:
			name = "迟到";
			break;
		case 4:
			name = "早退";
			break;
		case 6:
			name = "早退、迟到";
			break;
		case 8:
			name = "旷课";
			break;
		default:
			name = "其他";
		}
		return name;
	}

	public String getPerformanceName() {
		String name;
		switch (recordType) {
		case 1:
			name = "表扬";
			break;
		case 2:
			name = "批评";
			break;
		case 3:
			name = "鼓励";
			break;
		case 4:
			name = "惩罚";
			break;
		case 5:
			name = "看法";
			break;
		case 6:
			name = "评价";
			break;
		default:
			name = "其他";
		}
		return name;
	}

	public int getPerformanceLogo() {
		int resource;
		// The case order differs from the numbering: 1 maps to logo1, 3 to logo2, 2 to logo3, and
		// every other code to logo4.
		switch (recordType) {
		case 1:
			resource = R.drawable.performance_logo1;
			break;
		case 3:
			resource = R.drawable.performance_logo2;
			break;
		case 2:
			resource = R.drawable.performance_logo3;
			break;
		default:
			resource = R.drawable.performance_logo4;
		}
		return resource;
	}

	/**
	 * 考勤类型 [2:迟到 4:早退 6:早退+迟到 8:旷课]
	 */
	public int recordType;

	/**
	 * 类型[101:考勤、102:课堂表现]
	 */
	public int type;

	/**
	 * 所属指定时间ID（考勤）
	 */
	public long lessonTimeID;

	public long studentId;

	/*
	 * 考勤时间
	 */
	public String lessonTime;

	/**
	 * 迟到时间
	 */
	public String lateTime;

	public void setRecodeTime(String recodeTime) {
		this.recodeTime = recodeTime;
		// A 16-character value at minute precision gets ":00" appended before formatting. Only the
		// local copy is padded; the stored recodeTime keeps the raw text.
		if (recodeTime != null && recodeTime.length() == 16)
			recodeTime += ":00";
		this.timeFormat = Tools.formatSmsDateTime(recodeTime, false);
	}

	/**
	 * Empty until setRecodeTime runs, so assigning recodeTime directly leaves this unchanged.
	 */
	public String timeFormat = "";

	/**
	 * 记录时间
	 */
	public String recodeTime;

	/**
	 * 评价内容
	 */
	public String remarks;

	/**
	 * 科目名称
	 */
	public String subjectName;

	/**
	 * 班级ID
	 */
	public long classId;

	/**
	 * 班级名称
	 */
	public String className;

	/**
	 * 学生名称
	 */
	public String studentName;

	/**
	 * 记录人ID
	 */
	public long recoderId;

	/**
	 * 记录人姓名
	 */
	public String recoderName;

	public String recorderFace;

	public String userFace;

	/**
	 * 学生ids
	 */
	public String studentIds;

	/**
	 * 是否已发短信
	 */
	public boolean isSendMessage = false;

}
