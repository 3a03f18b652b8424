/*
 * Holds, in one static field, the page data a photo list shows, so a detail screen can replace an
 * edited photo in place and set its own result to RESULT_OK. setRefreshIntent instead puts the
 * refreshGridView flag in that result, and clear drops the held data.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Activity;
import android.content.Intent;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;

/**
 * 相片详情改动后刷新相片列表：列表登记它显示的数据，详情页改动的相片写回其中，
 * 并以 RESULT_OK 通知列表页刷新（带 refreshGridView=true 时重新加载）
 */
public class AlbumPhotoRefreshUtils {

	private static PageData photoList;

	public static void setPhotoList(PageData pageData) {
		photoList = pageData;
	}

	/** 列表需要重新加载 */
	public static void setRefreshIntent(Activity activity) {
		Intent intent = new Intent();
		intent.putExtra("refreshGridView", true);
		activity.setResult(Activity.RESULT_OK, intent);
	}

	/** 把改动后的相片写回列表的数据，列表只需重画 */
	@SuppressWarnings("unchecked")
	public static void refreshPhoto(Activity activity, int position, Photo photo) {
		// With no registered list or a position out of range, only the write is skipped; the
		// result is still set.
		if (photoList != null && position >= 0 && position < photoList.getList().size()) {
			photoList.getList().set(position, photo);
		}
		activity.setResult(Activity.RESULT_OK);
	}

	public static void clear() {
		photoList = null;
	}
}
