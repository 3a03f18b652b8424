/*
 * Downloads an APK over HTTP in the background, optionally with a progress notification, then
 * opens the system installer for it. onStartCommand de-duplicates requests through the static
 * serviceMap, keyed by Utils.getpath of the URL, and starts a DownloadHelperAsyncTask for each
 * accepted request. Each task opens a temp file in onPreExecute, streams into it and renames it to
 * the .apk path in downloadUpdateFile, then drops its map entry and runs onFinish on the UI
 * thread. The service stops itself once the map is empty.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DecimalFormat;
import java.util.HashMap;

import org.bunny.myqq.R;

/**
 * 1.可在后台下载 应用
 * 2.如果需要用户关注，请将isShowNotification设为true，否则设为false；
 * 3.如果多次调用下载同一事物，则后台只下载一次
 */
public class DownLoadService extends Service {
	
	/**
	 * Shared by all service instances; an entry is added when onStartCommand accepts a request and
	 * removed by the task when it finishes.
	 */
	private static HashMap<String, DownloadHelperAsyncTask> serviceMap = new HashMap<String, DownloadHelperAsyncTask>();
	/**
	 * Formats a ratio as a percentage with one decimal, e.g. 0.456 becomes "45.6%".
	 */
	private DecimalFormat decFormat = new DecimalFormat("0.0%");

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		if (intent == null) {
			// A null intent carries nothing to download, so an empty intent is handed to the
			// superclass instead.
			return super.onStartCommand(new Intent(), flags, startId);
		}

		// 是否显示进度
		boolean mIsShowNotification = intent.getBooleanExtra(
				"isShowNotification", true);
		String appName = intent.getStringExtra("appName");
		String downLoadUrl = intent.getStringExtra("downLoadUrl");
		String downLoadUrlKey = Utils.getpath(downLoadUrl);

		// Missing extras end the request with a failure toast, and nothing is queued.
		if (appName == null || downLoadUrl == null) {
			Toast.makeText(this, appName + "应用下载失败", Toast.LENGTH_LONG).show();
			return super.onStartCommand(intent, flags, startId);
		}

		DownloadHelperAsyncTask mDownloadHelperAsyncTask = serviceMap
				.get(downLoadUrlKey);

		// When the same URL is already queued, a silent request is dropped. A visible request is
		// dropped with a toast if the queued task is visible; otherwise a new visible task
		// replaces the map entry while the silent one keeps running.
		if (mDownloadHelperAsyncTask != null) {
			// 启动为静默下载 + 下载堆栈已经保存了同一事务，则什么都不做，直接返回
			if (!mIsShowNotification) {
				return super.onStartCommand(intent, flags, startId);
			}

			// 已有显示进度的同一下载任务，则提示后返回
			if (mDownloadHelperAsyncTask.mIsShowNotification) {
				ApplicationUtils.toastMakeTextLong("正在下载中…");
				return super.onStartCommand(intent, flags, startId);
			}
		}

		DownloadHelperAsyncTask downloadHelper = new DownloadHelperAsyncTask(
				appName, downLoadUrl, NotificationManagerUtils.makeId(),
				mIsShowNotification);
		serviceMap.put(downLoadUrlKey, downloadHelper);
		downloadHelper.execute();

		return super.onStartCommand(intent, flags, startId);
	}
	
	public static void clearDownLoadNotice(){
		if(!isEmpty()){
			ApplicationUtils.toastMakeTextLong("取消所有的下载任务！");
		}
		
		NotificationManager updateNotificationManager = (NotificationManager)ApplicationUtils.getAppInstance().getSystemService(Context.NOTIFICATION_SERVICE);
		// Only the notifications are cancelled; the map entries and running tasks are left as they
		// are.
		for(DownloadHelperAsyncTask item : serviceMap.values()){
			if(item != null){
				updateNotificationManager.cancel( item.notification_id);
			}
		}
	}
	
	/**
	 * 判断下载队列是否为空
	 * @return
	 */
	public static boolean isEmpty(){
		return serviceMap.isEmpty();
	}

	/**
	 * 异步后台服务doInBackground
	 */
	private class DownloadHelperAsyncTask extends
			AsyncTask<Integer, Integer, String> {

		public FileOutputStream fileOutputStream = null;
		private Intent updateIntent = null;
		private PendingIntent updatePendingIntent = null;
		private NotificationManager updateNotificationManager = null;
		private Notification updateNotification = null;
		public int notification_id;
		/**
		 * When false, prepareNotification is never called, so the notification fields stay null.
		 */
		public boolean mIsShowNotification = true;
		private String appName;
		private String downLoadUrl;
		private String downLoadUrlkey;
		private String downloadPath;
		private File tempDownloadFile;
		private RemoteViews rViews;
		
		// 应用文件的总长度
		private int appSize;

		public DownloadHelperAsyncTask(String appName, String downLoadUrl,
				int notification_id, boolean mIsShowNotification) {
			this.appName = appName;
			this.downLoadUrl = downLoadUrl;
			this.downLoadUrlkey = Utils.getpath(downLoadUrl);
			this.notification_id = notification_id;
			this.mIsShowNotification = mIsShowNotification;
		}

		@Override
		protected void onPreExecute() {
			try {
				// 文件保存路径
				downloadPath = Utils.getpath(downLoadUrl) + ".apk";
				tempDownloadFile = Tools.getBlankFile("temp");
				// Opened on the UI thread and closed in downloadUpdateFile's finally block.
				fileOutputStream = new FileOutputStream(tempDownloadFile);

				if (mIsShowNotification) {
					prepareNotification();
				}

			} catch (FileNotFoundException e) {
				Tools.printStackTrace("DownLoadService", e);
			}
		}

		@Override
		protected String doInBackground(Integer... params) {
			try {

				long downloadSize = downloadUpdateFile(downLoadUrl);

				Utils.runOnUiThread(new Runnable() {
					public void run() {
						// Removed before onFinish runs, so onFinish's isEmpty check already counts
						// this task as done.
						serviceMap.remove(downLoadUrlkey);
					}
				});

				if (isShowNotification()) {
					// The progress notification is cancelled here; onFinish later reposts the same
					// id as the finished notice.
					updateNotificationManager
							.cancel(notification_id);
				}

				// Zero comes back when the temp file is missing or could not be renamed; that case
				// and any download exception both end in the failure toast below.
				if (downloadSize <= 0) {
					throw new UnCatchException();
				}

				Utils.runOnUiThread(new Runnable() {
					public void run() {
						try {
							onFinish();
						} catch (Exception e) {
						}
					}
				});

			} catch (Exception e) {
				ApplicationUtils.toastMakeTextLong("网络不给力，《"
						+ appName + "》下载失败");
			}
			return null;
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
		}

		@Override
		protected void onPostExecute(String result) {
		}

		/**
		 * 准备通知栏信息
		 */
		private void prepareNotification() {
			// 得到系统的通知服务引用
			updateNotificationManager = (NotificationManager) getSystemService(android.content.Context.NOTIFICATION_SERVICE);

			// 新建一个Notification对象。指定图标、提示栏、时间
			updateNotification = new Notification(R.drawable.abc_spinner_ab_holo_dark,
							"正在下载 ："  + appName,
							System.currentTimeMillis());

			// 初始化RemoteView
			rViews = new RemoteViews(getPackageName(),com.selritia.jxhd.ykt.R.layout.notification_download_layout);
			// The bar starts at 0 of 100 until updateProgress switches it to byte counts.
			rViews.setProgressBar(com.selritia.jxhd.ykt.R.id.dl_progress, 100, 0, false);
			rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.dl_tv, "0%");
			rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_download_title, "正在下载 ："  + appName);
			// 不可清除
			updateNotification.flags = Notification.FLAG_NO_CLEAR;
			updateNotification.contentView = rViews;
			// 点击的时候 指定事件
			updatePendingIntent = PendingIntent.getActivity(DownLoadService.this, 0,new Intent(), 0);
			updateNotification.contentIntent = updatePendingIntent;

			// 把Notification传递给NotificationManager
			updateNotificationManager.notify(notification_id, updateNotification);

		}

		/**
		 * 更新进度
		 * 
		 * @param downloadSize
		 */
		public void updateProgress(int downloadSize) {

			// 定义状态栏显示的信息
			String noticeSms = decFormat.format((float) downloadSize / appSize);
			// The text is the fraction of appSize received, e.g. 512000 of 1024000 bytes gives
			// "50.0%", while the bar uses raw bytes with appSize as its maximum.
			rViews.setProgressBar(com.selritia.jxhd.ykt.R.id.dl_progress, appSize, downloadSize, false);
			rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.dl_tv, noticeSms);
			updateNotification.contentView = rViews;
			// A tap opens the login screen only when no user info is loaded; otherwise the tap
			// intent is empty.
			if (UserInfoService.UserInfo_2 != null) {
				updatePendingIntent = PendingIntent.getActivity(DownLoadService.this, 0,new Intent(), 0);
			} else {
				updateIntent = new Intent(DownLoadService.this, LoginActivity.class);
				updatePendingIntent = PendingIntent.getActivity(DownLoadService.this, 0,updateIntent, 0);
			}
			if (downloadSize == 100) {
				updateNotification.flags = Notification.FLAG_AUTO_CANCEL;
				updateNotification.defaults = Notification.DEFAULT_ALL;
			}
			updateNotification.contentIntent = updatePendingIntent;

			// 将下载任务加入到通知栏中
			updateNotificationManager
					.notify(notification_id, updateNotification);

		}

		/**
		 * 服务结束 保存文件，并启动安装服务
		 */
		public void onFinish() {
			// An empty target path clears the notice and the map entry without offering an
			// install.
			if (TextUtils.isEmpty(downloadPath)) {
				if (isShowNotification()) {
					updateNotificationManager.cancel(notification_id);
				}
				serviceMap.remove(downLoadUrlkey);
			} else {
				try {
					// Silent downloads end here with no install prompt, stopping the service if no
					// other task remains.
					if(!isShowNotification()) { if (isEmpty()) stopSelf(); return; }
					rViews.setViewVisibility(com.selritia.jxhd.ykt.R.id.ll_progress, View.GONE);
					rViews.setViewVisibility(com.selritia.jxhd.ykt.R.id.dl_progress, View.GONE);
					rViews.setViewVisibility(com.selritia.jxhd.ykt.R.id.iv_finished, View.VISIBLE);
					rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_download_title, appName + "下载完成");

					// 更改状态栏显示的信息
					Uri uri = Uri.fromFile(new File(downloadPath));

					// ACTION_VIEW with the APK MIME type hands the file to the system installer;
					// the new-task flag is needed because the activity is started from a service.
					Intent mIntent = new Intent(
							android.content.Intent.ACTION_VIEW);
					mIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

					mIntent.setDataAndType(uri,
							"application/vnd.android.package-archive");

					// 点击后自动取消
					updateNotification.flags = Notification.FLAG_AUTO_CANCEL;

					// 点击状态栏后打开安装
					updatePendingIntent = PendingIntent.getActivity(
							DownLoadService.this, 0, mIntent, 0);
					updateNotification.contentIntent = updatePendingIntent;

					// 将下载任务加入到通知栏中
					updateNotificationManager
							.notify(notification_id, updateNotification);
					// Opens the installer right away as well as through a tap on the notification.
					startActivity(mIntent);

				} catch (Exception e) {
					Tools.printStackTrace("DownLoadService", e);
					ApplicationUtils.toastMakeTextLong("网络不给力，《"
							+ appName + "》下载失败");
					serviceMap.remove(downLoadUrlkey);
				}
			}
			// The last task to leave the map stops the service here.
			if (isEmpty()) {
				stopSelf();
			}
		}

		/**
		 * 下载文件
		 * 
		 * @param httpUrl
		 * @return 下载文件的大小，失败返回0
		 * @throws Exception
		 */
		private long downloadUpdateFile(String httpUrl) throws Exception {
			int downloadSize = 0;

			URL url;
			HttpURLConnection httpConnection = null;
			InputStream is = null;

			// 连接超时10秒，读取超时20秒
			try {
				url = new URL(httpUrl);

				httpConnection = (HttpURLConnection) url.openConnection();
				httpConnection.setRequestProperty("User-Agent",
						"PacificHttpClient");
				httpConnection.setConnectTimeout(10000);
				httpConnection.setReadTimeout(20000);

				// Only a 404 is treated as a failure here; other statuses go on to read the body.
				if (httpConnection.getResponseCode() == 404)
					throw new Exception("fail!");

				appSize = httpConnection.getContentLength();

				is = httpConnection.getInputStream();

				byte buffer[] = new byte[4096];
				int readsize = 0;
				long beginTime = System.currentTimeMillis();

				while ((readsize = is.read(buffer)) > 0) {

					fileOutputStream.write(buffer, 0, readsize);
					downloadSize += readsize;

					// 每隔一秒更新通知栏信息
					if ((System.currentTimeMillis() - beginTime) > 1000) {
						// Progress posts are throttled to one per second or less, each copying the
						// count into a final variable for the UI-thread runnable.
						beginTime = System.currentTimeMillis();
						if (isShowNotification()) {
							final int mSize = downloadSize;
							Utils.runOnUiThread(new Runnable() {
								public void run() {
									try {
										updateProgress(mSize);
									} catch (Exception e) {
									}
								}
							});
						}
					}
				}
			} catch (Exception e) {
				throw e;
			} finally {

				if (httpConnection != null) {
					httpConnection.disconnect();
				}
				if (is != null) {
					is.close();
				}
				// Closed and nulled here so the stream is released even when the download throws.
				if (fileOutputStream != null) {
					fileOutputStream.flush();
					fileOutputStream.close();
					fileOutputStream = null;
				}

			}

			// 将临时文件重命名为安装包文件
			File appFile = new File(downloadPath);

			if (tempDownloadFile != null && tempDownloadFile.exists()) {
				// Success returns the renamed file's length; a failed rename or a missing temp
				// file returns 0.
				if (tempDownloadFile.renameTo(appFile)) {
					return appFile.length();
				}
			}

			return 0;
		}

		private boolean isShowNotification() {
			// Also requires the manager, because only prepareNotification assigns it.
			return mIsShowNotification && updateNotificationManager != null;
		}
	}
}
