/*
 * Builds request maps keyed by a numeric CMD, posts them through TransportUpdateUtils.doPost, and
 * turns the reply's "List" array into model objects (GradeExam, GradeItems, GradeStatItem, Menun)
 * for grade lists, per-exam details, analysis reports and coach lists. Each public method catches
 * any failure of the whole call, logs it, hands it to the inherited handleException and returns
 * null. A single bad list entry is logged and skipped, so the rest still load. Two methods leave
 * extra results in the public fields classAvgGrade and gradeStat, which callers read after the
 * call returns.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;
import android.util.Log;

import com.selritia.jxhd.client.yxt.activity.grade.GradeAnalyseParentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeItems;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeLevel;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStat;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeStatItem;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 成绩服务
 * 
 */
public class GradeService extends BaseService {
	// 成绩列表
	public static final int listCmd = 20301;

	// 家长端成绩统计查询 
	public static final int listCmdParent = 20311;

	/**
	 * Command sent by getListDetailForParent.
	 */
	public static final int statListCmd = 20321;

	/**
	 * Replaced with a new object on every getGradeListForParent call and filled from that reply's
	 * totals.
	 */
	public GradeStat gradeStat;

	/** 班级学科平均成绩 */
	public Double classAvgGrade;

	/**
	 * 得到成绩列表 teacher adapter
	 * 
	 * @param pageSize
	 * @return
	 */
	public PageData getList(int pageSize, int pageIndex, GradeExam tempTask) {
		// Stays null if the request or the top-level parse fails, so callers must check for null.
		PageData pageData = null;
		// 远程执行
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("CMD", listCmd);
			data.put("PageSize", pageSize);
			data.put("PageIndex", pageIndex);
			data.put("ClassId", UserInfoService.CurrentClassId);
			data.put("ChildrenId", UserInfoService.getCurrentChildrenId());
			data.put("ExamDate", tempTask.getExamDate());
			data.put("ExamDateEnd", tempTask.getExamDateEnd());
			data.put("ExamType", tempTask.getType());
			data.put("ExamName", tempTask.getExamName());
			// A subject id of 0 means no course filter, so CourseId is left out of the request.
			if (tempTask.getSubjectId() != 0) {
				data.put("CourseId", tempTask.getSubjectId());
			}

			JSONObject json = TransportUpdateUtils.doPost(data);
			// getJSONArray throws when "List" is missing, and the outer catch turns that into a
			// null result.
			JSONArray list = json.getJSONArray("List");
			pageData = new PageData();
			for (int i = 0; i < list.length(); i++) {
				// getLong, getString and getDouble throw on missing or mistyped keys, so such an
				// exam is logged and dropped while the others are kept.
				try {
					JSONObject item = list.getJSONObject(i);
					GradeExam newsItem = new GradeExam();
					newsItem.setExamId(item.getLong("ExamId"));
					newsItem.setExamName(item.getString("ExamName"));
					newsItem.setType(item.getString("Type"));
					newsItem.setExamDate(item.getString("ExamDate"));
					newsItem.setSubjectId(item.getLong("CourseId"));
					newsItem.setSubjectName(item.getString("CourseName"));
					newsItem.setClassId(item.getLong("ClassId"));
					newsItem.setClassAve(item.getDouble("ClassAve"));
					newsItem
							.setPersonalGrade((int) item.getInt("PersonalGrade"));
					// 效率排名要显示升序还是箭头不确定，需要读取显示用数据
					newsItem.classOrder = item.optInt("ClassOrder");
					// Property defaults to 1 when absent, while classOrder defaults to 0.
					newsItem.property = item.optInt("Property", 1);

					// An empty exam date from the server is replaced with the device's local date.
					if (TextUtils.isEmpty(newsItem.getExamDate()))
						newsItem.setExamDate(Tools.getLocalDate());
					// 成绩等级处理
					JSONArray subList = item.getJSONArray("LevelList");
					// "LevelList" is required, since getJSONArray throws without it. A bad level
					// entry is skipped without logging.
					for (int s = 0; s < subList.length(); s++) {
						try {
							JSONObject subItem = subList.getJSONObject(s);
							GradeLevel gradeLevel = new GradeLevel();
							gradeLevel.setLevelName(subItem
									.getString("LevelName"));
							gradeLevel.setCount(subItem.getInt("Count"));
							newsItem.getList().add(gradeLevel);
						} catch (Exception ex) {
						}
					}
					pageData.getList().add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}
			// The record count is the number of exams parsed on this page, not a server total.
			pageData.setRecordCount(pageData.getList().size());
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
			pageData = null;
		}
		return pageData;
	}

	/**
	 * 录入成绩是，获得某次考试所有学生的当前科目的成绩列表teacher adapter
	 * 
	 * @param pageSize
	 * @param pageIndex
	 * @param mGradeItems
	 * @return
	 */
	public PageData getGradeListForTeacher(int pageSize, int pageIndex,
			GradeItems mGradeItems) {
		PageData pageData = null;
		// 远程执行
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			// CMD is passed here as the string "20304", whereas the class constants go in as
			// Integer values.
			data.put("CMD", "20304");
			data.put("PageSize", pageSize);
			data.put("PageIndex", pageIndex);
			data.put("ExamId", mGradeItems.getExamId());
			data.put("CourseId", mGradeItems.getSubjectId());
			JSONObject json = TransportUpdateUtils.doPost(data);
			// optInt gives 0 when "Count" is absent.
			int count = json.optInt("Count");
			// Side result for the caller. optDouble yields NaN when "ClassAve" is missing.
			classAvgGrade = json.optDouble("ClassAve");
			JSONArray list = json.getJSONArray("List");
			pageData = new PageData();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject item = list.getJSONObject(i);
					GradeItems newsItem = new GradeItems();
					newsItem.setItemId(item.getLong("ItemId"));
					newsItem.setExamId(item.getLong("ExamId"));
					newsItem.setStudentName(item.getString("StudentName"));
					newsItem.setSubjectId(item.getLong("CourseId"));
					newsItem.setSubjectName(item.getString("CourseName"));
					newsItem.setGrade(item.getDouble("Grade"));
					newsItem.setGradeLevel(item.getString("GradeLevel"));
					newsItem.setGradeOrder(item.getInt("ClassOrder"));
					pageData.getList().add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}
			// Uses the server's Count, so the record count can be larger than the number of items
			// in this page's list.
			pageData.setRecordCount(count);
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
			pageData = null;
		}
		return pageData;
	}

	/**
	 * 
	 * 列出家长对应的某次考试的成绩(总成绩时，tempGradeExam.subjectid=0). parent adapter
	 * 
	 * @param tempGradeExam
	 * @return
	 */
	public PageData getGradeListForParent(GradeExam tempGradeExam) {
		// 远程执行
		try {
			HashMap<String, Object> prm = new HashMap<String, Object>();
			prm.put("CMD", "20303");
			prm.put("ExamId", tempGradeExam.getExamId());

			// 成绩查询时，如果studentxd有值，请使用此学员id；以方便班主任查询其学员的成绩
			if (!TextUtils.isEmpty(tempGradeExam.studentId))
				prm.put("ChildrenId", tempGradeExam.studentId);
			else
				prm.put("ChildrenId", UserInfoService.getCurrentChildrenId());

			JSONObject json = TransportUpdateUtils.doPost(prm);
			int count = json.optInt("Count");

			// gradeStat is replaced before "List" is read, so if "List" is missing the method
			// returns null but gradeStat still holds the new totals.
			gradeStat = new GradeStat();
			// Missing totals become NaN through optDouble, and a missing "UserOrderBy" becomes 0.
			gradeStat.setCountPoint(json.optDouble("TotalGrade"));
			// 注意：班级总平均显示时用这个字段：
			gradeStat.setAvgPoint(json.optDouble("TotalGradeAve"));
			// 注意：总排名显示时用这个字段：
			gradeStat.setSeq(json.optInt("UserOrderBy"));

			// 班级总平均
			gradeStat.setClassGvgPoint(json.optDouble("ClassTotalGradeAve"));

			JSONArray list = json.getJSONArray("List");
			PageData pageData = new PageData();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject item = list.getJSONObject(i);
					GradeStatItem newsItem = new GradeStatItem();
					newsItem.setGradeId(item.getLong("ItemId"));
					newsItem.setExamId(item.getLong("ExamId"));
					// The student-name field is filled from the "TeacherName" key.
					newsItem.setStuName(item.getString("TeacherName"));
					newsItem.setSubjectId(item.getLong("CourseId"));
					newsItem.setSubjectName(item.getString("CourseName"));
					newsItem.setGrade(item.getDouble("Grade"));
					newsItem.setExamLevel(item.getString("GradeLevel"));
					// 注意：科目排名只显示升序时用
					newsItem.setSeq(item.getInt("ClassOrder"));
					newsItem.setClassAvgGrade(item.getDouble("ClassAve"));
					pageData.getList().add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}

			pageData.setRecordCount(count);
			// On success the method returns here. Any exception falls through to the null return
			// below.
			return pageData;
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
		}
		return null;

	}

	/**
	 * Works like getList but sends statListCmd, with no ClassId or ExamName. Each exam field is
	 * read with opt getters, so a missing key gives 0, "" or NaN instead of dropping the exam.
	 * Each exam's nested "List" is still required.
	 */
	public PageData getListDetailForParent(int pageSize, int pageIndex,
			GradeExam tempTask) {
		PageData pageData = null;
		// 远程执行
		try {
			HashMap<String, Object> data = new HashMap<String, Object>();
			data.put("CMD", statListCmd);
			data.put("PageSize", pageSize);
			data.put("PageIndex", pageIndex);
			data.put("ChildrenId", UserInfoService.getCurrentChildrenId());
			data.put("ExamDate", tempTask.getExamDate());
			data.put("ExamDateEnd", tempTask.getExamDateEnd());
			data.put("ExamType", tempTask.getType());
			if (tempTask.getSubjectId() != 0) {
				data.put("CourseId", tempTask.getSubjectId());
			}

			JSONObject json = TransportUpdateUtils.doPost(data);
			JSONArray list = json.getJSONArray("List");
			pageData = new PageData();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject item = list.getJSONObject(i);
					GradeExam newsItem = new GradeExam();
					newsItem.setExamId(item.optLong("ExamId"));
					newsItem.setExamName(item.optString("ExamName"));
					newsItem.setType(item.optString("Type"));
					newsItem.setExamDate(item.optString("ExamDate"));
					newsItem.setSubjectId(item.optLong("CourseId"));
					newsItem.setSubjectName(item.optString("CourseName"));
					newsItem.setClassId(item.optLong("ClassId"));
					newsItem.setClassAve(item.optDouble("ClassAve"));
					newsItem.setPersonalGrade(item.optInt("PersonalGrade"));
					// 效率排名要显示升序还是箭头不确定，需要读取显示用数据
					newsItem.classOrder = item.optInt("UserOrderBy");
					newsItem.property = item.optInt("Property", 1);

					if (TextUtils.isEmpty(newsItem.getExamDate()))
						newsItem.setExamDate(Tools.getLocalDate());
					// 成绩统计项处理
					JSONArray subList = item.getJSONArray("List");
					for (int s = 0; s < subList.length(); s++) {
						try {
							JSONObject subItem = subList.getJSONObject(s);
							// A failing nested item is logged and skipped, and the exam is still
							// added.
							GradeStatItem gradeLevel = readGradeStatItemFromJson(subItem);
							newsItem.addGradeStatItem(gradeLevel);

						} catch (Exception ex) {
							Log.e("GradeService", ex.getMessage(), ex);
						}
					}
					pageData.getList().add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}
			pageData.setRecordCount(pageData.getList().size());
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
			pageData = null;
		}
		return pageData;
	}

	/**
	 * Reads only through opt getters, so a missing key gives a default (0, "" or NaN) rather than
	 * an exception.
	 */
	private GradeStatItem readGradeStatItemFromJson(JSONObject json)
			throws JSONException {
		GradeStatItem newsItem = new GradeStatItem();
		newsItem.setGradeId(json.optLong("ItemId"));
		newsItem.setExamId(json.optLong("ExamId"));
		newsItem.setStuName(json.optString("TeacherName"));
		newsItem.setSubjectId(json.optLong("CourseId"));
		newsItem.setSubjectName(json.optString("CourseName"));
		newsItem.setExamDate(json.optString("ExamDate"));
		newsItem.setGrade(json.optDouble("Grade"));
		newsItem.setExamLevel(json.optString("GradeLevel"));
		// "ClassOrder" is read twice. seq takes the number, and optInt gives 0 when the value
		// cannot be read as a number. seqStr keeps the raw text, so a value like "5" gives seq 5
		// and seqStr "5".
		newsItem.setSeq(json.optInt("ClassOrder"));
		newsItem.seqStr = json.optString("ClassOrder");
		newsItem.setClassAvgGrade(json.optDouble("ClassAve"));

		// "ClassOrderR" goes into classOrderstate and is 0 when absent.
		newsItem.classOrderstate = json.optInt("ClassOrderR");
		return newsItem;
	}

	/**
	 * 家长端获得对应的统计分析报告（只是分科，总成绩不需要）
	 * 
	 * @return
	 */
	public HashMap<String, Object> analyseGradeForParent(long subjectId) {
		// 远程执行
		try {
			HashMap<String, Object> prm = new HashMap<String, Object>();
			prm.put("CMD", listCmdParent);
			prm.put("CourseId", subjectId);
			// Reads the static field directly, where the other methods call
			// getCurrentChildrenId().
			prm.put("ChildrenId", UserInfoService.CurrentChildrenId);
			// Integer.MAX_VALUE is sent as MaxLength.
			prm.put("MaxLength", Integer.MAX_VALUE);

			// The requested image size comes from the screen width and
			// GradeAnalyseParentActivity's analysis image height.
			prm.put("ImageWidth", ApplicationUtils.getScreenWidth());
			prm.put("ImageHeight",
					GradeAnalyseParentActivity.getAnalyseImageHeight());

			// The result map holds three entries: "ImageUrl" and "ExamReport" as strings ("" when
			// absent) and "PageData" with the parsed items. Callers must cast each value.
			HashMap<String, Object> hashMap = new HashMap<String, Object>();

			JSONObject json = TransportUpdateUtils.doPost(prm);
			// These are copied before "List" is read. If "List" is missing, the whole map is
			// discarded and null is returned.
			hashMap.put("ImageUrl", json.optString("ImageUrl"));
			hashMap.put("ExamReport", json.optString("ExamReport"));

			JSONArray list = json.getJSONArray("List");
			PageData pageData = new PageData();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject item = list.getJSONObject(i);
					// Only name, date, grade and rank are set. The other GradeStatItem fields keep
					// their defaults.
					GradeStatItem newsItem = new GradeStatItem();

					newsItem.setStuName(item.optString("TeacherName"));
					newsItem.setExamDate(item.optString("ExamDate"));
					newsItem.setGrade(item.optDouble("Grade"));
					newsItem.setSeq(item.optInt("ClassOrder"));

					pageData.getList().add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}

			// The PageData record count is never set in this method.
			hashMap.put("PageData", pageData);
			return hashMap;
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
		}

		return null;
	}

	/**
	 * 获得教练对某个学科的在线列表
	 * 
	 * @param subjectId
	 * @return
	 */
	public ArrayList<Menun> getCoachOnlineList(long subjectId) {
		// 远程执行
		try {
			HashMap<String, Object> prm = new HashMap<String, Object>();
			prm.put("CMD", 20312);
			prm.put("CourseId", subjectId);
			prm.put("ChildrenId", UserInfoService.CurrentChildrenId);
			// Besides the course and child, the request carries a fixed OsType of 1.
			prm.put("OsType", 1);

			JSONObject json = TransportUpdateUtils.doPost(prm);

			JSONArray list = json.getJSONArray("List");
			ArrayList<Menun> result = new ArrayList<Menun>();
			for (int i = 0; i < list.length(); i++) {
				try {
					JSONObject item = list.getJSONObject(i);
					// Parsing is delegated to MenuService, and any exception from it skips only
					// this entry.
					Menun newsItem = MenuService.readMenunRecordFromJson(item);

					result.add(newsItem);
				} catch (Exception ex) {
					Log.e("GradeService", ex.getMessage(), ex);
				}
			}
			// An empty list means the server returned no entries. A null result means the call
			// failed.
			return result;
		} catch (Exception ex) {
			Log.e("GradeService", ex.getMessage(), ex);
			handleException(ex);
		}

		return null;
	}

}
