/*
 * Reads the device's images from the media store once, newest first, and groups the files that
 * still exist into albums keyed by bucket id. getImageAlbumList builds the albums on first use and
 * then returns a fresh list over the cached ones until clear empties the cache.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.ContentResolver;
import android.database.Cursor;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.datamodel.system.ImageAlbum;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;

import java.io.File;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 多图选择用的本地相册：从媒体库读出所有图片，按所在目录分成相册（最新的图片在前）
 */
public class ImageMultiHelper {

	/**
	 * Insertion order follows the newest-first query, so each album's place is set by its newest
	 * image.
	 */
	private final LinkedHashMap<String, ImageAlbum> albums = new LinkedHashMap<String, ImageAlbum>();
	private boolean hasBuilt = false;

	/**
	 * 本地相册列表；第一次调用时读媒体库，之后用读过的结果（clear 后重新读）
	 */
	public ArrayList<ImageAlbum> getImageAlbumList() {
		if (!hasBuilt) {
			buildImageAlbums();
			// Set even when the query fails or finds nothing, so an empty result is kept until
			// clear.
			hasBuilt = true;
		}
		// A new list each time, so callers can reorder or remove entries without touching the
		// cache; the album objects themselves are shared.
		return new ArrayList<ImageAlbum>(albums.values());
	}

	private void buildImageAlbums() {
		albums.clear();
		ContentResolver resolver = ApplicationUtils.getAppInstance().getContentResolver();
		String[] columns = { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME };
		Cursor cursor = null;
		try {
			cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, null, null,
					MediaStore.Images.Media.DATE_MODIFIED + " DESC");
			if (cursor == null) {
				return;
			}
			int idIndex = cursor.getColumnIndex(MediaStore.Images.Media._ID);
			int dataIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			int bucketIdIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
			int bucketNameIndex = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
			while (cursor.moveToNext()) {
				String path = cursor.getString(dataIndex);
				// 只要还在的文件
				if (TextUtils.isEmpty(path) || !new File(path).isFile()) {
					continue;
				}
				String bucketId = bucketIdIndex >= 0 ? cursor.getString(bucketIdIndex) : null;
				String bucketName = bucketNameIndex >= 0 ? cursor.getString(bucketNameIndex) : null;
				File parent = new File(path).getParentFile();
				// Missing bucket data falls back to the parent directory: for
				// /storage/Pictures/x.jpg the id is /storage/Pictures and the name is Pictures.
				if (TextUtils.isEmpty(bucketId)) {
					bucketId = parent == null ? "" : parent.getAbsolutePath();
				}
				if (TextUtils.isEmpty(bucketName)) {
					bucketName = parent == null ? "图片" : parent.getName();
				}

				ImageAlbum album = albums.get(bucketId);
				if (album == null) {
					album = new ImageAlbum();
					album.name = bucketName;
					album.imageList = new ArrayList<ImageItem>();
					albums.put(bucketId, album);
				}
				ImageItem item = new ImageItem();
				item.imageId = cursor.getString(idIndex);
				item.imagePath = path;
				album.imageList.add(item);
			}
		} catch (Exception e) {
			Tools.printStackTrace("ImageMultiHelper", e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * 释放读到的相册
	 */
	public void clear() {
		albums.clear();
		hasBuilt = false;
	}
}
