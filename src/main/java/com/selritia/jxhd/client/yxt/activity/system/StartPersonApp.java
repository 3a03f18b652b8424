/*
 * Runs without a screen of its own: it removes the given notification, then either launches the
 * named package or starts DownLoadService with the download address, and it finishes in every
 * case.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.DownLoadService;
import com.selritia.jxhd.client.yxt.util.Tools;

/**
 * 系统消息通知（UserInfoService 中 CMD 60102 的消息）的点击目标：消息指向一个应用（CompPKG），
 * 已安装则打开它，否则按 downLoadUrl 在后台下载安装包。点击后该通知（noticeId）被移除。
 */
public class StartPersonApp extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// getInt defaults to 0, which cancelNotice treats as no notification to remove.
			cancelNotice(bundle.getInt("noticeId", 0));
			openOrDownload(bundle.getString("CompPKG"), bundle.getString("downLoadUrl"),
					bundle.getString("noticeContent"));
		}
		finish();
	}

	private void cancelNotice(int noticeId) {
		if (noticeId != 0) {
			NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancel(noticeId);
			}
		}
	}

	private void openOrDownload(String compPkg, String downLoadUrl, String noticeContent) {
		try {
			Intent launch = TextUtils.isEmpty(compPkg) ? null : getPackageManager()
					.getLaunchIntentForPackage(compPkg);
			if (launch != null) {
				// NEW_TASK opens the other app in its own task instead of on top of this finishing
				// activity.
				launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(launch);
			} else if (!TextUtils.isEmpty(downLoadUrl)) {
				Intent service = new Intent(this, DownLoadService.class);
				// Without a package name, the notification text names the download.
				service.putExtra("appName", TextUtils.isEmpty(compPkg) ? noticeContent : compPkg);
				service.putExtra("downLoadUrl", downLoadUrl);
				service.putExtra("isShowNotification", true);
				startService(service);
				ApplicationUtils.toastMakeText("开始下载…");
			} else {
				ApplicationUtils.toastMakeText("应用未安装");
			}
		} catch (Exception e) {
			Tools.printStackTrace("StartPersonApp", e);
		}
	}
}
