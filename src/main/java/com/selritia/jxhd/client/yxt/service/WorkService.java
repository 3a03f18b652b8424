/*
 * Wraps the homework commands 21101–21114 for teachers, parents and students: publishing, listing,
 * details, attachments, answers, grading, comments and progress. Every method fills a map keyed by
 * CMD; reads post through TransportUpdateUtils.doPost and return null on failure, and writes post
 * through Transport.doPost with checkValid and return false. After a successful write,
 * CacheDataHttp.removeCacheData clears the commands whose results the write changes. The three
 * work-list reads share readWorkList and readWorkData, filters are added by putCondition, and the
 * child id comes from getChildrenId. formatDay turns a start time into a group heading.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.homework.HomeworkProgress;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkAccessory;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkLeaveWord;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkToUser;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 家庭作业业务逻辑（命令 211xx）
 */
public class WorkService extends BaseService {

	private static final String TAG = "WorkService";

	/** 发布作业 */
	public static final int addCmd = 21101;
	/** 老师检查作业：状态、评分 */
	public static final int updateGradeCmd = 21102;
	/** 作业详情 */
	public static final int detailCmd = 21103;
	/** 家长已查看作业 */
	public static final int parentCheckCmd = 21104;
	/** 提交作业答案 */
	public static final int answerCmd = 21105;
	/** 作业附件（含学生提交的） */
	public static final int multimediaCmd = 21106;
	/** 作业列表（收到"work"消息时清除其缓存） */
	public static final int listCmd = 21107;
	/** 作业留言 */
	public static final int addLeaveCmd = 21108;
	/** 作业留言列表 */
	public static final int leaveListCmd = 21109;
	/** 老师：作业进度列表 */
	public static final int teacherProgressListCmd = 21110;
	/** 家长：作业进度列表 */
	public static final int parentProgressListCmd = 21111;
	/** 家长：孩子某作业的进度 */
	public static final int childProgressCmd = 21112;
	/** 家长：设置孩子的作业进度 */
	public static final int setProgressCmd = 21113;
	/** 老师：某作业各学生的进度 */
	public static final int studentProgressListCmd = 21114;

	/**
	 * 作业列表
	 * 
	 * @param pageSize
	 *            分页大小
	 * @param pageIndex
	 *            当前页数
	 * @param isGetAccessory
	 *            是否同时取附件（列表显示录音、图片图标）
	 * @param cond
	 *            查询条件，可为null
	 */
	public PageData getList(int pageSize, int pageIndex, boolean isGetAccessory, WorkData cond) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", listCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("IsGetAccessory", isGetAccessory);
			// ChildrenId is sent with every list request, and it is 0 when no user info is loaded.
			params.put("ChildrenId", getChildrenId());
			putCondition(params, cond);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// readWorkList throws when the reply lacks List, which ends here as a null result.
			result = readWorkList(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 作业列表（含附件），首页用
	 */
	public PageData getList(int pageSize, int pageIndex, WorkData cond) {
		// Always requests attachments, so each entry can show audio or image icons from its
		// accessories.
		return getList(pageSize, pageIndex, true, cond);
	}

	/**
	 * 发布作业
	 */
	public boolean addHomework(WorkData work) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", addCmd);
			params.put("SubjectId", work.getSubjectId());
			// 发布时 className 中是所选班级的Id
			params.put("ClassIds", work.getClassName());
			params.put("Content", work.getContent());
			params.put("IsSetProgress", work.isSetProgress);
			// Images and Records are added only when their sets have files, so an empty set sends
			// no key.
			if (!work.imageSet.isEmpty()) {
				params.put("Images", work.imageSet);
			}
			if (!work.recordSet.isEmpty()) {
				params.put("Records", work.recordSet);
			}
			// 录音文件名及其时长（所有文件都以"Data"上传，按文件名对应）
			JSONArray recordTimes = new JSONArray();
			if (work.workAccessoryList != null) {
				for (WorkAccessory item : work.workAccessoryList) {
					// Only accessories with content type 1 and a file path get a timing entry,
					// matched by bare file name because uploads are matched by name.
					if (item.contentType == 1 && !TextUtils.isEmpty(item.fileAddress)) {
						recordTimes.put(new JSONObject().put("FileName", new File(item.fileAddress).getName())
								.put("RecordTime", item.recordTime));
					}
				}
			}
			// RecordTimes is always sent, as an empty array when there are no recordings.
			params.put("RecordTimes", recordTimes);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Publishing adds a work to the list and to both progress lists, so those three
				// commands are cleared.
				CacheDataHttp.removeCacheData(listCmd, teacherProgressListCmd, parentProgressListCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 作业详情
	 * 
	 * @param workId
	 *            作业Id
	 * @param studentId
	 *            学生Id（家长/学生查看时），老师为""
	 * @param isGetAccessory
	 *            是否取附件
	 * @param isGetLeaveWord
	 *            是否取留言数
	 */
	public WorkData getWorkData(String workId, String studentId, boolean isGetAccessory, boolean isGetLeaveWord) {
		WorkData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", detailCmd);
			params.put("WorkId", workId);
			// A null studentId is sent as an empty string, the value teachers use.
			params.put("StudentId", studentId == null ? "" : studentId);
			params.put("IsGetAccessory", isGetAccessory);
			params.put("IsGetLeaveWord", isGetLeaveWord);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			result = readWorkData(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 家长已查看作业
	 */
	public boolean submitParentCheck(long transatctId) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", parentCheckCmd);
			// The key and accessor keep the TransatctId spelling used throughout the server
			// replies.
			params.put("TransatctId", transatctId);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Only the detail is cleared, since the parent-check flag is part of each
				// WorkToUser in the detail reply.
				CacheDataHttp.removeCacheData(detailCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			result = false;
		}
		return result;
	}

	/**
	 * 作业的附件（type -1 为全部）
	 */
	public ArrayList<WorkAccessory> getMultimediaList(long workId, int type, long transatctId) {
		ArrayList<WorkAccessory> result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", multimediaCmd);
			params.put("WorkId", workId);
			params.put("Type", type);
			params.put("TransatctId", transatctId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// A reply without List throws and the result is null; individual bad entries are
			// skipped inside readAccessoryList.
			result = readAccessoryList(rw.getJSONArray("List"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 提交作业答案（文字和一张图片）
	 */
	public boolean submitAnswers(WorkData work) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", answerCmd);
			params.put("TransatctId", work.getTransatctId());
			params.put("Answer", work.getAnswer());
			params.put("ImageName", work.getImageName());
			// Data is attached only when a file is present, so a text-only answer posts no Data
			// key.
			if (work.mFile != null) {
				params.put("Data", work.mFile);
			}
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// An answer adds an attachment and changes the detail, so both commands are
				// cleared.
				CacheDataHttp.removeCacheData(multimediaCmd, detailCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 老师检查作业：修改学生的作业状态和评分
	 */
	public boolean updateGrade(WorkToUser item) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", updateGradeCmd);
			params.put("TransatctId", item.getTransatctId());
			params.put("State", item.getState());
			params.put("Grade", item.getGrade());
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// A new state or grade changes the detail and the list entry for the work.
				CacheDataHttp.removeCacheData(detailCmd, listCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 作业留言
	 */
	public boolean addLeave(WorkLeaveWord item) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", addLeaveCmd);
			params.put("WorkId", item.getWorkId());
			params.put("Content", item.getContent());
			params.put("UserId", item.getUserId());
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				CacheDataHttp.removeCacheData(leaveListCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 作业留言列表
	 */
	public PageData getLeaveList(int pageSize, int pageIndex, long workId) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", leaveListCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("WorkId", workId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					WorkLeaveWord item = new WorkLeaveWord();
					item.setId(jo.optLong("Id"));
					// When the reply entry omits WorkId, the requested workId is used, so every
					// comment stays tied to the work asked for.
					item.setWorkId(jo.optLong("WorkId", workId));
					item.setUserId(jo.optLong("UserId"));
					item.setUserName(jo.optString("UserName"));
					item.setContent(jo.optString("Content"));
					item.setAddTime(jo.optString("AddTime"));
					result.getList().add(item);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// The total comes from Count, 0 if absent, not from the number of parsed comments.
			result.setRecordCount(rw.optInt("Count"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 老师：作业进度列表（各作业已完成、进行中、未开始的人数）
	 */
	public PageData getWorkProgressListForTeacher(int pageSize, int pageIndex, WorkData cond) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", teacherProgressListCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			putCondition(params, cond);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// Progress entries reuse readWorkList, so their Finish, Doing and NoBegin counts are
			// read by readWorkData.
			result = readWorkList(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 家长：孩子需要设置进度的作业列表
	 */
	public PageData getWorkProgressListForParent(int pageSize, int pageIndex) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", parentProgressListCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("ChildrenId", getChildrenId());
			// The parent list is narrowed by both the selected child and the current class from
			// UserInfoService.
			params.put("ClassId", UserInfoService.CurrentClassId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			result = readWorkList(rw);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 家长：孩子某作业的进度。键 workName、className、completeRate
	 */
	public HashMap<String, Object> getChildrenHomeworkProgress(long workId) {
		HashMap<String, Object> result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", childProgressCmd);
			params.put("WorkId", workId);
			params.put("ChildrenId", getChildrenId());
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// The map is created only after the post succeeds; missing fields become empty strings
			// and a completeRate of 0.
			result = new HashMap<String, Object>();
			result.put("workName", rw.optString("WorkName"));
			result.put("className", rw.optString("ClassName"));
			result.put("completeRate", rw.optInt("CompleteRate", 0));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 家长：设置孩子的作业进度（0-100）
	 */
	public boolean setWorkProgress(int progress, long workId) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", setProgressCmd);
			params.put("WorkId", workId);
			params.put("ChildrenId", getChildrenId());
			// The value is passed through unchecked; the 0–100 range is left to the caller and the
			// server.
			params.put("Progress", progress);
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// A progress change shows in the child's progress, the parent and teacher lists,
				// the detail and the per-student list, so all five are cleared.
				CacheDataHttp.removeCacheData(childProgressCmd, parentProgressListCmd, detailCmd,
						teacherProgressListCmd, studentProgressListCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 老师：某作业各学生的进度（一次取全部）
	 */
	public PageData getStudentWorkProgressList(long workId) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", studentProgressListCmd);
			params.put("WorkId", workId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					HomeworkProgress item = new HomeworkProgress();
					item.id = jo.optLong("Id");
					item.workId = jo.optLong("WorkId", workId);
					// StudentId is read with getString, so an entry without it throws and is
					// skipped.
					item.studentId = jo.getString("StudentId");
					item.studentName = jo.optString("StudentName");
					item.value = jo.optInt("Value");
					result.getList().add(item);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// The count is the parsed list size because every student arrives in a single reply.
			result.setRecordCount(result.getList().size());
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	// ------------------------------------------------------------------ 解析

	/**
	 * 家长为所选孩子，学生为自己，老师为0
	 */
	private static long getChildrenId() {
		// A null UserInfo_2 gives 0 instead of asking UserInfoService for the current child.
		return UserInfoService.UserInfo_2 == null ? 0 : UserInfoService.getCurrentChildrenId();
	}

	/**
	 * 查询条件：只放入有值的条件
	 */
	private static void putCondition(HashMap<String, Object> params, WorkData cond) {
		// A null condition adds nothing, leaving an unfiltered query.
		if (cond == null) {
			return;
		}
		// A subject id of 0 or less means no subject filter. For example, subject 0 with work name
		// "math" sends only WorkName.
		if (cond.getSubjectId() > 0) {
			params.put("SubjectId", cond.getSubjectId());
		}
		if (!TextUtils.isEmpty(cond.getWorkName())) {
			params.put("WorkName", cond.getWorkName());
		}
		if (!TextUtils.isEmpty(cond.getStartTime())) {
			params.put("StartTime", cond.getStartTime());
		}
		if (!TextUtils.isEmpty(cond.getEndTime())) {
			params.put("EndTime", cond.getEndTime());
		}
		if (!TextUtils.isEmpty(cond.getWorkType())) {
			params.put("WorkType", cond.getWorkType());
		}
		if (!TextUtils.isEmpty(cond.getWorkState())) {
			params.put("WorkState", cond.getWorkState());
		}
	}

	/**
	 * Shared by the list and progress reads: each entry goes through readWorkData, failed entries
	 * are skipped, and the total comes from Count.
	 */
	private PageData readWorkList(JSONObject rw) throws JSONException {
		JSONArray array = rw.getJSONArray("List");
		PageData result = new PageData();
		for (int i = 0; i < array.length(); i++) {
			try {
				result.getList().add(readWorkData(array.getJSONObject(i)));
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
		result.setRecordCount(rw.optInt("Count"));
		return result;
	}

	/**
	 * Only WorkId is required; a missing WorkId throws JSONException to the caller. The reply's
	 * Doing field is stored in the field doging.
	 */
	private WorkData readWorkData(JSONObject jo) throws JSONException {
		WorkData item = new WorkData();
		item.setWorkId(jo.getLong("WorkId"));
		item.setWorkName(jo.optString("WorkName"));
		item.setContent(jo.optString("Content"));
		item.setSubjectId(jo.optLong("SubjectId"));
		item.setSubjectName(jo.optString("SubjectName"));
		item.setClassName(jo.optString("ClassName"));
		item.setStartTime(jo.optString("StartTime"));
		item.setEndTime(jo.optString("EndTime"));
		item.setTransatctId(jo.optLong("TransatctId"));
		item.teacherName = jo.optString("TeacherName");
		item.teacherLogo = jo.optString("TeacherLogo");
		item.finished = jo.optInt("Finished");
		item.unfinished = jo.optInt("Unfinished");
		item.studentId = jo.optString("StudentId");
		item.isSetProgress = jo.optBoolean("IsSetProgress", false);
		item.completeRate = jo.optInt("CompleteRate");
		item.finish = jo.optInt("Finish");
		item.doging = jo.optInt("Doing");
		item.nobegin = jo.optInt("NoBegin");
		// timeFormat is the group heading from formatDay, not a full timestamp.
		item.timeFormat = formatDay(item.getStartTime());
		JSONArray accessories = jo.optJSONArray("Accessories");
		if (accessories != null) {
			// workAccessoryList is replaced only when the reply carries Accessories.
			item.workAccessoryList = readAccessoryList(accessories);
		}
		item.firstAudioAttach = jo.optString("FirstAudioAttach");
		// Without a FirstAudioAttach from the server, the first accessory with content type 1
		// supplies the audio path.
		if (TextUtils.isEmpty(item.firstAudioAttach)) {
			for (WorkAccessory accessory : item.workAccessoryList) {
				if (accessory.contentType == 1) {
					item.firstAudioAttach = accessory.fileAddress;
					break;
				}
			}
		}
		JSONArray users = jo.optJSONArray("WorkToUser");
		// workToUserList is created only when the reply has WorkToUser; an entry without
		// TransatctId is skipped.
		if (users != null) {
			item.workToUserList = new ArrayList<WorkToUser>();
			for (int i = 0; i < users.length(); i++) {
				try {
					JSONObject u = users.getJSONObject(i);
					WorkToUser wu = new WorkToUser();
					wu.setTransatctId(u.getLong("TransatctId"));
					wu.setUserId(u.optLong("UserId"));
					wu.setUserName(u.optString("UserName"));
					wu.setState(u.optInt("State"));
					wu.setGrade(u.optInt("Grade"));
					wu.setParentCheck(u.optBoolean("ParentCheck", false));
					wu.progress = u.optInt("Progress");
					item.workToUserList.add(wu);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		}
		return item;
	}

	/**
	 * Never returns null: an entry that cannot be read as an object is skipped, and an empty array
	 * gives an empty list.
	 */
	private ArrayList<WorkAccessory> readAccessoryList(JSONArray array) {
		ArrayList<WorkAccessory> list = new ArrayList<WorkAccessory>();
		for (int i = 0; i < array.length(); i++) {
			try {
				JSONObject jo = array.getJSONObject(i);
				WorkAccessory item = new WorkAccessory();
				item.contentType = jo.optInt("ContentType");
				item.fileAddress = jo.optString("FileAddress");
				item.smallImageUrl = jo.optString("SmallImageUrl");
				item.recordTime = jo.optInt("RecordTime");
				// AmrDuration falls back to RecordTime, so a reply with only RecordTime 12 gives
				// both fields 12.
				item.amrDuration = jo.optInt("AmrDuration", item.recordTime);
				item.smsContent = jo.optString("SmsContent");
				list.add(item);
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
		return list;
	}

	/**
	 * 分组标题：今天、昨天，或 M月d日 星期X
	 */
	static String formatDay(String dateTime) {
		Date date = null;
		try {
			// Only the first ten characters are parsed as yyyy-MM-dd, so any time part after the
			// date is ignored.
			if (!TextUtils.isEmpty(dateTime) && dateTime.length() >= 10) {
				date = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA).parse(dateTime.substring(0, 10));
			}
		} catch (Exception e) {
			date = null;
		}
		if (date == null) {
			// Null, short or unparseable input comes back unchanged, with null turned into an
			// empty string.
			return dateTime == null ? "" : dateTime;
		}
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		Calendar today = Calendar.getInstance();
		if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			return "今天";
		}
		// Today is moved back one day before the second check, so a date that is the last day of
		// the previous year still counts as yesterday on the first day of a new year.
		today.add(Calendar.DAY_OF_MONTH, -1);
		if (c.get(Calendar.YEAR) == today.get(Calendar.YEAR)
				&& c.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)) {
			return "昨天";
		}
		String[] weeks = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
		// The year is shown only for dates outside the current year.
		String pattern = c.get(Calendar.YEAR) == Calendar.getInstance().get(Calendar.YEAR) ? "M月d日"
				: "yyyy年M月d日";
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date) + " "
				+ weeks[c.get(Calendar.DAY_OF_WEEK) - 1];
	}
}
