/*
 * Stores app settings through static getters and setters. Typed values go to one shared
 * preferences object, sp, which starts as ApplicationUtils.readSP, switches to a per-user file in
 * setUserSp and switches back in logoutSP, so one key reads different values depending on which
 * was last called. Serializable values skip preferences and are written as Java-serialized files
 * in the cache directory, under a key prefixed by the logged-in user id. A separate fixed-name
 * file holds "especial" strings; it is backed up after each write and restored before each read
 * through SPBackupUtils.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selritia.jxhd.client.yxt.service.user.UserInfoService;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * 统一SP管理类,使其更加便捷清晰
 */
@SuppressWarnings("deprecation")
public class SPUtil {
	/**
	 * The target of every typed get, set, remove and clear, and it changes with login and logout.
	 */
	private static SharedPreferences sp = null;
	private static Application context = null;
	private static final String SP_Name = "ESPECIAL_SP";

	static {
		// Runs on first use of the class, so the application instance and readSP must already be
		// set by then.
		if (context == null) {
			context = ApplicationUtils.getAppInstance();
		}
		if (sp == null) {
			sp = ApplicationUtils.readSP;
		}
	}

	/**
	 * 设置用户
	 * 
	 */
	public static void setUserSp(long userId) {
		// The preferences file is named after the id, e.g. 42 gives a file named "42"; values
		// written before this call stay in readSP.
		sp = context.getSharedPreferences(userId + "", Context.MODE_PRIVATE);
	}

	/**
	 * 登出设置
	 * 
	 */
	public static void logoutSP() {
		sp = ApplicationUtils.readSP;
	}

	/**
	 * 设置boolean
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, boolean value) {
		// commit writes synchronously, so each setter blocks until the file is written.
		sp.edit().putBoolean(key, value).commit();
	}

	/**
	 * 设置boolean
	 * 
	 * @param resKey
	 * @param value
	 */
	public static void setValue(int resKey, boolean value) {
		// The resource-id overloads resolve the string resource as the key, then delegate to the
		// String-key form.
		setValue(context.getString(resKey), value);
	}

	/**
	 * 设置float
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, float value) {
		sp.edit().putFloat(key, value).commit();
	}

	/**
	 * 设置float
	 * 
	 * @param resKey
	 * @param value
	 */
	public static void setValue(int resKey, float value) {
		setValue(context.getString(resKey), value);
	}

	/**
	 * 设置int
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, int value) {
		sp.edit().putInt(key, value).commit();
	}

	/**
	 * 设置int
	 * 
	 * @param resKey
	 * @param value
	 */
	public static void setValue(int resKey, int value) {
		setValue(context.getString(resKey), value);
	}

	/**
	 * 设置long
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, long value) {
		sp.edit().putLong(key, value).commit();
	}

	/**
	 * 设置long
	 * 
	 * @param resKey
	 * @param value
	 */
	public static void setValue(int resKey, long value) {
		setValue(context.getString(resKey), value);
	}

	/**
	 * 设置String
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, String value) {
		sp.edit().putString(key, value).commit();
	}

	/**
	 * 设置Serializable
	 * 
	 * @param key
	 * @param value
	 */
	public static void setValue(String key, Serializable value) {
		// The key is prefixed by getSerializableKey, while setValueNoSerializableKey uses the name
		// as given.
		setValueNoSerializableKey(getSerializableKey(key), value);
	}

	/**
	 * 设置Serializable，key不做处理
	 * 
	 * @param serializablekey
	 * @param value
	 */
	public static void setValueNoSerializableKey(String serializablekey, Serializable value) {
		// A null value writes nothing and leaves any existing file, so null cannot erase a stored
		// object.
		if (value != null) {
			try {
				// 将对象序列化到缓存目录的文件中
				File file = new File(context.getCacheDir(), serializablekey);
				// The old file is deleted before writing; a failed write is only logged.
				if (file.exists()) {
					file.delete();
				}
				ObjectOutputStream oos = new ObjectOutputStream(new FileOutputStream(file));
				try {
					oos.writeObject(value);
					oos.flush();
				} finally {
					oos.close();
				}
			} catch (Exception e) {
				Log.e("SPUtil", e.getMessage(), e);
			}
		}
	}

	/**
	 * 设置String
	 * 
	 * @param resKey
	 * @param value
	 */
	public static void setValue(int resKey, String value) {
		setValue(context.getString(resKey), value);
	}

	/**
	 * 获取boolean
	 * 
	 * @param key
	 * @param value
	 */
	public static boolean getValue(String key, boolean value) {
		return sp.getBoolean(key, value);
	}

	/**
	 * 获取boolean
	 * 
	 * @param resKey
	 * @param value
	 */
	public static boolean getValue(int resKey, boolean value) {
		return getValue(context.getString(resKey), value);
	}

	/**
	 * 获取float
	 * 
	 * @param key
	 * @param value
	 */
	public static float getValue(String key, float value) {
		return sp.getFloat(key, value);
	}

	/**
	 * 获取float
	 * 
	 * @param resKey
	 * @param value
	 */
	public static float getValue(int resKey, float value) {
		return getValue(context.getString(resKey), value);
	}

	/**
	 * 获取int
	 * 
	 * @param key
	 * @param value
	 */
	public static int getValue(String key, int value) {
		return sp.getInt(key, value);
	}

	/**
	 * 获取int
	 * 
	 * @param resKey
	 * @param value
	 */
	public static int getValue(int resKey, int value) {
		return getValue(context.getString(resKey), value);
	}

	/**
	 * 获取long
	 * 
	 * @param key
	 * @param value
	 */
	public static long getValue(String key, long value) {
		return sp.getLong(key, value);
	}

	/**
	 * 获取long
	 * 
	 * @param resKey
	 * @param value
	 */
	public static long getValue(int resKey, long value) {
		return getValue(context.getString(resKey), value);
	}

	/**
	 * 获取String
	 * 
	 * @param key
	 * @param value
	 */
	public static String getValue(String key, String value) {
		return sp.getString(key, value);
	}

	/**
	 * 获取String
	 * 
	 * @param resKey
	 * @param value
	 */
	public static String getValue(int resKey, String value) {
		return getValue(context.getString(resKey), value);
	}

	/**
	 * 获取Serializable
	 * 
	 * @param key
	 * @param value
	 */
	public static Serializable getValue(String key, Serializable value) {
		return getValueNoSerializableKey(getSerializableKey(key), value);
	}

	/**
	 * 获取Serializable,key不做处理
	 * 
	 * @param serializableKey
	 * @param defaultValue
	 */
	public static Serializable getValueNoSerializableKey(String serializableKey, Serializable defaultValue) {
		// Returns defaultValue when the file is missing or cannot be read or deserialized; e.g.
		// getValue("k", null) before any write returns null.
		try {
			File cacheDir = ApplicationUtils.getAppInstance().getCacheDir();
			File file = new File(cacheDir, serializableKey);
			if (file.isFile() && file.exists()) {
				FileInputStream fis = new FileInputStream(file);
				try {
					ObjectInputStream ois = new ObjectInputStream(fis);
					defaultValue = (Serializable) ois.readObject();
				} finally {
					// Closing the underlying stream is enough to release the file that the
					// ObjectInputStream reads through.
					fis.close();
				}
			}
		} catch (Exception e) {
			Log.e("SPUtil", e.getMessage(), e);
		}

		return defaultValue;
	}

	// 登录后key加上用户id前缀
	private static String getSerializableKey(String key) {
		String newKey = key;
		if (UserInfoService.UserInfo_2 != null) {
			// With user 42 logged in, "draft" becomes "42_draft"; with no user the key stays
			// "draft", so objects saved before and after login live in different files.
			newKey = UserInfoService.UserInfo_2.getUserId() + "_" + key;
		}
		return newKey;
	}

	/**
	 * 根据key清除sp
	 * 
	 */
	public static void remove(String key) {
		// Touches only the current sp; serialized cache files and the especial file are
		// unaffected.
		sp.edit().remove(key).commit();
	}

	/**
	 * 清空sp
	 * 
	 */
	public static void clear() {
		sp.edit().clear().commit();
	}

	/**
	 * 设置独自的SharedPreferences，写入后进行备份
	 * 
	 */
	public static void setEspecialValue(String key, String value) {
		try {
			// 必须用Context.MODE_PRIVATE，表示只有该应用可以对sp文件进行读取
			SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
			mSharedPreferences.edit().putString(key, value).commit();
			SPBackupUtils.doBackup(SP_Name);
		} catch (Exception e) {
			Tools.printStackTrace("SPUtil.setEspecialValue", e);
			// If the write or the backup fails, the value goes into readSP instead, where
			// getEspecialValue reads it only when its own path fails.
			ApplicationUtils.readSP.edit().putString(key, value).commit();
		}
	}

	/**
	 * 取得独自的SharedPreferences
	 * 
	 */
	public static String getEspecialValue(String key, String value) {
		String origin = value;
		try {
			// Restoring before every read means the backup copy takes effect before the value is
			// looked up.
			SPBackupUtils.doRestore(SP_Name);
			// 必须用Context.MODE_PRIVATE，表示只有该应用可以对sp文件进行读取
			SharedPreferences mSharedPreferences = context.getSharedPreferences(SP_Name, Context.MODE_PRIVATE);
			origin = mSharedPreferences.getString(key, value);
		} catch (Exception e) {
			Tools.printStackTrace("SPUtil.getEspecialValue", e);
			// On any failure, readSP is read with the same key and default.
			origin = ApplicationUtils.readSP.getString(key, value);
		}
		return origin;
	}

}
