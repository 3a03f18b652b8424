/*
 * Routes a tapped system message to the screen that shows it, choosing by its msgKey. openActivity
 * opens the list screen for the message's module and then calls CacheDataHttp.removeCacheData with
 * the key. openContent opens the single record instead, building an object or bundle around the
 * message's relationId. The photo path fetches the photo on a background thread and then marks the
 * message read through setSysMsgReaded, which records message ids in the shared static msgSet so
 * each id is marked read only once per process. Helpers also build comma-joined key lists and set
 * the icon and label shown for a key.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.app.Activity;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AlbumImageDetailActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.calendar.CurriculumMainActivity;
import com.selritia.jxhd.client.yxt.activity.card.CardDailyActivity;
import com.selritia.jxhd.client.yxt.activity.card.CardDailyStudentActivity;
import com.selritia.jxhd.client.yxt.activity.grade.GradeDetailParentActivity;
import com.selritia.jxhd.client.yxt.activity.grade.GradeListActivity;
import com.selritia.jxhd.client.yxt.activity.information.InformationActivity;
import com.selritia.jxhd.client.yxt.activity.information.InformationDetailActivity;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordActivity;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordInfoActivity;
import com.selritia.jxhd.client.yxt.activity.lesson.LessonRecordParentActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsDailyActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsDetailActivity;
import com.selritia.jxhd.client.yxt.activity.message.SmsDialogActity;
import com.selritia.jxhd.client.yxt.activity.news.NoticeActivity;
import com.selritia.jxhd.client.yxt.activity.news.NoticeDetailActivity;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.activity.work.HomeWorkGradeActivity;
import com.selritia.jxhd.client.yxt.activity.work.WorkViewParentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.datamodel.grade.GradeExam;
import com.selritia.jxhd.client.yxt.datamodel.information.Infor;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.datamodel.lesson.LessonRecord;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.client.yxt.datamodel.news.Notice;
import com.selritia.jxhd.client.yxt.datamodel.system.Menun;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.client.yxt.datamodel.work.WorkData;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.system.MenuService;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.ykt.R;

import java.util.HashSet;

public class SysMsgOpenUtils {

	/**
	 * Message ids already marked read by setSysMsgReaded; static, so every caller in the process
	 * shares it, and nothing here removes entries.
	 */
	public static final HashSet<String> msgSet = new HashSet<String>();

	/**
	 * Opens the web screen for a message; openContent uses this only for "systemNotice".
	 * appKeyName carries the key as a query-style pair, e.g. msgKey "systemNotice" gives
	 * "appKey=systemNotice".
	 */
	public static void openWeb(Activity activity, SysMsg item) {
		Bundle mBundle = new Bundle();
		mBundle.putString("moduleName", item.title);
		mBundle.putString("url", item.webUrl);
		mBundle.putString("appKey", item.msgKey);
		mBundle.putString("appKeyName", "appKey=" + item.msgKey);
		Utils.startActivity(activity, WebviewActivity.class, mBundle);
	}

	/**
	 * relationId must be a decimal string: Long.valueOf throws NumberFormatException on null or
	 * non-numeric text, and openContent passes that up to its caller.
	 */
	public static void openWork(Activity activity, SysMsg item) {
		WorkData mWorkData = new WorkData();
		mWorkData.setWorkName(item.title);
		mWorkData.setContent(item.smsContent);
		mWorkData.setWorkId(Long.valueOf(item.relationId));
		mWorkData.studentId = String.valueOf(item.getStudentId());

		Bundle bundle = new Bundle();
		bundle.putSerializable("homework", mWorkData);
		Utils.startActivity(activity, HomeWorkGradeActivity.class, bundle);
	}

	/**
	 * The detail screen receives a one-element list holding a Notice with only its id set, at
	 * position 0.
	 */
	public static void openNotice(Activity activity, SysMsg item) {
		Notice notice = new Notice();
		notice.setId(Long.valueOf(item.relationId));
		Utils.startActivity(activity, NoticeDetailActivity.class,
				getPageDataSerializable(notice));
	}

	public static void openSms(Activity activity, SysMsg item) {
		final Bundle bundle = new Bundle();
		bundle.putString("messageType", item.msgKey);
		bundle.putString("userName", item.sendUserName);
		bundle.putBoolean("isFromMessage", true);
		bundle.putString("GroupKey", item.groupKey);
		bundle.putString("messageId", item.messageId);
		// The user id depends on the calling screen: from SmsActivity the message's userId is
		// used, from anywhere else its sendUserId.
		if (activity instanceof SmsActivity) {
			bundle.putLong("userId", Long.valueOf(item.userId));
		} else {
			bundle.putLong("userId", Long.valueOf(item.sendUserId));
		}
		Utils.startActivity(activity, SmsDialogActity.class, bundle);
	}

	/**
	 * Builds the same one-item list bundle as the other detail openers, with both time bounds null
	 * and type 0; putInt("position", 0) writes the value getPageDataSerializable already stored.
	 */
	public static void openSendSmsDetail(Activity activity, SysMsg item) {
		Message mMessage = new Message();
		mMessage.setId(Long.valueOf(item.relationId));
		final Bundle bundle = getPageDataSerializable(mMessage);
		bundle.putString("timeFrom", null);
		bundle.putString("timeTo", null);
		bundle.putInt("position", 0);
		bundle.putInt("type", 0);
		Utils.startActivity(activity, SmsDetailActivity.class, bundle);
	}

	/**
	 * The exam name travels as its own bundle entry beside the one-item list, since the GradeExam
	 * carries only its id and student id.
	 */
	public static void openGrade(Activity activity, SysMsg item) {
		GradeExam gradeExam = new GradeExam();
		gradeExam.setExamId(Long.valueOf(item.relationId));
		gradeExam.studentId = String.valueOf(item.getStudentId());

		Bundle bundle = getPageDataSerializable(gradeExam);
		bundle.putString("examName", item.title);
		Utils.startActivity(activity, GradeDetailParentActivity.class, bundle);
	}

	/**
	 * The photo is fetched over the network, so the lookup runs on a new thread. The message is
	 * marked read only after the lookup returns a photo. Exceptions are logged here and not
	 * thrown, so openActivity and openContent never see failures from this path.
	 */
	public static void openPhoto(final Activity activity, final SysMsg item,
			final ListViewHelper lvh) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Photo photo = new AlbumService().getPhotoById(Long
							.valueOf(item.relationId));
					// A null photo shows the network-error toast and leaves the message unread.
					if (photo == null) {
						ApplicationUtils.toastMakeTextLong(R.string.NETWORK_ERROR);
						return;
					}
					final Bundle bundle = getPageDataSerializable(photo);
					bundle.putInt("type", -1);
					Utils.startActivity(activity, AlbumImageDetailActivity.class, bundle);
					// setSysMsgReaded refreshes panel and list views, so it is posted back to the
					// UI thread rather than run on this worker thread.
					Utils.runOnUiThread(new Runnable() {
						public void run() {
							setSysMsgReaded(activity, item, lvh);
						}
					});
				} catch (Exception e) {
					Tools.printStackTrace(activity, e);
				}
				
			}
		}).start();
	}

	/**
	 * The InforType is sent empty; only the Infor id is filled. openContent passes isFromMessage
	 * false.
	 */
	public static void openInformationItem(Activity activity,
			String id, boolean isFromMessage) {
		InforType inforType = new InforType();
		Infor infor = new Infor();
		infor.id = Long.valueOf(id);
		Bundle bundle = getPageDataSerializable(infor);
		bundle.putSerializable("inforType", inforType);
		bundle.putBoolean("isFromMessage", isFromMessage);
		Utils.startActivity(activity, InformationDetailActivity.class, bundle);
	}

	/**
	 * This picks the screen by role, and openActivity's "card" branch uses it as well. item is
	 * not read.
	 */
	public static void openCard(Activity activity, SysMsg item) {
		// Teachers get the daily card screen, everyone else the student version; no extras are
		// sent.
		if (UserInfoService.isTeacher()) {
			Utils.startActivity(activity, CardDailyActivity.class);
		} else {
			Utils.startActivity(activity, CardDailyStudentActivity.class);
		}
	}

	private static void openCurriculum(Activity activity) {
		Utils.startActivity(activity, CurriculumMainActivity.class);
	}

	/** 晨检/课堂表现 */
	public static void openClassAttendance_Performance(Activity activity,
			SysMsg item) {
		// Teachers open the record list with no extras. Parents get the child's student id and the
		// message's departmentId, parsed as the class id.
		if (UserInfoService.isTeacher()) {
			Utils.startActivity(activity, LessonRecordActivity.class);
		} else {
			Bundle mBundle = new Bundle();
			mBundle.putLong("childrenId", item.getStudentId());
			mBundle.putLong("classId", Long.valueOf(item.departmentId)); // 部门ID
			Utils.startActivity(activity, LessonRecordParentActivity.class, mBundle);
		}
	}

	/** 晨检/课堂表现 */
	public static void openClassAttendance_Performance(Activity activity,
			long relationId, String msgKey) {
		// Opens one record by id. A key of "classPerformance" sets type 102; any other key,
		// including "classAttendance", sets 101.
		LessonRecord mLessonRecord = new LessonRecord();
		mLessonRecord.id = relationId;

		if ("classPerformance".equals(msgKey)) {
			mLessonRecord.type = 102;
		} else {
			mLessonRecord.type = 101;
		}

		Bundle bundle = new Bundle();
		bundle.putSerializable("lessonRecord", mLessonRecord);
		bundle.putBoolean("isFromMessage", true);
		Utils.startActivity(activity, LessonRecordInfoActivity.class, bundle);
	}

	/**
	 * 打开活动
	 * 
	 * @throws Exception
	 */
	public static void openActivity(Activity activity, SysMsg item,
			ListViewHelper lvh) throws Exception {
		// The key is kept so the cache call after the branches uses the same value.
		String key = item.msgKey;
		if ("work".equals(key)) {
			Utils.startActivity(activity, WorkViewParentActivity.class);
		} else if ("notice".equals(item.msgKey)) {
			Utils.startActivity(activity, NoticeActivity.class);
		} else if ("sms".equals(item.msgKey)) {
			Utils.startActivity(activity, SmsActivity.class);
		} else if ("smsPerformance".equals(item.msgKey)) {
			Utils.startActivity(activity, SmsDailyActivity.class);
		} else if ("grade".equals(item.msgKey)) {
			Utils.startActivity(activity, GradeListActivity.class);
		} else if ("photo".equals(item.msgKey)) {
			// Returns early so the cache call below is skipped for photos; openPhoto finishes on
			// its own thread.
			openPhoto(activity, item, lvh);
			return;
		} else if ("card".equals(item.msgKey)) {
			openCard(activity, item);
		} else if ("information".equals(item.msgKey)) {
			Utils.startActivity(activity, InformationActivity.class);
		} else if ("curriculum".equals(item.msgKey)) {
			openCurriculum(activity);
		} else if ("classAttendance".equals(item.msgKey)
				|| "classPerformance".equals(item.msgKey)) {
			openClassAttendance_Performance(activity, item);
		} else {
			// An unknown key shows a toast with the key, then throws UnCatchException, so the
			// cache call is not reached.
			ApplicationUtils.toastMakeTextLong("未知的消息类型,打开消息失败[" + item.msgKey + "]");
			throw new UnCatchException();
		}
		// Reached only after a non-photo branch has opened its screen.
		CacheDataHttp.removeCacheData(key);
	}

	public static void openContent(Activity activity, SysMsg item,
			ListViewHelper lvh) throws Exception {
		// Unlike openActivity, this opens one record and never calls the cache removal. It handles
		// "systemNotice", which openActivity does not, and routes both "sms" and "smsPerformance"
		// to the same dialog.
		if ("systemNotice".equals(item.msgKey)) {
			openWeb(activity, item);
		} else if ("work".equals(item.msgKey)) {
			openWork(activity, item);
		} else if ("notice".equals(item.msgKey)) {
			openNotice(activity, item);
		} else if ("sms".equals(item.msgKey)
				|| "smsPerformance".equals(item.msgKey)) {
			openSms(activity, item);
		} else if ("grade".equals(item.msgKey)) {
			openGrade(activity, item);
		} else if ("photo".equals(item.msgKey)) {
			openPhoto(activity, item, lvh);
		} else if ("card".equals(item.msgKey)) {
			openCard(activity, item);
		} else if ("information".equals(item.msgKey)) {
			openInformationItem(activity, item.relationId, false);
		} else if ("curriculum".equals(item.msgKey)) {
			openCurriculum(activity);
		} else if ("classAttendance".equals(item.msgKey)
				|| "classPerformance".equals(item.msgKey)) {
			openClassAttendance_Performance(activity, Long.valueOf(item.relationId),
					item.msgKey);
		} else {
			// Same failure path as openActivity: toast with the key, then UnCatchException.
			ApplicationUtils.toastMakeTextLong("未知的消息类型,打开消息失败[" + item.msgKey + "]");
			throw new UnCatchException();
		}
	}

	/**
	 * Wraps one object as a page of one (recordCount 1) under "list", with "position" 0, for
	 * detail screens that take a page and an index.
	 */
	public static Bundle getPageDataSerializable(Object obj) {
		PageDataSerializable pageData = new PageDataSerializable();
		pageData.list.add(obj);
		pageData.recordCount = 1;
		Bundle bundle = new Bundle();
		bundle.putInt("position", 0);
		bundle.putSerializable("list", pageData);
		return bundle;
	}

	/** 设置系统消息已读状态 */
	public static void setSysMsgReaded(final Activity activity, final SysMsg item,
			final ListViewHelper lvh) {
		try {
			// Guards against repeated read requests for the same id. HashSet accepts null, so
			// after one message with a null id is marked, later null-id messages are skipped too.
			if (msgSet.contains(item.messageId)) {
				return;
			}
			// The panel is refreshed before the read request is sent, without waiting for the
			// server.
			MainPanelActivity.refreshPanel(activity, 4, item.msgKey);
			// The read request runs on its own thread and is not awaited, so the id below is
			// recorded whether or not the request succeeds.
			new Thread(new Runnable() {
				@Override
				public void run() {
					// 发送标识消息已读请求
					new PanelService().setSysMsgReaded(item.msgKey);
				}
			}).start();
			msgSet.add(item.messageId);
			// The item is cleared before the list is redrawn; lvh may be null, and then no list
			// refresh happens.
			item.clear();
			if (lvh != null) {
				lvh.refreshList(false);
			}
		} catch (Exception e) {
			// Any failure in these steps is logged, not rethrown.
			Tools.printStackTrace(activity, e);
		}
	}

	/**
	 * Joins 13 keys with commas and no trailing comma, from "work" to "systemNotice". It includes
	 * "msgPolymerization", which neither openActivity nor openContent handles.
	 */
	public static String getTimeLineMsgKeyString() {
		StringBuffer mStringBuffer = new StringBuffer();
		mStringBuffer
				.append("work").append(",") 			// 家庭作业
				.append("notice").append(",")		// 通知公告
				.append("sms").append(",")
				.append("smsPerformance").append(",")
				.append("grade").append(",")
				.append("photo").append(",")
				.append("card").append(",")
				.append("information").append(",")
				.append("curriculum").append(",")
				.append("classAttendance").append(",")
				.append("classPerformance")
				.append(",").append("msgPolymerization")
				.append(",").append("systemNotice");
		return mStringBuffer.toString();
	}

	/**
	 * Returns "notice,sms,smsPerformance,classPerformance".
	 */
	public static String getMsgKeyString() {
		StringBuffer mStringBuffer = new StringBuffer();
		mStringBuffer
				.append("notice").append(",")
				.append("sms").append(",")
				.append("smsPerformance")
				.append(",").append("classPerformance");
		return mStringBuffer.toString();
	}

	/**
	 * Picks the icon and label in three tiers. If Global.isNeimenggu() is true, a fixed mapping is
	 * used and any menu entry is ignored. Otherwise a menu entry for the key supplies an
	 * asynchronously loaded icon and its app name. Failing that, teachers always get the generic
	 * "系统消息" label, and others get a fixed mapping like the first tier but without the work and
	 * grade cases.
	 */
	public static void setAppIcon_Name(String msgKey, ImageView icon, TextView typeName) {
		// Looked up before the tier choice, so MenuService is queried even when the first tier
		// ignores the result.
		Menun menu = MenuService.getMenuByKey(msgKey);
		if (Global.isNeimenggu()) {																		// 当前为内蒙项目
			// The fixed tiers call msgKey.equals, so a null msgKey throws NullPointerException
			// here and in the non-teacher tier.
			if (msgKey.equals("sms")
					|| msgKey.equals("smsPerformance")) {		// 短信，今日表现
				icon.setImageResource(R.drawable.btn_sms);												// 家校信息
				typeName.setText("家校信息");
			} else if (msgKey.equals("notice")) {				// 通知公告
				icon.setImageResource(R.drawable.btn_notice);
				typeName.setText("通知公告");
			} else if (msgKey.equals("work")) {					// 家庭作业
				icon.setImageResource(R.drawable.btn_work);
				typeName.setText("家庭作业");
			} else if (msgKey.equals("grade")) {				//成绩
				icon.setImageResource(org.bunny.myqq.R.drawable.empty_photo);
				typeName.setText("考试成绩");
			} else if (msgKey.equals("classPerformance")
					|| msgKey.equals("classAttendance")) {	// 课堂表现，晨检
				icon.setImageResource(org.bunny.myqq.R.drawable.abc_textfield_searchview_holo_light);						// 系统消息
				typeName.setText("系统消息");
			} else {
				icon.setImageResource(org.bunny.myqq.R.drawable.background_user_type);						// 系统消息
				typeName.setText("系统消息");
			}
		} else if (menu != null) {
			// The icon loads asynchronously, while the label is set at once from the menu's
			// appName.
			AsyncImageLoader.loadDrawableSuitableImage(icon, menu.appIcon);
			typeName.setText(menu.appName);
		} else {
			// Checked only when no menu entry exists for the key.
			boolean isTeacher = UserInfoService.isTeacher();
			if (isTeacher) {
				icon.setImageResource(org.bunny.myqq.R.drawable.background_user_type);						// 系统消息
				typeName.setText("系统消息");
			} else {
				if (msgKey.equals("sms")				// 短信，今日表现
						|| msgKey.equals("smsPerformance")) {
					icon.setImageResource(R.drawable.btn_sms);												// 家校信息
					typeName.setText("家校信息");
				} else if (msgKey.equals("notice")) {	// 通知公告
					icon.setImageResource(R.drawable.btn_notice);
					typeName.setText("通知公告");
				} else if (msgKey.equals("classPerformance")
						|| msgKey.equals("classAttendance")) {	// 课堂表现，晨检
					icon.setImageResource(org.bunny.myqq.R.drawable.abc_textfield_searchview_holo_light);						// 系统消息
					typeName.setText("系统消息");
				} else {
					icon.setImageResource(org.bunny.myqq.R.drawable.background_user_type);						// 系统消息
					typeName.setText("系统消息");
				}
			}
		}
	}

}
