/*
 * Wraps the information commands 21301–21305 as blocking calls. Each public method fills a map
 * keyed by CMD, posts it, and turns the JSON reply into InforType, Infor or PageData objects.
 * Reads go through TransportUpdateUtils.doPost. The save toggle instead posts through
 * Transport.doPost wrapped in checkValid, and on success calls CacheDataHttp.removeCacheData for
 * the saved-list, list and detail commands. getList and getSavedList share getInforList, and every
 * Infor comes from readInfor, which getInfo extends with the body text.
 */
package com.selritia.jxhd.client.yxt.service;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.information.Infor;
import com.selritia.jxhd.client.yxt.datamodel.information.InforType;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;
import com.selritia.jxhd.client.yxt.transport.Transport;
import com.selritia.jxhd.client.yxt.transport.TransportUpdateUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 资讯业务逻辑（命令 213xx）
 */
public class InformationService extends BaseService {

	private static final String TAG = "InformationService";

	/** 资讯栏目 */
	public static final int typeListCmd = 21301;
	/** 收藏夹 */
	public static final int savedListCmd = 21302;
	/** 栏目的资讯列表（收到"information"消息时清除其缓存） */
	public static final int listCmd = 21303;
	/** 收藏/取消收藏 */
	public static final int saveCmd = 21304;
	/** 资讯详情 */
	public static final int detailCmd = 21305;

	/**
	 * 资讯栏目：一级栏目，各含子栏目
	 */
	public ArrayList<InforType> getTypeList() throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", typeListCmd);
		JSONObject rw = TransportUpdateUtils.doPost(params);
		// getJSONArray throws when the reply has no List. Because this method declares throws
		// Exception, that failure reaches the caller instead of becoming null as in getInforList.
		JSONArray array = rw.getJSONArray("List");
		ArrayList<InforType> list = new ArrayList<InforType>();
		for (int i = 0; i < array.length(); i++) {
			// A malformed top-level entry, such as one without a numeric Id, is logged and skipped
			// so the remaining columns still load.
			try {
				JSONObject jo = array.getJSONObject(i);
				InforType type = new InforType(jo.getLong("Id"), jo.optString("Name"));
				JSONArray children = jo.optJSONArray("Children");
				if (children != null) {
					// A child that fails to parse drops its whole parent entry, because the inner
					// loop runs inside the same try as the parent.
					for (int j = 0; j < children.length(); j++) {
						JSONObject child = children.getJSONObject(j);
						type.children.add(new InforType(child.getLong("Id"), child.optString("Name")));
					}
				}
				// 没有子栏目的栏目以自己为唯一的页签
				if (type.size() == 0) {
					type.children.add(new InforType(type.id, type.name));
				}
				list.add(type);
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
		return list;
	}

	/**
	 * 栏目的资讯列表
	 */
	public PageData getList(int pageSize, int pageIndex, long typeId) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", listCmd);
		params.put("PageSize", pageSize);
		params.put("PageIndex", pageIndex);
		params.put("TypeId", typeId);
		return getInforList(params);
	}

	/**
	 * 收藏夹
	 */
	public PageData getSavedList(int pageSize, int pageIndex) {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", savedListCmd);
		params.put("PageSize", pageSize);
		params.put("PageIndex", pageIndex);
		return getInforList(params);
	}

	/**
	 * 收藏或取消收藏
	 * 
	 * @param isSaved
	 *            true 收藏，false 取消收藏
	 */
	public boolean saveInformation(long id, boolean isSaved) {
		boolean result = false;
		try {
			HashMap<String, Object> params = new HashMap<String, Object>();
			params.put("CMD", saveCmd);
			params.put("Id", id);
			params.put("IsSaved", isSaved);
			// Any exception, including one raised by checkValid, lands in the catch below and
			// yields false.
			JSONObject rw = checkValid(Transport.doPost(params));
			result = isAddSuccess(rw);
			if (result) {
				// A save or unsave changes the favourites list and the IsSaved flag shown in
				// column lists and in the detail, so all three commands are cleared together.
				CacheDataHttp.removeCacheData(savedListCmd, listCmd, detailCmd);
			}
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			result = false;
		}
		return result;
	}

	/**
	 * 资讯详情（含正文）
	 */
	public Infor getInfo(long id) throws Exception {
		HashMap<String, Object> params = new HashMap<String, Object>();
		params.put("CMD", detailCmd);
		params.put("Id", id);
		JSONObject rw = TransportUpdateUtils.doPost(params);
		Infor item = readInfor(rw);
		// Only the detail reply fills content; entries that readInfor builds for lists leave it
		// unfilled.
		item.content = rw.optString("Content");
		return item;
	}

	private PageData getInforList(HashMap<String, Object> params) {
		PageData result = null;
		try {
			JSONObject rw = TransportUpdateUtils.doPost(params);
			JSONArray array = rw.getJSONArray("List");
			result = new PageData();
			for (int i = 0; i < array.length(); i++) {
				try {
					// A failing entry is logged and skipped, leaving the others in the page.
					result.getList().add(readInfor(array.getJSONObject(i)));
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
			// The count comes from the reply's Count rather than from the parsed entries, so
			// skipped entries do not lower it; a missing Count gives 0.
			result.setRecordCount(rw.optInt("Count"));
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			handleException(e);
			// Callers get null, not an empty page, when the request or the List lookup fails.
			result = null;
		}
		return result;
	}

	private Infor readInfor(JSONObject jo) throws JSONException {
		Infor item = new Infor();
		// Id is the only required field; a missing Id throws JSONException, which skips a list
		// entry or fails getInfo.
		item.id = jo.getLong("Id");
		item.typeId = jo.optLong("TypeId");
		item.title = jo.optString("Title");
		item.date = jo.optString("Date");
		item.imageUrl = jo.optString("ImageUrl");
		item.displayPosition = jo.optInt("DisplayPosition", 1);
		// Positions outside 1 to 4 fall back to 1, so a reply with 0 or 5 is shown as position 1.
		if (item.displayPosition < 1 || item.displayPosition > 4) {
			item.displayPosition = 1;
		}
		item.summary = jo.optString("Summary");
		item.isSaved = jo.optBoolean("IsSaved", false);
		return item;
	}
}
