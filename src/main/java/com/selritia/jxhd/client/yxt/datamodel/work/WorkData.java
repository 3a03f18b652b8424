/*
 * Serializable homework record shared by list rows, detail views, publishing and query filters, so
 * some fields change meaning with use. For example, className holds a display name or
 * comma-separated class ids, and the start and end times hold times or query dates. String setters
 * turn null into an empty string, so those getters never return null. Per-student results go in
 * workToUserList and attachments in workAccessoryList. Files to upload go in imageSet and
 * recordSet, with recording durations in timeList.
 */
package com.selritia.jxhd.client.yxt.datamodel.work;

import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashSet;

/**
 * 作业。列表项、详情、发布作业的内容和查询条件都用此类。
 */
public class WorkData implements Serializable {

	private static final long serialVersionUID = 1L;

	private long workId;

	/**
	 * 作业名称（服务器生成，不会为null）
	 */
	private String workName = "";

	private String content = "";

	private long subjectId;

	private String subjectName = "";

	/**
	 * 显示时为班级名称；发布作业时为所选班级的Id（逗号分隔）
	 */
	private String className = "";

	/**
	 * 开始时间 yyyy-MM-dd HH:mm:ss；查询时为开始日期
	 */
	private String startTime = "";

	/**
	 * 结束时间；查询时为结束日期
	 */
	private String endTime = "";

	/**
	 * 查询条件：作业类型（"0" 不限）
	 */
	private String workType = "";

	/**
	 * 查询条件：作业状态（"-1" 不限）
	 */
	private String workState = "";

	/**
	 * 作业下发记录Id（家长/学生的那一条）
	 */
	private long transatctId;

	/**
	 * 提交作业答案
	 */
	private String answer = "";

	private String imageName = "";

	/**
	 * 提交作业答案的图片文件
	 */
	public File mFile;

	public String teacherName = "";

	public String teacherLogo = "";

	public int finished;

	public int unfinished;

	/**
	 * 学生Id（家长查看某个孩子的作业时）
	 */
	public String studentId = "";

	/**
	 * 是否需要家长设置完成进度
	 */
	public boolean isSetProgress;

	/**
	 * 家长设置的完成进度 0-100
	 */
	public int completeRate;

	/**
	 * 进度统计：已完成、进行中、未开始的学生数
	 */
	public int finish, doging, nobegin;

	/**
	 * 第一段录音的地址
	 */
	public String firstAudioAttach = "";

	/**
	 * 分组标题（按开始日期）
	 */
	public String timeFormat = "";

	/**
	 * Starts null, unlike the other collections; haveWorkToUserList() checks both null and empty
	 * before callers read it.
	 */
	public ArrayList<WorkToUser> workToUserList;

	public ArrayList<WorkAccessory> workAccessoryList = new ArrayList<WorkAccessory>();

	/**
	 * 发布作业时上传的图片、录音及录音时长
	 */
	public HashSet<File> imageSet = new HashSet<File>();

	/**
	 * recordSet is a HashSet with no fixed iteration order, while timeList is ordered; nothing in
	 * this class pairs a recording with its duration.
	 */
	public HashSet<File> recordSet = new HashSet<File>();

	public ArrayList<Integer> timeList = new ArrayList<Integer>();

	public long getWorkId() {
		return workId;
	}

	public void setWorkId(long workId) {
		this.workId = workId;
	}

	public String getWorkName() {
		return workName;
	}

	public void setWorkName(String workName) {
		this.workName = workName == null ? "" : workName;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content == null ? "" : content;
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
		this.subjectName = subjectName == null ? "" : subjectName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className == null ? "" : className;
	}

	public String getStartTime() {
		return startTime;
	}

	public void setStartTime(String startTime) {
		this.startTime = startTime == null ? "" : startTime;
	}

	public String getEndTime() {
		return endTime;
	}

	public void setEndTime(String endTime) {
		this.endTime = endTime == null ? "" : endTime;
	}

	public String getWorkType() {
		return workType;
	}

	public void setWorkType(String workType) {
		this.workType = workType == null ? "" : workType;
	}

	public String getWorkState() {
		return workState;
	}

	public void setWorkState(String workState) {
		this.workState = workState == null ? "" : workState;
	}

	public long getTransatctId() {
		return transatctId;
	}

	public void setTransatctId(long transatctId) {
		this.transatctId = transatctId;
	}

	public String getAnswer() {
		return answer;
	}

	public void setAnswer(String answer) {
		this.answer = answer == null ? "" : answer;
	}

	public String getImageName() {
		return imageName;
	}

	public void setImageName(String imageName) {
		this.imageName = imageName == null ? "" : imageName;
	}

	/**
	 * 科目图标
	 */
	public int getSubIcon() {
		// Returns the same drawable for every subject, whatever subjectId holds.
		return R.drawable.btn_work;
	}

	public boolean haveWorkToUserList() {
		// False for a null list and for an empty one alike.
		return workToUserList != null && !workToUserList.isEmpty();
	}

	/**
	 * 是否有某种类型的附件（1 录音，2 图片）
	 */
	public boolean haveWorkAccessoryByType(int contentType) {
		// The null check is needed because the public list field can be replaced by callers. The
		// loop returns at the first match: for a list of text then image, type 2 gives true after
		// two checks and type 1 gives false.
		if (workAccessoryList != null) {
			for (WorkAccessory item : workAccessoryList) {
				if (item.contentType == contentType) {
					return true;
				}
			}
		}
		return false;
	}
}
