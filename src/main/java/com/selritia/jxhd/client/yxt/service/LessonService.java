/*
 * Wraps the lesson-record commands (attendance and performance records) and the student-leave
 * commands 20701–20719. The four record queries build their base map with newListParams under
 * recordListCmd, differ only in Type and filter fields, and parse through getRecordList and
 * readLessonRecord. Leave queries parse through readLeaveRecord. Reads use
 * TransportUpdateUtils.doPost and return null on failure. Writes use Transport.doPost with
 * checkValid and return false on failure. After a successful record write, clearRecordCache
 * removes cached data for record, student-list and calendar commands; after a leave write, the
 * leave list and leave detail are cleared.
 */
package com.selritia.jxhd.client.yxt.service;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LeaveRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonTime;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 课堂记录（考勤 101、课堂表现 102）和学生请假业务逻辑（命令 207xx）
 */
public class LessonService extends BaseService {

	private static final String TAG = "LessonService";

	/** 增加课堂记录 */
	public static final int addRecordCmd = 20701;
	/** 课堂记录详情 */
	public static final int recordCmd = 20702;
	/** 删除课堂记录 */
	public static final int deleteRecordCmd = 20703;
	/** 一节课的学生（含已有的课堂表现） */
	public static final int studentListCmd = 20704;
	/** 请假列表 */
	public static final int leaveListCmd = 20705;
	/** 请假详情 */
	public static final int leaveCmd = 20706;
	/** 删除请假 */
	public static final int deleteLeaveCmd = 20707;
	/** 增加/修改请假 */
	public static final int updateLeaveCmd = 20708;
	/** 课堂记录列表（收到"classAttendance"、"classPerformance"消息时清除其缓存） */
	public static final int recordListCmd = 20719;

	/**
	 * 某段时间内的课堂表现
	 * 
	 * @param queryType
	 *            查询方式（2 按学生）
	 * @param childrenId
	 *            学生Id
	 * @param recordType
	 *            表现类型，-1 为全部
	 */
	public PageData getPerformanceListByStartEndTime(int pageSize, int pageIndex, String startTime,
			String endTime, int queryType, long classId, long childrenId, int recordType) {
		// Performance queries send Type PERFORMANCE and a caller-chosen RecordType; attendance
		// queries differ in Type.
		HashMap<String, Object> params = newListParams(LessonRecord.PERFORMANCE, pageSize, pageIndex);
		params.put("StartTime", startTime);
		params.put("EndTime", endTime);
		params.put("QueryType", queryType);
		params.put("ClassId", classId);
		params.put("StudentId", childrenId);
		params.put("RecordType", recordType);
		return getRecordList(params);
	}

	/**
	 * 某段时间内的考勤
	 */
	public PageData getAttendanceListByStartEndTime(int pageSize, int pageIndex, String startTime,
			String endTime, int queryType, long classId, long childrenId) {
		HashMap<String, Object> params = newListParams(LessonRecord.ATTENDANCE, pageSize, pageIndex);
		params.put("StartTime", startTime);
		params.put("EndTime", endTime);
		params.put("QueryType", queryType);
		params.put("ClassId", classId);
		params.put("StudentId", childrenId);
		// Attendance by time range takes no record type of its own and always asks for -1, the
		// all-types value.
		params.put("RecordType", -1);
		return getRecordList(params);
	}

	/**
	 * 一节课的课堂表现
	 * 
	 * @param studentId
	 *            学生Id，0 为全部
	 * @param lessonTime
	 *            上课时间
	 */
	public PageData getPerformanceListByLessonId(int pageSize, int pageIndex, long lessonTimeId, long studentId,
			String lessonTime, int recordType, long classId) {
		// The lesson-based queries take studentId and lessonTime in opposite orders between the
		// performance and attendance variants, so callers must match each signature.
		HashMap<String, Object> params = newListParams(LessonRecord.PERFORMANCE, pageSize, pageIndex);
		params.put("LessonTimeId", lessonTimeId);
		params.put("StudentId", studentId);
		params.put("LessonTime", lessonTime);
		params.put("RecordType", recordType);
		params.put("ClassId", classId);
		return getRecordList(params);
	}

	/**
	 * 一节课的考勤
	 */
	public PageData getAttendanceListByLessonId(int pageSize, int pageIndex, long lessonTimeId, String lessonTime,
			long studentId, int recordType, long classId) {
		HashMap<String, Object> params = newListParams(LessonRecord.ATTENDANCE, pageSize, pageIndex);
		params.put("LessonTimeId", lessonTimeId);
		params.put("StudentId", studentId);
		params.put("LessonTime", lessonTime);
		params.put("RecordType", recordType);
		params.put("ClassId", classId);
		return getRecordList(params);
	}

	/**
	 * 课堂记录详情
	 */
	public LessonRecord getLessonRecord(LessonRecord record) {
		// Id and Type are both sent, so the record passed in must carry the type it was listed
		// with.
		LessonRecord result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", recordCmd);
			params.put("Id", record.id);
			params.put("Type", record.type);
			// Reads go through TransportUpdateUtils.doPost, not checkValid; a reply without Id
			// makes readLessonRecord throw and this method returns null.
			JSONObject rw = TransportUpdateUtils.doPost(params);
			result = readLessonRecord(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 删除课堂记录
	 */
	public boolean deleteLessonRecord(LessonRecord record) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", deleteRecordCmd);
			params.put("Id", record.id);
			params.put("Type", record.type);
			// isAddSuccess on the checked reply decides success, so a delete is also reported
			// through the add-success check.
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Caches are cleared only after a confirmed success, so a failed delete leaves
				// cached lists as they were.
				clearRecordCache();
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 增加课堂记录（studentIds 中的每个学生一条）
	 */
	public boolean addLessonRecord(LessonRecord record) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", addRecordCmd);
			params.put("Type", record.type);
			// StudentIds is passed through as held by the record; the server creates one record
			// per listed student.
			params.put("StudentIds", record.studentIds);
			params.put("ClassId", record.classId);
			params.put("LessonTimeId", record.lessonTimeID);
			// The key is spelled RecodeTime, matching the record's field and the reply parsed in
			// readLessonRecord, so renaming one side alone would break the round trip.
			params.put("RecodeTime", record.recodeTime);
			params.put("LessonTime", record.lessonTime);
			params.put("RecordType", record.recordType);
			params.put("Remarks", record.remarks);
			params.put("IsSendMessage", record.isSendMessage);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				clearRecordCache();
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 一节课的学生，含该节课已有的课堂表现
	 */
	public PageData getStudentList(LessonTime lessonTime) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", studentListCmd);
			// The lesson is identified by id, class and start time together.
			params.put("LessonTimeId", lessonTime.getId());
			params.put("ClassId", lessonTime.getClassId());
			params.put("LessonTime", lessonTime.getStartTime());
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					Member item = new Member();
					item.setId(jo.getLong("Id"));
					item.setUsername(jo.optString("UserName"));
					item.setImgUrl(jo.optString("ImgUrl"));
					// Every returned member is given user type 50 regardless of the reply.
					item.setUserType(50);
					item.setPerformanceName(jo.optString("PerformanceName"));
					result.getList().add(item);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// The count is the number of members actually parsed, not a server total, because this
			// command returns the whole class in one reply.
			result.setRecordCount(result.getList().size());
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 增加或修改请假
	 * 
	 * @param id
	 *            请假Id，新增为0
	 * @param studentIds
	 *            学生Id，逗号分隔
	 * @param addUserName
	 *            请假人（填写的姓名）
	 * @param state
	 *            状态（1 有效）
	 * @param isApproved
	 *            审批（1 已批准）
	 * @param approveRemark
	 *            审批意见
	 * @param leaveType
	 *            1 病假，2 事假，9 其他
	 */
	public boolean updateLeaveRecord(long id, String studentIds, String startTime, String endTime, String addUserName,
			String leaveReason, int state, int isApproved, String approveRemark, String leaveType, long classId,
			boolean isSendMessage) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", updateLeaveCmd);
			params.put("Id", id);
			// StudentIds here is a comma-separated string, unlike the single studentId used by
			// getLeaveList.
			params.put("StudentIds", studentIds);
			params.put("StartTime", startTime);
			params.put("EndTime", endTime);
			params.put("AddUserName", addUserName);
			params.put("LeaveReason", leaveReason);
			params.put("State", state);
			params.put("IsApproved", isApproved);
			params.put("ApproveRemark", approveRemark);
			// leaveType is sent as a String here, while getLeaveList sends an int and
			// readLeaveRecord reads an int.
			params.put("LeaveType", leaveType);
			params.put("ClassId", classId);
			params.put("IsSendMessage", isSendMessage);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// A changed leave affects both the list and the detail of that leave, so both
				// commands are cleared.
				CacheDataHttp.removeCacheData(leaveListCmd, leaveCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 请假列表
	 * 
	 * @param queryType
	 *            查询方式（2 按班级）
	 * @param studentId
	 *            学生Id，0 为全部
	 * @param leaveType
	 *            请假类型，-1 为全部
	 * @param state
	 *            状态，-1 为全部
	 * @param implementaion
	 *            执行情况，-1 为全部
	 */
	public PageData getLeaveList(int pageSize, int pageIndex, String startTime, String endTime, int queryType,
			long classId, long studentId, int leaveType, int state, int implementaion) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", leaveListCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("StartTime", startTime);
			params.put("EndTime", endTime);
			params.put("QueryType", queryType);
			params.put("ClassId", classId);
			params.put("StudentId", studentId);
			params.put("LeaveType", leaveType);
			params.put("State", state);
			// The key Implementaion is spelled as the server expects and as readLeaveRecord reads
			// it back.
			params.put("Implementaion", implementaion);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					// A leave entry without Id is logged and skipped; the page keeps the rest.
					result.getList().add(readLeaveRecord(array.getJSONObject(i)));
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// RecordCount takes the reply's Count, 0 if absent, independent of skipped entries.
			result.setRecordCount(rw.optInt("Count"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 请假详情
	 */
	public LeaveRecord getLeaveRecord(long id) {
		LeaveRecord result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", leaveCmd);
			params.put("Id", id);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// The detail reply is parsed with the same reader as list entries, so it carries the
			// same fields and nothing more.
			result = readLeaveRecord(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 删除请假
	 */
	public boolean deleteLeaveRecord(long id) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", deleteLeaveCmd);
			params.put("Id", id);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Deleting a leave clears the same two commands as an update, keeping lists and
				// details in step.
				CacheDataHttp.removeCacheData(leaveListCmd, leaveCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	// ------------------------------------------------------------------ 解析

	private static HashMap<String, Object> newListParams(int type, int pageSize, int pageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", recordListCmd);
		params.put("Type", type);
		params.put("PageSize", pageSize);
		params.put("PageIndex", pageIndex);
		return params;
	}

	/**
	 * 课堂记录变化后清除记录列表、学生列表、课表中的记录
	 */
	private static void clearRecordCache() {
		// The calendar command from CalendarService is included, so a record change also clears
		// that service's cached lesson data.
		CacheDataHttp.removeCacheData(recordListCmd, recordCmd, studentListCmd, CalendarService.childLessonCmd);
	}

	/**
	 * Shared by the four record queries: it posts the map, parses each List entry with
	 * readLessonRecord, and takes the total from Count.
	 */
	private PageData getRecordList(HashMap<String, Object> params) {
		PageData result = null;
		try {
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					result.getList().add(readLessonRecord(array.getJSONObject(i)));
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			result.setRecordCount(rw.optInt("Count"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * Package-visible and static so other services in this package can parse the same record
	 * shape. Only Id is required; Type defaults to PERFORMANCE when absent, so a reply without
	 * Type reads as a performance record.
	 */
	static LessonRecord readLessonRecord(JSONObject jo) throws JSONException {
		LessonRecord item = new LessonRecord();
		item.id = jo.getLong("Id");
		item.type = jo.optInt("Type", LessonRecord.PERFORMANCE);
		item.recordType = jo.optInt("RecordType");
		item.setRecodeTime(jo.optString("RecodeTime"));
		item.lessonTimeID = jo.optLong("LessonTimeId");
		item.lessonTime = jo.optString("LessonTime");
		item.lateTime = jo.optString("LateTime");
		item.subjectName = jo.optString("SubjectName");
		item.remarks = jo.optString("Remarks");
		item.classId = jo.optLong("ClassId");
		item.className = jo.optString("ClassName");
		item.studentId = jo.optLong("StudentId");
		item.studentName = jo.optString("StudentName");
		item.userFace = jo.optString("UserFace");
		item.recoderId = jo.optLong("RecoderId");
		item.recoderName = jo.optString("RecoderName");
		item.recorderFace = jo.optString("RecorderFace");
		item.isSendMessage = jo.optBoolean("IsSendMessage", false);
		return item;
	}

	/**
	 * Builds a LeaveRecord from a list entry or a detail reply. LeaveType defaults to 9, the
	 * "other" code listed for updateLeaveRecord, and missing text fields become empty strings
	 * through optString.
	 */
	private static LeaveRecord readLeaveRecord(JSONObject jo) throws JSONException {
		LeaveRecord item = new LeaveRecord();
		item.setId(jo.getLong("Id"));
		item.setStuId(jo.optLong("StuId"));
		item.setStuName(jo.optString("StuName"));
		item.setStuImageUrl(jo.optString("StuImageUrl"));
		item.setClassId(jo.optLong("ClassId"));
		item.setStartTime(jo.optString("StartTime"));
		item.setEndTime(jo.optString("EndTime"));
		item.setLeaveType(jo.optInt("LeaveType", 9));
		item.setImplementaion(jo.optInt("Implementaion"));
		item.setImplementaionName(jo.optString("ImplementaionName"));
		item.setAddUserName(jo.optString("AddUserName"));
		item.setLeaveReason(jo.optString("LeaveReason"));
		return item;
	}
}
