/*
 * Sends blog requests to the server as parameter maps keyed by CMD and turns the replies into
 * model objects. List reads go through TransportUpdateUtils.doPost and map each List entry into a
 * PageData, skipping entries that fail. Writes go through Transport.doPost and are checked by
 * checkValid and then isAddSuccess. On success they drop the cached replies of the matching list
 * command, so the next read fetches fresh data. Every method catches its own errors, passes them
 * to handleException and returns null or false instead of throwing.
 */
package com.selritia.jxhd.client.yxt.service;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogArticle;
import com.selritia.jxhd.client.yxt.datamodel.blog.BlogLeaveWord;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 日志业务逻辑（命令 214xx）
 */
public class BlogService extends BaseService {

	private static final String TAG = "BlogService";

	/** 日志列表 */
	public static final int listCmd = 21401;
	/** 发表日志 */
	public static final int addCmd = 21402;
	/** 日志评论列表 */
	public static final int commentListCmd = 21403;
	/** 发表日志评论 */
	public static final int addCommentCmd = 21404;

	/**
	 * 日志列表
	 * 
	 * @param type
	 *            1 个人日志，2 班级日志
	 */
	public PageData getList(int pageSize, int pageIndex, int type) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", listCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("Type", type);
			// The list is scoped to UserInfoService.CurrentClassId as it stands at call time, so
			// switching class before the call changes the result.
			params.put("ClassId", UserInfoService.CurrentClassId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			// getJSONArray throws if List is missing. That lands in the outer catch and gives a
			// null result, not an empty page.
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				// Per-entry try: a row without a numeric ArticleId is logged and skipped, and the
				// other rows are kept.
				try {
					JSONObject jo = array.getJSONObject(i);
					BlogArticle item = new BlogArticle();
					item.setArticleId(jo.getLong("ArticleId"));
					item.setTitle(jo.optString("Title"));
					item.setContent(jo.optString("Content"));
					item.setAdderId(jo.optLong("AdderId"));
					item.setAdderName(jo.optString("AdderName"));
					item.setAddTime(jo.optString("AddTime"));
					// The author's face image (AdderFace) is stored as the article's image URL.
					item.setImageUrl(jo.optString("AdderFace"));
					result.getList().add(item);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// Count is the server's total, not the number of parsed rows. With 20 rows returned
			// and one failing, the list holds 19 while Count may say 57.
			result.setRecordCount(rw.optInt("Count"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			// Null tells the caller the request failed, as distinct from an empty page.
			result = null;
		}
		return result;
	}

	/**
	 * 发表日志（属于当前班级）
	 */
	public boolean add(BlogArticle article) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", addCmd);
			params.put("Title", article.getTitle());
			params.put("Content", article.getContent());
			params.put("ClassId", UserInfoService.CurrentClassId);
			// checkValid must run before isAddSuccess reads the reply.
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Cached list replies are cleared only after success, so a failed add leaves the
				// cached list as it was.
				CacheDataHttp.removeCacheData(listCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 日志的评论
	 */
	public PageData getCommentList(int pageSize, int pageIndex, long articleId) {
		PageData result = null;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", commentListCmd);
			params.put("PageSize", pageSize);
			params.put("PageIndex", pageIndex);
			params.put("ArticleId", articleId);
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					JSONObject jo = array.getJSONObject(i);
					BlogLeaveWord item = new BlogLeaveWord();
					item.setId(jo.getLong("Id"));
					// A reply without RelationId falls back to the articleId that was requested.
					item.setRelationId(jo.optLong("RelationId", articleId));
					item.setContent(jo.optString("Content"));
					item.setAdderId(jo.optLong("AdderId"));
					item.setAdderName(jo.optString("AdderName"));
					item.setAddTime(jo.optString("AddTime"));
					result.getList().add(item);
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
	 * 发表评论
	 */
	public boolean add(BlogLeaveWord word) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", addCommentCmd);
			params.put("RelationId", word.getRelationId());
			params.put("Content", word.getContent());
			params.put("AdderId", word.getAdderId());
			params.put("AdderName", word.getAdderName());
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// Only the command number is passed, with no article id, when clearing the cached
				// comment replies.
				CacheDataHttp.removeCacheData(commentListCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}
}
