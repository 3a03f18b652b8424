/*
 * Checks whether a server-reported version is newer than the installed package, offers the update
 * in a confirm dialog, and fetches the APK either from a fresh cached copy or through
 * DownLoadService. updateVersion and installOtherApk fill a map of dialog labels and flags that
 * confiremDialog hands to Tools.getConfiremDialog. When the user confirms while off wifi, a second
 * dialog reuses the same map, and the isConfireNoWifi field carries the first confirmation into
 * that second round. downFile and install form a separate path that streams a file to storage and
 * then opens the system installer on the handler.
 */
package com.selritia.jxhd.client.yxt.service.system;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.Version;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.DownLoadService;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * 系统更新
 */
public class UpdateService {

	/**
	 * Used for dialogs, package lookup, starting the download service and launching the installer.
	 */
	Activity activity;
	/**
	 * Created with the constructor, so install posts to the looper of the thread that built this
	 * object.
	 */
	private Handler handler = new Handler();

	/**
	 * Static, so every instance shares it, and each non-alpha check of a non-null version first
	 * resets it to false.
	 */
	public static boolean hasNewVersion = false;
	/**
	 * True between the first confirmation off wifi and the answer to the follow-up traffic
	 * warning.
	 */
	private boolean isConfireNoWifi = false;

	public UpdateService(Activity activity) {
		this.activity = activity;
	}

	/**
	 * Alpha builds always get false. A null version throws at getVersionCode, which the catch
	 * turns into false.
	 */
	public boolean hasNewVersion(Version version) {
		boolean result = false;
		try {
			if (!Global.isAlpha()) {

				// The URL is stored under a key suffixed with the server name, so each server
				// keeps its own link for getApkDownloadUrl.
				if (version != null && !TextUtils.isEmpty(Version.getDownloadUrl()))
					SPUtil.setValue("ApkDownloadUrl" + Global.getServerName(), Version.getDownloadUrl());
				
				PackageManager packageManager = activity.getPackageManager();
				PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
				int old = packageInfo.versionCode;
				int new_ = version.getVersionCode();
				hasNewVersion = false;
				if (old < new_) {
					hasNewVersion = true;

					// Installed 10, offered 12, minimum 11 gives a mandatory update, which
					// confiremDialog cannot skip.
					if (old < version.minVersionCode)
						version.isMandatory = true;

				}
				result = hasNewVersion;
			}

		} catch (Exception e) {
			Tools.printStackTrace("UpdateService", e);
		}

		return result;
	}

	public void updateVersion(Version version) {

		HashMap<String, String> map = new HashMap<String, String>();
		map.put("name", "《" + ApplicationUtils.getAppInstance().getString(R.string.app_main) + "》更新包");
		map.put("downloadUrl", Version.getDownloadUrl());
		map.put("title", "新版本V" + version.getVersionCode());
		map.put("content", Tools.StringFilter(Tools.ToDBC(version.content)));
		map.put("btn_yes", "马上更新");
		map.put("FullWidth", "true");
		map.put("HalfHeight", "true");
		// A mandatory update gets an exit button and a non-cancelable dialog; an optional one can
		// be postponed but not dismissed by touching outside.
		if (version.isMandatory) {
			map.put("btn_no", "退出使用");
			map.put("Cancelable", "false");
		} else {
			map.put("btn_no", "以后再说");
			map.put("TouchOutside", "false");
		}

		confiremDialog(map, version.isMandatory);

	}

	/**
	 * Mutates the caller's map so the download name and URL carry over into the warning dialog.
	 */
	public void noWifiDownConfirem(HashMap<String, String> map) {
		map.put("title", "提示");
		map.put("content", "当前处于非wifi网络环境，下载会产生手机流量，您确定要下载？");
		map.put("HalfHeight", "false");
		confiremDialog(map);
	}

	private void confiremDialog(final HashMap<String, String> map) {
		confiremDialog(map, false);
	}

	private void confiremDialog(final HashMap<String, String> map, final boolean isMandatory) {

		Dialog mDialog = Tools.getConfiremDialog(activity, new Runnable() {

			@Override
			public void run() {
				// 在登录界面里确定下载提示
				LoginActivity.isHaveNewVersion = false;

				// Trace off wifi for an optional update: the first confirm sets the flag and shows
				// the warning, and confirming the warning finds the flag set, clears it and
				// downloads with notification.
				if (isMandatory || Tools.isWifiNetwork() || isConfireNoWifi) {
					isConfireNoWifi = false;
					downloadFileByService(map.get("name"), map.get("downloadUrl"), true);
				} else {
					isConfireNoWifi = true;
					noWifiDownConfirem(map);
				}
			}
		}, new Runnable() {

			@Override
			public void run() {
				// Declining a mandatory update quits the app. Declining an optional one on wifi
				// still starts a silent download, which only prepares the file.
				if (isMandatory) {
					ApplicationUtils.exit();
				} else {
					// 在登录界面里取消下载提示
					LoginActivity.isHaveNewVersion = false;

					if (!isConfireNoWifi && Tools.isWifiNetwork()) {
						downloadFileByService(map.get("name"), map.get("downloadUrl"), false);
					}
				}
			}
		}, map);

		// Attached only in the same case as the silent download above, so dismissing the dialog,
		// for example with back, behaves like the no button.
		if (!isMandatory && !isConfireNoWifi && Tools.isWifiNetwork()) {

			mDialog.setOnCancelListener(new OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
					downloadFileByService(map.get("name"), map.get("downloadUrl"), false);
					Tools.debugLog("setOnCancelListener 开始下载 ~~~ ");
				}
			});
		}
		mDialog.show();
	}

	/**
	 * Copies the response in 1024-byte chunks to external storage if present, otherwise to the
	 * app's files directory, then hands the path to install.
	 */
	void downFile(final String url, final String filename) {
		new Thread() {
			@Override
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				FileOutputStream fos = null;
				String path = "";
				InputStream is = null;
				try {
					HttpResponse response = client.execute(get);
					HttpEntity entity = response.getEntity();
					is = entity.getContent();
					if (is != null) {
						if (Tools.isExistSDCard()) {
							File file = new File(Environment.getExternalStorageDirectory(), filename);
							fos = new FileOutputStream(file);
							path = file.getAbsolutePath();

						} else {
							fos = ApplicationUtils.getAppInstance().openFileOutput(filename, Context.MODE_WORLD_READABLE);
							path = ApplicationUtils.getAppInstance().getFilesDir().getPath() + "/" + filename;
						}
						byte[] buffer = new byte[1024];

						int ch = 0;

						while ((ch = is.read(buffer)) != -1) {

							fos.write(buffer, 0, ch);
						}
					}

					fos.flush();
					install(path);
				} catch (Exception ex) {
					Tools.printStackTrace("UpdateService", ex);
					// Shown through the UI thread because this runs on the worker thread.
					Utils.runOnUiThread(new Runnable() {

						@Override
						public void run() {
							Utils.showDialog(activity, "下载失败,请检测是否存在SD卡.", "提示");
						}
					});
				} finally {
					Utils.dismissProgressDialog();
					try {
						if (is != null) {
							is.close();
						}
						if (fos != null) {
							fos.close();
							fos = null;
						}

					} catch (IOException e) {
						Tools.printStackTrace("UpdateService", e);
					}
					client.getConnectionManager().shutdown();
				}
			}
		}.start();
	}

	public void downloadFileByService(final String appName, final String downLoadUrl, final boolean isShowNotification) {

		if (isShowNotification)
			Utils.showProgressDialog(activity);

		// The network probe runs off the main thread; the progress dialog appears only for
		// user-started downloads.
		new Thread(new Runnable() {
			@Override
			public void run() {
				HttpURLConnection httpConnection = null;
				String mFilePath = null;
				try {
					URL url = new URL(downLoadUrl);
					httpConnection = (HttpURLConnection) url.openConnection();
					httpConnection.setRequestProperty("User-Agent", "PacificHttpClient");
					// Allows 10 seconds to connect and 20 seconds per read before the catch shows
					// the failure toast.
					httpConnection.setConnectTimeout(10000);
					httpConnection.setReadTimeout(20000);
					int responseCode = httpConnection.getResponseCode();
					// 如果有误码,
					if (responseCode == 404) {
						throw new Exception("fail!");
					}
					// 获取文件大小
					int appSize = httpConnection.getContentLength();

					// The local file name comes from the URL, so the same link maps to the same
					// cached file.
					mFilePath = Utils.getpath(downLoadUrl) + ".apk";

					File appFile = new File(mFilePath);
					// 已下载且大小一致、七天内的安装包直接安装，否则交给下载服务
					if (appFile.isFile() && appFile.length() == appSize && appFile.lastModified() > System.currentTimeMillis() - 604800000L) {
						// A silent call that finds a valid cached file does nothing, leaving the
						// install for a later visible request.
						if (isShowNotification)
							Tools.installApk(activity, mFilePath);
					} else {
						final Intent service = new Intent(activity, DownLoadService.class);
						service.putExtra("appName", appName);
						service.putExtra("downLoadUrl", downLoadUrl);
						service.putExtra("isShowNotification", isShowNotification);
						activity.startService(service);
					}
				} catch (Exception e) {
					Tools.printStackTrace("UpdateService", e);
					ApplicationUtils.toastMakeTextLong(R.string.STATE_LOGOUT);
				} finally {

					Utils.dismissProgressDialog();
					if (httpConnection != null) {
						httpConnection.disconnect();
						httpConnection = null;
					}

				}
			}
		}).start();

	}

	void install(final String fileName) {
		// After the installer opens, the current activity is finished.
		handler.post(new Runnable() {
			@Override
			public void run() {
				ApplicationUtils.vibrate();
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.fromFile(new File(fileName)), "application/vnd.android.package-archive");
				activity.startActivity(intent);
				activity.finish();
			}
		});
	}

	public void installOtherApk(String appName, String downLoadUrl) {
		installOtherApk(appName, downLoadUrl, null);
	}

	/**
	 * Without an app name the dialog offers a generic attachment download; otherwise it offers a
	 * component install, with two known package names shown under fixed display names.
	 */
	public void installOtherApk(String appName, String downLoadUrl, String packageName) {
		HashMap<String, String> map = new HashMap<String, String>();
		if (TextUtils.isEmpty(appName)) {
			map.put("name", "附件");
			map.put("downloadUrl", downLoadUrl);
			map.put("title", "提示");
			map.put("content", "您确定要下载吗？");
			map.put("btn_yes", "现在下载");
		} else {
			map.put("name", "《" + appName + "》");
			map.put("downloadUrl", downLoadUrl);
			map.put("title", "《" + appName + "》组件安装");

			map.put("content", "系统还没安装该组件,请安装!");

			map.put("btn_yes", "现在安装");

			if (TextUtils.equals("cn.eshore.weibo", packageName))
				map.put("name", "《扩展包》");
			else if (TextUtils.equals("com.selritia.tbkt_old", packageName))
				map.put("name", "《扩展包2》");
		}
		map.put("btn_no", "以后再说");
		map.put("TouchOutside", "false");
		map.put("FullWidth", "true");
		confiremDialog(map);
	}

	/**
	 * Returns an empty string until hasNewVersion has stored a URL for the current server.
	 */
	public static String getApkDownloadUrl() {
		return SPUtil.getValue("ApkDownloadUrl" + Global.getServerName(), "");
	}
}
