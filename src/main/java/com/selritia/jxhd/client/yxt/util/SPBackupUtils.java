/*
 * Copies a SharedPreferences XML file to and from a ".bak" copy in the app's external files
 * directory. doBackup overwrites the copy from the live file, and doRestore writes the copy back
 * only when the live file is missing. Both do nothing when external storage gives no directory or
 * when the source file does not exist.
 */
package com.selritia.jxhd.client.yxt.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import android.content.Context;

/**
 * SharedPreferences 文件的备份与恢复：备份放在应用的外部文件目录（卸载重装前的数据可找回），
 * 设置文件丢失时从备份恢复
 */
public class SPBackupUtils {

	public static void doBackup(String spName) throws IOException {
		File backup = getBackupFile(spName);
		if (backup != null)
			copy(getSpFile(spName), backup);
	}

	/**
	 * Restoring only into a missing file means existing settings are never overwritten by an older
	 * backup.
	 */
	public static void doRestore(String spName) throws IOException {
		File sp = getSpFile(spName);
		File backup = getBackupFile(spName);
		if (!sp.exists() && backup != null && backup.exists())
			copy(backup, sp);
	}

	private static File getSpFile(String spName) {
		Context context = ApplicationUtils.getAppInstance();
		return new File(new File(context.getApplicationInfo().dataDir, "shared_prefs"), spName + ".xml");
	}

	private static File getBackupFile(String spName) {
		// getExternalFilesDir returns null when external storage is unavailable; callers treat
		// null as having no backup location.
		File dir = ApplicationUtils.getAppInstance().getExternalFilesDir(null);
		return dir == null ? null : new File(dir, spName + ".bak");
	}

	private static void copy(File from, File to) throws IOException {
		if (!from.exists())
			return;
		to.getParentFile().mkdirs();
		InputStream in = new FileInputStream(from);
		OutputStream out;
		// If the output cannot be opened, the input that is already open is closed before
		// rethrowing, so it does not leak.
		try {
			out = new FileOutputStream(to);
		} catch (IOException e) {
			in.close();
			throw e;
		}
		try {
			byte[] buffer = new byte[4096];
			int len;
			while ((len = in.read(buffer)) > 0)
				out.write(buffer, 0, len);
		} finally {
			in.close();
			out.close();
		}
	}
}
