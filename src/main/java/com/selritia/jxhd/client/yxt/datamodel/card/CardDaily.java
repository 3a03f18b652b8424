package com.selritia.jxhd.client.yxt.datamodel.card;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 学生一天的考勤（刷卡记录），也作为查询条件
 */
public class CardDaily implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 考勤类型：缺勤
	 */
	public static final int ATTENDANCE_ABSENT = 7;

	/**
	 * 考勤类型：迟到
	 */
	public static final int ATTENDANCE_LATE = 3;

	/**
	 * 考勤类型：早退
	 */
	public static final int ATTENDANCE_EARLY_OUT = 4;

	/**
	 * 一条刷卡记录
	 */
	public static class Recode implements Serializable {

		private static final long serialVersionUID = 1L;

		public long id;

		/**
		 * 学生姓名
		 */
		public String studenName;

		/**
		 * 进出类型，如"进校"、"离校"
		 */
		public String inOutType;

		/**
		 * 刷卡时间 yyyy-MM-dd HH:mm:ss
		 */
		public String swingCardTime;

		public String thumbnailUrl;

		public String imageUrl;

		/**
		 * 视频地址（RTSP）
		 */
		public String videoUrl;

		public Recode() {
		}
	}

	/**
	 * 日期 yyyy-MM-dd
	 */
	public String swingCardDay;

	public String studentName;

	public String userFace;

	public long studentId;

	/**
	 * 是否有刷卡图片、视频
	 */
	public boolean isImage = false;

	public boolean isVideo = false;

	/**
	 * 查询的开始、结束时间 yyyy-MM-dd HH:mm:ss
	 */
	public String starTime;

	public String endTime;

	/**
	 * 考勤类型：7 缺勤，3 迟到，4 早退
	 */
	public int attendanceType;

	public int day;

	public int dayOfWeek;

	public int month;

	/**
	 * 当天的刷卡记录。Stays null until a record is added: null means the records still have to be
	 * fetched.
	 */
	public ArrayList<Recode> swingCardRecords;

	/**
	 * 添加一条刷卡记录
	 */
	public void addSwingCardRecord(String inOutType, String swingCardTime) {
		if (swingCardRecords == null) {
			swingCardRecords = new ArrayList<Recode>();
		}
		Recode recode = new Recode();
		recode.studenName = studentName;
		recode.inOutType = inOutType;
		recode.swingCardTime = swingCardTime;
		swingCardRecords.add(recode);
	}

	/**
	 * 考勤类型名称
	 */
	public String getattendanceTypeName() {
		switch (attendanceType) {
		case ATTENDANCE_ABSENT:
			return "缺勤";
		case ATTENDANCE_LATE:
			return "迟到";
		case ATTENDANCE_EARLY_OUT:
			return "早退";
		default:
			return "考勤";
		}
	}
}
