/*
 * Fetches timetables from the server and reshapes them for the timetable screens.
 * getWeekLessonPage reads the section definitions and the lesson list and groups lessons by
 * weekday. It then fills every section slot of every day with the lesson or an empty placeholder.
 * As a side effect it writes the section counts into static fields of CurriculumMainActivity and
 * CurriculumTeacherActivity. The daily teacher and child requests share readLessonTime, which also
 * attaches each lesson's classroom records. These methods let request and parse errors reach the
 * caller, so callers must catch them.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.calendar.CurriculumMainActivity;
import com.selritia.jxhd.client.yxt.activity.calendar.CurriculumTeacherActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 课程表业务逻辑（命令 303xx）
 */
public class CalendarService extends BaseService {

	private static final String TAG = "CalendarService";

	/** 班级一周课表（收到"curriculum"消息时清除其缓存） */
	public static final int classWeekCmd = 30301;
	/** 老师个人一周课表（同上） */
	public static final int teacherWeekCmd = 30302;
	/** 老师某一天的课 */
	public static final int teacherLessonCmd = 30303;
	/** 孩子今天的课（含课堂表现记录） */
	public static final int childLessonCmd = 30304;

	/**
	 * 一周课表：键 0-6 为星期一至星期日，每天的列表按节次排列（没有课的节次课程名称为空）。
	 * 同时设置课表的总节次数（CurriculumMainActivity.minSection）和上午的最后一节（maxAMSection）。
	 * 
	 * @param isTeacherWeekLesson
	 *            true 为老师个人课表，false 为班级课表
	 */
	public Map<Integer, PageData> getWeekLessonPage(boolean isTeacherWeekLesson) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		if (isTeacherWeekLesson) {
			params.put("CMD", teacherWeekCmd);
		} else {
			params.put("CMD", classWeekCmd);
			params.put("ClassId", UserInfoService.CurrentClassId);
			// getChildrenId gives 0 when UserInfo_2 is not set, so a class timetable request still
			// goes out without a child.
			params.put("ChildrenId", getChildrenId());
		}
		JSONObject rw = TransportUpdateUtils.doPost(params);

		// 节次：序号、上午/下午、时间
		JSONArray sections = rw.optJSONArray("Sections");
		int sectionCount = 0;
		int amSectionCount = 0;
		HashMap<Integer, JSONObject> sectionMap = new HashMap<Integer, JSONObject>();
		if (sections != null) {
			for (int i = 0; i < sections.length(); i++) {
				JSONObject section = sections.getJSONObject(i);
				// A missing OrderBy uses the 1-based array position, so the third section without
				// one becomes order 3.
				int order = section.optInt("OrderBy", i + 1);
				sectionMap.put(order, section);
				// sectionCount is the highest order seen, not the number of entries: sections 1, 2
				// and 5 give 5.
				sectionCount = Math.max(sectionCount, order);
				// The morning count is the highest order among 上午 sections, so morning 1-4 and
				// afternoon 5-7 give 4.
				if ("上午".equals(section.optString("LessonTimeType").trim())) {
					amSectionCount = Math.max(amSectionCount, order);
				}
			}
		}

		// 每天的课
		ArrayList<ArrayList<LessonTime>> days = new ArrayList<ArrayList<LessonTime>>();
		for (int i = 0; i < 7; i++) {
			days.add(new ArrayList<LessonTime>());
		}
		JSONArray array = rw.getJSONArray("List");
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jo = array.getJSONObject(i);
				int weekday = jo.getInt("Weekday");
				// Weekday runs 1 (Monday) to 7 and anything else is skipped. A missing or
				// non-numeric Weekday throws into the per-item catch.
				if (weekday < 1 || weekday > 7) {
					continue;
				}
				LessonTime item = readLessonTime(jo);
				item.isTeacherWeekLesson = isTeacherWeekLesson;
				days.get(weekday - 1).add(item);
				// Lessons can raise both counts beyond what Sections listed.
				sectionCount = Math.max(sectionCount, item.getOrderBy());
				// optString never returns null, so trim() cannot fail here.
				if ("上午".equals(item.lessonTimeType.trim())) {
					amSectionCount = Math.max(amSectionCount, item.getOrderBy());
				}
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
		// The server's SectionCount can only raise the count. AMSectionCount, when present,
		// replaces the computed morning value outright, even with a smaller number.
		sectionCount = Math.max(sectionCount, rw.optInt("SectionCount", 0));
		if (rw.has("AMSectionCount")) {
			amSectionCount = rw.optInt("AMSectionCount");
		}

		// 按节次排好，没有课的节次放空的一节
		Map<Integer, PageData> weekPage = new HashMap<Integer, PageData>();
		for (int d = 0; d < 7; d++) {
			ArrayList<LessonTime> list = new ArrayList<LessonTime>();
			// Orders run from 1 to sectionCount, so a lesson with order 0 never lands in the grid.
			// When two lessons share an order, only the first in that day's list is shown.
			for (int order = 1; order <= sectionCount; order++) {
				LessonTime lesson = null;
				for (LessonTime item : days.get(d)) {
					if (item.getOrderBy() == order) {
						lesson = item;
						break;
					}
				}
				if (lesson == null) {
					// The placeholder has no name. It takes its type and time from the section
					// definition when one exists.
					lesson = new LessonTime();
					lesson.setOrderBy(order);
					lesson.isTeacherWeekLesson = isTeacherWeekLesson;
					JSONObject section = sectionMap.get(order);
					if (section != null) {
						lesson.lessonTimeType = section.optString("LessonTimeType");
						lesson.setTime(section.optString("Time"));
					}
				}
				list.add(lesson);
			}
			PageData page = new PageData();
			page.setList(list);
			// Each day gets exactly sectionCount entries, so the seven pages line up row by row.
			page.setRecordCount(list.size());
			weekPage.put(d, page);
		}

		// The static fields are set only after the grid is built, so an exception thrown earlier
		// leaves their previous values in place.
		CurriculumMainActivity.minSection = sectionCount;
		CurriculumMainActivity.maxAMSection = amSectionCount;
		CurriculumTeacherActivity.minSection = sectionCount;
		return weekPage;
	}

	/**
	 * 老师某一天的课（含开始、结束时间及调课情况）
	 * 
	 * @param date
	 *            日期 yyyy-MM-dd
	 */
	public ArrayList<LessonTime> getLessonTimeList(String date) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", teacherLessonCmd);
		// Only the text before the first space is sent, so a value with a time part sends just its
		// date; null sends an empty string.
		params.put("Date", date == null ? "" : date.split(" ")[0]);
		JSONObject rw = TransportUpdateUtils.doPost(params);
		return readLessonTimeList(rw.getJSONArray("List"));
	}

	/**
	 * 孩子今天的课，每节课带有孩子在这节课的课堂表现记录
	 */
	public ArrayList<LessonTime> getLessonByChildrenId() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", childLessonCmd);
		params.put("ChildrenId", getChildrenId());
		params.put("ClassId", UserInfoService.CurrentClassId);
		params.put("Date", Tools.getServerDate());
		JSONObject rw = TransportUpdateUtils.doPost(params);
		return readLessonTimeList(rw.getJSONArray("List"));
	}

	private static long getChildrenId() {
		// UserInfo_2 is tested first, so getCurrentChildrenId is not reached when it is null.
		return UserInfoService.UserInfo_2 == null ? 0 : UserInfoService.getCurrentChildrenId();
	}

	private ArrayList<LessonTime> readLessonTimeList(JSONArray array) {
		ArrayList<LessonTime> list = new ArrayList<LessonTime>();
		for (int i = 0; i < array.length(); i++) {
			try {
				// A bad entry is logged and skipped, and the returned list is never null.
				list.add(readLessonTime(array.getJSONObject(i)));
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
		return list;
	}

	private LessonTime readLessonTime(JSONObject jo) throws Exception {
		LessonTime item = new LessonTime();
		item.setId(jo.optLong("Id"));
		item.setClassId(jo.optLong("ClassId"));
		item.setClassName(jo.optString("ClassName"));
		item.setName(jo.optString("Name"));
		item.setStartTime(jo.optString("StartTime"));
		item.setEndTime(jo.optString("EndTime"));
		item.setTime(jo.optString("Time"));
		// TkType defaults to 9 when the reply omits it.
		item.setTkType(jo.optInt("TkType", 9));
		item.setTeacherId(jo.optLong("TeacherId"));
		item.setTeacherName(jo.optString("TeacherName"));
		item.teacherFace = jo.optString("TeacherFace");
		item.setOrderBy(jo.optInt("OrderBy"));
		item.lessonTimeType = jo.optString("LessonTimeType");
		// When Time is empty but StartTime is given, Time is built as start and end formatted
		// HH:mm and joined by a dash.
		if (TextUtils.isEmpty(item.getTime()) && !TextUtils.isEmpty(item.getStartTime())) {
			item.setTime(Tools.formatDate(item.getStartTime(), "HH:mm") + "-"
					+ Tools.formatDate(item.getEndTime(), "HH:mm"));
		}
		JSONArray records = jo.optJSONArray("Records");
		if (records != null) {
			for (int i = 0; i < records.length(); i++) {
				try {
					// A record that fails to parse is logged and skipped, keeping the lesson and
					// its other records.
					item.mLessonRecordArray.add(LessonService.readLessonRecord(records.getJSONObject(i)));
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		}
		return item;
	}
}
