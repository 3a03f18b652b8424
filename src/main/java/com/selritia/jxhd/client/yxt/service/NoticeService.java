/*
 * Wraps the notice commands 21201–21205: listing, publishing, reading comments, posting comments
 * and loading a single notice. Requests are built with the chained Cmd helper, whose getParamsMap
 * is posted. Reads go through TransportUpdateUtils.doPost; writes and load go through
 * Transport.doPost with checkValid. The writes pass their Cmd to isAddSuccess instead of calling
 * CacheDataHttp themselves. Every notice, whether from a list or from load, is filled by
 * readNotice, which also derives a summary and a formatted time.
 */
package com.selritia.jxhd.client.yxt.service;

import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.datamodel.CommentDialog;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.news.Notice;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.File;
import java.util.HashSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公告业务逻辑（命令 21201-21205）
 */
public class NoticeService extends BaseService {

	private static final String TAG = "NoticeService";

	/** 公告列表（收到"notice"消息时清除其缓存） */
	public static final int listCmd = 21201;
	/** 发布公告 */
	public static final int addCmd = 21202;
	/** 公告评论列表 */
	public static final int commentListCmd = 21203;
	/** 发表公告评论 */
	public static final int addCommentCmd = 21204;
	/** 一条公告 */
	public static final int getCmd = 21205;

	/**
	 * 公告列表命令（缓存），其 dependency 为公告列表的缓存命令
	 */
	public static Cmd getListCmd() {
		return new Cmd(listCmd, true, listCmd);
	}

	/**
	 * 公告列表
	 * 
	 * @param type
	 *            0 本人可见的全部公告，1 学校公告，2 班级公告，3 区域公告，11 疫情公告
	 */
	public PageData getList(int pageSize, int pageIndex, int type) {
		PageData result = null;
		try {
			// Class and school come from UserInfoService's current selection, not from parameters,
			// so the list follows whichever class or school is selected when it is called.
			Cmd cmd = getListCmd().put("PageSize", pageSize).put("PageIndex", pageIndex).put("Type", type)
					.put("ClassId", UserInfoService.CurrentClassId).put("SchoolId", UserInfoService.CurrentSchoolId);
			JSONObject rw = TransportUpdateUtils.doPost(cmd.getParamsMap());
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					// Each entry gets a fresh Notice; an entry without NoticeId throws and is
					// skipped.
					result.getList().add(readNotice(array.getJSONObject(i), new Notice()));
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
	 * 发布公告
	 * 
	 * @param id
	 *            公告Id，新公告为0
	 * @param type
	 *            1 学校公告，2 班级公告，11 疫情公告
	 * @param departmentId
	 *            班级公告为班级Id，其他为学校Id
	 * @param isSendMessage
	 *            是否同时发短信
	 * @param images
	 *            图片
	 */
	public boolean add(long id, int type, long departmentId, String title, String content, String publishOrg,
			boolean isSendMessage, HashSet<File> images) {
		boolean result = false;
		try {
			// The third argument names listCmd while the command itself is addCmd, tying the
			// publish to the list command.
			Cmd cmd = new Cmd(addCmd, false, listCmd).put("NoticeId", id).put("Type", type)
					.put("DepartmentId", departmentId).put("Title", title).put("Content", content)
					.put("PublishOrg", publishOrg).put("IsSendMessage", isSendMessage);
			// Data is added only for a non-empty set, so a notice without images posts no Data key
			// at all.
			if (images != null && !images.isEmpty()) {
				cmd.put("Data", images);
			}
			JSONObject rw = checkValid(Transport.doPost(cmd.getParamsMap()));
			result = isAddSuccess(rw, cmd);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 公告的评论（新的在前；显示时由列表倒序）
	 */
	public PageData getCommentList(long noticeId) {
		PageData result = null;
		try {
			// A page size of Integer.MAX_VALUE with page 1 asks for every comment in one reply, so
			// there is no paging here.
			Cmd cmd = new Cmd(commentListCmd, true, commentListCmd).put("NoticeId", noticeId)
					.put("PageSize", Integer.MAX_VALUE).put("PageIndex", 1);
			JSONObject rw = TransportUpdateUtils.doPost(cmd.getParamsMap());
			JSONArray array = rw.getJSONArray("List");
			// Without user info the id is 0, so no comment counts as the user's own unless its
			// AdderId is also 0.
			long userId = UserInfoService.UserInfo_2 == null ? 0 : UserInfoService.UserInfo_2.getUserId();
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					CommentDialog item = new CommentDialog();
					item.id = String.valueOf(jo.getLong("CommentId"));
					item.messageId = item.id;
					item.setContent(jo.optString("Content"));
					item.setSendTime(jo.optString("AddTime"));
					item.sendUserId = String.valueOf(jo.optLong("AdderId"));
					item.sendUserName = jo.optString("AdderName");
					item.sendUserFace = jo.optString("AdderFace");
					// 自己的评论显示在右侧
					item.position = jo.optLong("AdderId") == userId ? 2 : 1;
					result.getList().add(item);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// The count is the parsed list size, because all comments arrive in one page.
			result.setRecordCount(result.getList().size());
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = null;
		}
		return result;
	}

	/**
	 * 发表评论
	 */
	public boolean addComment(long noticeId, String content) {
		boolean result = false;
		try {
			Cmd cmd = new Cmd(addCommentCmd, false, commentListCmd).put("NoticeId", noticeId).put("Content",
					content);
			JSONObject rw = checkValid(Transport.doPost(cmd.getParamsMap()));
			result = isAddSuccess(rw, cmd);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 从服务器取一条公告的内容，填入 notice（从消息打开时只有公告Id）
	 * 
	 * @return 是否取到
	 */
	public boolean load(Notice notice) {
		try {
			// Only NoticeId is sent; the reply then overwrites the passed notice in place,
			// including its id.
			Cmd cmd = new Cmd(getCmd).put("NoticeId", notice.getId());
			// A reply without NoticeId or one rejected by checkValid throws, and the method
			// returns false with the notice possibly half filled.
			readNotice(checkValid(Transport.doPost(cmd.getParamsMap())), notice);
			return true;
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			return false;
		}
	}

	/**
	 * Fills item in place and returns it, so list parsing passes a new Notice while load passes
	 * the caller's. The summary falls back to the text of Content with HTML tags removed: a
	 * 75-character body gives its first 60 characters plus an ellipsis, and a 40-character body is
	 * used whole.
	 */
	private Notice readNotice(JSONObject jo, Notice item) throws Exception {
		item.setId(jo.getLong("NoticeId"));
		item.setTitle(jo.optString("Title"));
		item.setContent(jo.optString("Content"));
		item.setTime(jo.optString("AddTime"));
		item.type = jo.optInt("Type");
		item.summary = jo.optString("Summary");
		if (TextUtils.isEmpty(item.summary)) {
			String text = Tools.delHTMLTag(item.getContent()).trim();
			item.summary = text.length() > 60 ? text.substring(0, 60) + "…" : text;
		}
		item.imageUrl = jo.optString("ImageUrl");
		item.publishOrg = jo.optString("PublishOrg");
		item.adderId = jo.optLong("AdderId");
		item.adderName = jo.optString("AdderName");
		// timeFormat is derived from the AddTime string just stored.
		item.timeFormat = Tools.formatSmsDateTime(item.getTime(), true);
		return item;
	}
}
