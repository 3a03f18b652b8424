/*
 * Deletes the app's cache, database, preference and file directories, and reports cache sizes.
 * Every clean method goes through deleteFilesByDirectory, which removes the entries directly under
 * one directory; the size methods walk directories recursively. cleanCache and getCacheSizeMap key
 * their maps by the HTTP (1) and FILE (2) bit flags, plus ALL (3) for the combined size. All paths
 * come from the application context captured once when the class loads.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.content.Context;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.transport.CacheDataHttp;

import java.io.File;
import java.io.FileInputStream;
import java.util.HashMap;

/**
 * 缓存 工具类
 */
public class CacheCleanUtils {
	
	public static final int HTTP = 1;
	public static final int FILE = 2;
	public static final int ALL = HTTP | FILE;
	
	private static Context context;
	
	static{
		// Runs at class load, so the application instance must already exist the first time any
		// method here is used.
		context = ApplicationUtils.getAppInstance();
	}
	
	/**
	 * 清除本应用内部缓存
	 */
	public static void cleanInternalCache() {
		deleteFilesByDirectory(context.getCacheDir(), false);
	}
	
	/**
	 * 清除本应用所有数据库        
     */
	public static void cleanDatabases() {
		deleteFilesByDirectory(new File("/data/data/" + context.getPackageName()
                              + "/databases"), false);
	}
	
	/**
     * 清除本应用SharedPreference        
     */
	public static void cleanSharedPreference() {
		deleteFilesByDirectory(new File("/data/data/" + context.getPackageName()
                              + "/shared_prefs"), false);
	}

	/**
     * 按名字清除本应用数据库        
     * @param dbName
     */
	public static void cleanDatabaseByName(String dbName) {
		context.deleteDatabase(dbName);
	}
    
    /**
     * 清除/data/data/com.xxx.xxx/files下的内容    
     */
	public static void cleanFiles() {
		deleteFilesByDirectory(context.getFilesDir(), false);
	}

	/**
     * 清除外部cache下的内容
     */
	public static void cleanExternalCache() {
		if (Tools.isExistSDCard())
			deleteFilesByDirectory(new File(Utils.sdcardCacheDir), false);
		else
			deleteFilesByDirectory(new File(Utils.getCachePath()), false);
	}

	/**
     * 清除自定义路径下的文件，使用需小心，请不要误删。而且只支持目录下的文件删除    
     * @param filePath
     */
	public static void cleanCustomCache(String filePath) {
		deleteFilesByDirectory(new File(filePath), false);
	}

	/**
     * 清除本应用所有的数据    
     * 
     * @param filepath
     */
	public static void cleanApplicationData(String... filepath) {
		cleanInternalCache();
		cleanExternalCache();
		cleanDatabases();
		cleanSharedPreference();
		cleanFiles();
		for (String filePath : filepath) {
			cleanCustomCache(filePath);
		}
	}

	/**
     * 删除目录下的文件
     * @param directory
     * @param isDeletChildDirectory 是否递归删除子目录
     */
	private static void deleteFilesByDirectory(File directory, boolean isDeletChildDirectory) {
		if (directory == null || !directory.exists() || !directory.isDirectory())
			Tools.debugLog("目录不存在！");
		else {
			// Every caller here passes false, so subdirectories are not descended into and their
			// delete only succeeds when they are already empty. A failed delete is logged, and the
			// loop moves on to the next entry.
			for (File item : directory.listFiles()) {
				try {
					if (isDeletChildDirectory && item.isDirectory()) {
						// Empties the subdirectory first because File.delete cannot remove a
						// non-empty directory.
						deleteFilesByDirectory(item, true);
					}
					if (item.delete() == false) {
						throw new Exception();
					}
				} catch (Exception e) {
					Tools.debugLog(item.getAbsolutePath() + "文件删除失败！");
				}
			}
		}
	}
	
	public static void cleanCache(final Activity activity, HashMap<Integer, Boolean> map){
		Utils.showProgressDialog(activity, "请稍候", "正在清理缓存数据…");
		// The dialog is dismissed by a task given a 2000 ms delay, whatever the time taken by the
		// clearing below, which runs on the caller's thread.
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Utils.dismissProgressDialog();
				Utils.showSubmitSuccessToast();
			}
		}, 2000);
		// Both keys must be present, since a missing entry unboxes null and throws.
		if(map.get(HTTP)){
			CacheDataHttp.clearCacheData(activity);
		}
		if(map.get(FILE)){
			cleanExternalCache();
			AsyncImageLoader.clear();
		}
	}
	
	/**
	 * 获得缓存大小
	 * @return
	 */
	public static HashMap<Integer, String> getCacheSizeMap(){
		HashMap<Integer, String> result = new HashMap<Integer, String>();
		// These defaults keep every key present if sizing fails midway; an exception after HTTP is
		// set leaves FILE and ALL at "0".
		result.put(HTTP, "0");
		result.put(FILE, "0");
		result.put(ALL, "0");
		try {
			// For a reported cache size of 3, the product is 3*1024*8*2 = 49152 bytes.
			long httpBytes = CacheDataHttp.getCacheSize() * 1024 * 8 * 2L;
			result.put(HTTP, Tools.formatFileSize(httpBytes));
			long fileBytes = getFolderSize(new File(Utils.getCachePath()));
			result.put(FILE, Tools.formatFileSize(fileBytes));
			result.put(ALL, Tools.formatFileSize(httpBytes + fileBytes));
		} catch (Exception e) {
			Tools.printStackTrace("CacheCleanUtils", e);
		}
		return result;
	}
	
	/**
	 * 取得文件大小
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static long getFileSize(File file) throws Exception {
		long size = 0;
		if (file.exists()) {
			FileInputStream fis = null;
			fis = new FileInputStream(file);
			// The size is what the freshly opened stream reports as available; a missing file
			// gives 0.
			size = fis.available();
			fis.close();
		}
		return size;

	}
	
	/**
	 * 取得文件大小(目录递归)
	 * @param file
	 * @return
	 * @throws Exception
	 */
	public static long getFolderSize(File file) throws Exception {
		long size = 0;
		if (file != null && file.exists()) {
			if (file.isDirectory()) {
				File flist[] = file.listFiles();
				for (int i = 0; i < flist.length; i++) {
					if (flist[i].isDirectory()) {
						size = size + getFolderSize(flist[i]);
					} else {
						size = size + flist[i].length();
					}
				}
			} else {
				size = size + getFileSize(file);
			}
		}
		return size;
	}

	/**
	 * 取得文件个数 (目录递归)
	 * @param file
	 * @return
	 */
	public static int getlist(File file) {
		int size = 0;
		if (file == null || !file.exists())
			return size;
		if (file.isFile())
			return 1;
		File flist[] = file.listFiles();
		// Starts from the direct entry count; each subdirectory then adds its own file count and
		// takes back the one slot it held. For example, 2 files plus a subdirectory holding 3
		// files gives 3 + 3 - 1 = 5, and an empty subdirectory counts 0.
		size = flist.length;
		for (int i = 0; i < flist.length; i++) {
			if (flist[i].isDirectory()) {
				size = size + getlist(flist[i]);
				size--;
			}
		}
		return size;
	}
}
