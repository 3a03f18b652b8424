/*
 * Builds ACTION_SEND intents for text, links and images, opens them in the system chooser with
 * startActivityForResult, and tells a listener the outcome when the Activity forwards its result.
 * startShare stores the listener and handleActivityResult takes and clears it, so only the latest
 * share's listener is notified, and each at most once. Image paths go through getLocalImage, which
 * accepts a local file or the cached copy of an http address, then getShareUri, which picks the
 * URI form by target SDK.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.umeng.socialize.controller.listener.SocializeListeners;

import java.io.File;

/**
 * 分享：用系统的分享选择器（Intent.ACTION_SEND）把文字或图片交给用户选的应用。
 * 每个 Activity 一个实例（BaseActivity.initNLShareUtil），选择器的返回由 handleActivityResult 接收。
 * <p>
 * 图片以 Uri 交给对方应用：targetSdkVersion 低于 24 时用 file:// Uri；
 * 更高时 file:// 会被系统拒绝，改为先把图片登记到系统图库（MediaStore）再用其 content:// Uri。
 */
public class NLCommonShareUtil {

	/** 分享选择器的请求码（FragmentActivity 只允许低 16 位） */
	public static final int REQUEST_SHARE = 0x7E01;

	/** 成功时交给 SnsPostListener.onComplete 的状态码 */
	public static final int STATUS_SUCCESS = 200;

	private final Activity activity;
	/**
	 * Set when a chooser opens and cleared on its result or on a failed start; a second share
	 * before the first result replaces it.
	 */
	private SocializeListeners.SnsPostListener mSnsPostListener;

	private NLCommonShareUtil(Activity activity) {
		this.activity = activity;
	}

	/**
	 * @return 绑定到该 Activity 的分享工具（每次调用新建，由调用方保存）
	 */
	public static NLCommonShareUtil getInstance(Activity activity) {
		return new NLCommonShareUtil(activity);
	}

	/**
	 * 由 Activity.onActivityResult 转交；只处理本类发出的分享请求，
	 * 并通知 openShare 时给出的监听：对方应用返回 RESULT_OK 时状态码 200，否则为 resultCode
	 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		// Results with other request codes are ignored, so the Activity can forward every result
		// here.
		if (requestCode != REQUEST_SHARE) {
			return;
		}
		// Cleared before the call, so a listener that starts another share inside onComplete keeps
		// its new listener.
		SocializeListeners.SnsPostListener listener = mSnsPostListener;
		mSnsPostListener = null;
		if (listener != null) {
			// RESULT_OK (-1) becomes 200; RESULT_CANCELED (0) is passed on as 0.
			listener.onComplete(null, resultCode == Activity.RESULT_OK ? STATUS_SUCCESS : resultCode, null);
		}
	}

	/**
	 * 分享一段文字
	 */
	public void openShare(String content) {
		openShare(null, null, content, null, null);
	}

	/**
	 * 分享链接、标题、内容和一张图片
	 * @param targetUrl 链接，附在内容之后；可为空
	 * @param title 标题（邮件等应用的主题），为空时用平台名称
	 * @param content 内容
	 * @param imageUrl 图片：http 地址（已缓存到本地时才附上）或本地路径；可为空
	 * @param listener 分享开始（选择器打开）与结束时的通知；可为 null
	 */
	public void openShare(String targetUrl, String title, String content, String imageUrl,
			SocializeListeners.SnsPostListener listener) {
		// Content comes first, then the link on its own line: content "Hi" plus a link gives "Hi",
		// a newline, then the link. Either one alone is used as is.
		StringBuilder text = new StringBuilder();
		if (!TextUtils.isEmpty(content)) {
			text.append(content);
		}
		if (!TextUtils.isEmpty(targetUrl)) {
			if (text.length() > 0) {
				text.append('\n');
			}
			text.append(targetUrl);
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, TextUtils.isEmpty(title) ? Global.appName : title);
		intent.putExtra(Intent.EXTRA_TEXT, text.toString());

		File imageFile = getLocalImage(imageUrl);
		// If the image is missing or no URI can be made, the share still goes out as text/plain
		// with the same subject and text.
		if (imageFile != null) {
			Uri uri = getShareUri(imageFile);
			if (uri != null) {
				// The text stays in EXTRA_TEXT next to the image, and the read grant lets the
				// receiving app open a content URI.
				intent.setType("image/*");
				intent.putExtra(Intent.EXTRA_STREAM, uri);
				intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			}
		}
		startShare(intent, listener);
	}

	/**
	 * 分享图片
	 * @param path http 地址（须已缓存到本地）或本地路径
	 */
	public void openShareImage(String path) {
		// An http image that is not cached yet gives null here, so the user is asked to retry
		// rather than a remote address being shared.
		File file = getLocalImage(path);
		if (file == null) {
			ApplicationUtils.toastMakeText("图片还未下载完成，请稍后再分享");
			return;
		}
		openShareImage(file);
	}

	/**
	 * 分享一个本地图片文件
	 */
	public void openShareImage(File file) {
		if (file == null || !file.isFile()) {
			ApplicationUtils.toastMakeText("图片不存在，无法分享");
			return;
		}
		Uri uri = getShareUri(file);
		if (uri == null) {
			ApplicationUtils.toastMakeText("图片无法分享");
			return;
		}
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, uri);
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		startShare(intent, null);
	}

	private void startShare(Intent intent, SocializeListeners.SnsPostListener listener) {
		try {
			// Set before the launch, and cleared again in both catch blocks so a failed start
			// leaves no listener waiting.
			mSnsPostListener = listener;
			activity.startActivityForResult(Intent.createChooser(intent, "分享到"), REQUEST_SHARE);
			if (listener != null) {
				// onStart is called only once the chooser has been launched without throwing.
				listener.onStart();
			}
		} catch (ActivityNotFoundException e) {
			mSnsPostListener = null;
			ApplicationUtils.toastMakeText("没有可以分享的应用");
		} catch (Exception e) {
			mSnsPostListener = null;
			Tools.printStackTrace(activity, e);
			ApplicationUtils.toastMakeText("分享失败");
		}
	}

	/**
	 * @return 图片的本地文件；http 地址取本地缓存；没有时为 null
	 */
	private File getLocalImage(String imageUrl) {
		if (TextUtils.isEmpty(imageUrl)) {
			return null;
		}
		String path = imageUrl;
		// For addresses Tools.isHttpUrl accepts, the file is used only when Utils.isFileLocalExist
		// reports it, at the path from Utils.getpath; any other string is taken as a file path.
		if (Tools.isHttpUrl(imageUrl)) {
			if (!Utils.isFileLocalExist(imageUrl)) {
				return null;
			}
			path = Utils.getpath(imageUrl);
		}
		if (TextUtils.isEmpty(path)) {
			return null;
		}
		File file = new File(path);
		// Directories and missing paths give null.
		return file.isFile() ? file : null;
	}

	private Uri getShareUri(File file) {
		// Below target 24 (N) a file URI is returned as is. From 24 up the image is inserted into
		// the system image store and that content URI is shared, which adds a gallery entry on
		// every share.
		if (activity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.N) {
			return Uri.fromFile(file);
		}
		try {
			String uri = MediaStore.Images.Media.insertImage(activity.getContentResolver(),
					file.getAbsolutePath(), file.getName(), null);
			// insertImage returns null on failure, which callers treat as an image that cannot be
			// shared.
			return uri == null ? null : Uri.parse(uri);
		} catch (Exception e) {
			Tools.printStackTrace(activity, e);
			return null;
		}
	}
}
