/*
 * Holds process-wide Android state behind static members. init stores the Application, opens the
 * UserInfo SharedPreferences and reads the screen size, and getAppInstance runs init itself
 * through ActivityThread when nothing has called it yet. The activities list serves as the stack
 * of live screens for getCurrentActivity, returnLogin and exit. Toasts and other UI work go
 * through runOnMainThread and a lazily created main-looper Handler, so the toast methods can be
 * called from any thread.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.graphics.Rect;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.LoginActivity;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 应用程序全局工具：应用实例、全局SharedPreferences、活动栈、屏幕尺寸、提示、退出与返回登录。
 * init(Application) 必须在任何类使用 Global 或 SPUtil 之前由 MyApp.onCreate 调用。
 */
public class ApplicationUtils {

	private static final String TAG = "ApplicationUtils";

	/** 全局SharedPreferences的文件名（登录信息与全局设置都保存在这里） */
	public static final String SP_NAME = "UserInfo";

	/** 应用实例 */
	private static Application mApplication = null;

	/** 全局SharedPreferences，即 "UserInfo" */
	public static SharedPreferences readSP = null;

	/** 当前存活的Activity（由Base*Activity在onCreate加入、onDestroy移除），最后一个在最上面 */
	public static List<Activity> activities = Collections.synchronizedList(new ArrayList<Activity>());

	/** 是否四川平台（Global.initGlobalValues设置） */
	public static boolean isSichuan = false;

	/**
	 * Cached pixel size; zero or less means it has not been read yet, which makes the getters read
	 * it again.
	 */
	private static int screenWidth = 0;
	private static int screenHeight = 0;

	private static Handler mMainHandler = null;

	/**
	 * 初始化：应用实例、readSP、活动栈、屏幕尺寸。不触碰Global和SPUtil。
	 */
	public static void init(Application application) {
		mApplication = application;
		readSP = application.getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
		// Only replaces the list when it was set to null; an existing list and its activities are
		// kept.
		if (activities == null) {
			activities = Collections.synchronizedList(new ArrayList<Activity>());
		}
		initScreenSize(application);
	}

	private static void initScreenSize(Context context) {
		try {
			// Read once at init; later changes such as rotation are not picked up while the cached
			// values stay positive.
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			screenWidth = dm.widthPixels;
			screenHeight = dm.heightPixels;
		} catch (Exception e) {
			Log.e(TAG, "initScreenSize", e);
		}
	}

	/**
	 * 应用实例。init之前调用时从ActivityThread取当前应用并补做初始化。
	 */
	public static Application getAppInstance() {
		if (mApplication == null) {
			try {
				// Calls ActivityThread.currentApplication through reflection. On success the full
				// init runs; on any Throwable the error is logged and null may be returned.
				Object app = Class.forName("android.app.ActivityThread")
						.getMethod("currentApplication").invoke(null);
				if (app instanceof Application) {
					init((Application) app);
				}
			} catch (Throwable e) {
				Log.e(TAG, "getAppInstance", e);
			}
		}
		return mApplication;
	}

	static Handler getMainHandler() {
		// Created on first use and bound to the main looper, so posted runnables always run on the
		// UI thread.
		if (mMainHandler == null) {
			mMainHandler = new Handler(Looper.getMainLooper());
		}
		return mMainHandler;
	}

	static boolean isMainThread() {
		return Looper.myLooper() == Looper.getMainLooper();
	}

	/** 在主线程执行：已在主线程时立即执行，否则投递到主线程 */
	static void runOnMainThread(Runnable runnable) {
		if (runnable == null)
			return;
		if (isMainThread()) {
			// On the main thread the runnable runs synchronously before this call returns; on
			// other threads it is only queued.
			runnable.run();
		} else {
			getMainHandler().post(runnable);
		}
	}

	/** 当前最上面的Activity，没有时返回null */
	public static Activity getCurrentActivity() {
		// Locks the synchronized list itself, which is its own mutex, so size() and get() see the
		// same list state.
		synchronized (activities) {
			if (activities.size() == 0)
				return null;
			return activities.get(activities.size() - 1);
		}
	}

	public static boolean isSDK4_0_More() {
		return Build.VERSION.SDK_INT >= 14;
	}

	public static int getScreenWidth() {
		if (screenWidth <= 0 && getAppInstance() != null)
			initScreenSize(mApplication);
		return screenWidth;
	}

	public static int getScreenHeight() {
		if (screenHeight <= 0 && getAppInstance() != null)
			initScreenSize(mApplication);
		return screenHeight;
	}

	/**
	 * Activity窗口可见区域的高度（不含状态栏），窗口尚未布局时用屏幕高度减状态栏高度
	 */
	public static int getWindowHeight(Activity activity) {
		int height = 0;
		try {
			Rect rect = new Rect();
			activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(rect);
			height = rect.height();
		} catch (Exception e) {
			Log.e(TAG, "getWindowHeight", e);
		}
		if (height <= 0) {
			// Fallback when the frame is empty, for example before layout: the screen height minus
			// Tools.getInternalDimensionSize().
			height = getScreenHeight() - Tools.getInternalDimensionSize();
		}
		return height;
	}

	/**
	 * 应用名称（应用标签），取不到时用 R.string.app_main
	 */
	public static String getAppName() {
		Application app = getAppInstance();
		if (app == null)
			return "";
		try {
			ApplicationInfo info = app.getApplicationInfo();
			CharSequence label = info.loadLabel(app.getPackageManager());
			// An empty label falls through to the app_main string resource.
			if (!TextUtils.isEmpty(label))
				return label.toString();
		} catch (Exception e) {
			Log.e(TAG, "getAppName", e);
		}
		try {
			return app.getString(R.string.app_main);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 当前平台的显示名称（平台名，未初始化平台时为服务名）
	 */
	public static String getServerName() {
		if (!TextUtils.isEmpty(Global.appName))
			return Global.appName;
		// Global.appName wins when it is not empty; a null serverName gives an empty string.
		return Global.serverName == null ? "" : Global.serverName;
	}

	/** 短提示，可在任意线程调用 */
	public static void toastMakeText(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	/** 短提示（字符串资源id），可在任意线程调用 */
	public static void toastMakeText(int resId) {
		// getResText can return null, and showToast drops null or empty text, so a bad id shows
		// nothing.
		showToast(getResText(resId), Toast.LENGTH_SHORT);
	}

	/** 长提示，可在任意线程调用 */
	public static void toastMakeTextLong(String text) {
		showToast(text, Toast.LENGTH_LONG);
	}

	/** 长提示（字符串资源id），可在任意线程调用 */
	public static void toastMakeTextLong(int resId) {
		showToast(getResText(resId), Toast.LENGTH_LONG);
	}

	public static void showNLToast(String text) {
		showToast(text, Toast.LENGTH_SHORT);
	}

	/**
	 * 资源文本。只有字符串类资源按文本取出，其他类型（例如被当作文本传入的dimen）返回null。
	 */
	static String getResText(int resId) {
		Application app = getAppInstance();
		if (app == null || resId == 0)
			return null;
		try {
			String type = app.getResources().getResourceTypeName(resId);
			// Any resource type other than string gives null, so a dimen or color id passed as
			// text is ignored.
			if (!"string".equals(type))
				return null;
			return app.getResources().getText(resId).toString();
		} catch (Exception e) {
			Log.e(TAG, "getResText " + resId, e);
			return null;
		}
	}

	private static void showToast(final String text, final int duration) {
		if (TextUtils.isEmpty(text))
			return;
		final Application app = getAppInstance();
		// Before any Application is known, the text is only logged.
		if (app == null) {
			Log.i(TAG, "toast: " + text);
			return;
		}
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				try {
					// Uses the application context, so the toast does not depend on any activity
					// being alive.
					Toast.makeText(app, text, duration).show();
				} catch (Exception e) {
					Log.e(TAG, "toast", e);
				}
			}
		});
	}

	/** 振动提示 */
	public static void vibrate() {
		try {
			// Without an application instance this line throws and the catch logs it; the
			// vibration lasts 300 ms.
			Vibrator vibrator = (Vibrator) getAppInstance().getSystemService(Context.VIBRATOR_SERVICE);
			if (vibrator != null && vibrator.hasVibrator())
				vibrator.vibrate(300);
		} catch (Exception e) {
			Log.e(TAG, "vibrate", e);
		}
	}

	/** 记录当前功能界面，进程被杀后主面板据此恢复（SPUtil "lastActivity"） */
	public static void saveLastActivity(Class<?> cls) {
		try {
			SPUtil.setValue("lastActivity", cls == null ? "" : cls.getName());
		} catch (Exception e) {
			Log.e(TAG, "saveLastActivity", e);
		}
	}

	/**
	 * 进程被系统杀死后恢复某个界面时（内存中没有用户，也没有存活的界面）回到主面板，
	 * 主面板以 returnPanel=true 读回保存的用户并恢复最后的功能界面。
	 * 应用仍在运行（例如从登录页打开的网页）时什么也不做。
	 */
	public static void beKilledReturnMainPanel() {
		// A live activity means the process was not restarted, so nothing is done.
		if (activities.size() > 0)
			return;
		Application app = getAppInstance();
		if (app == null)
			return;
		try {
			Intent intent = new Intent(app, MainPanelActivity.class);
			intent.putExtra("returnPanel", true);
			// NEW_TASK is needed because the start comes from the application context rather than
			// from an activity.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			app.startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "beKilledReturnMainPanel", e);
		}
	}

	/**
	 * 返回登录页（例如下载时网络不可用）。已经在登录页时不再重复打开。
	 */
	public static void returnLogin() {
		if (getCurrentActivity() instanceof LoginActivity)
			return;
		returnLogin(0, null);
	}

	/**
	 * 延时 delayMillis 后关闭所有界面并打开登录页。extras 会带给登录页，并总是带上 returnLogin=true。
	 */
	public static void returnLogin(int delayMillis, Bundle extras) {
		// The extras are copied so the caller's Bundle is not changed; returnLogin is set last and
		// overrides any value the caller passed.
		final Bundle bundle = extras == null ? new Bundle() : new Bundle(extras);
		bundle.putBoolean("returnLogin", true);
		getMainHandler().postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					Utils.dismissProgressDialog();
					Application app = getAppInstance();
					Intent intent = new Intent(app, LoginActivity.class);
					intent.putExtras(bundle);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
					app.startActivity(intent);
					// Runs after startActivity on the main thread; the login screen cannot be
					// created until this runnable returns, so it is not among the activities
					// finished here.
					finishAllActivities();
				} catch (Exception e) {
					Log.e(TAG, "returnLogin", e);
				}
			}
		}, Math.max(0, delayMillis));
	}

	private static void finishAllActivities() {
		List<Activity> copy;
		synchronized (activities) {
			// Copied under the list lock so finishing happens outside it, and removals by the
			// activities do not disturb the loop.
			copy = new ArrayList<Activity>(activities);
		}
		for (Activity activity : copy) {
			try {
				if (activity != null && !activity.isFinishing())
					activity.finish();
			} catch (Exception e) {
				Log.e(TAG, "finish " + activity, e);
			}
		}
	}

	/**
	 * 退出应用：关闭所有界面后结束进程
	 */
	public static void exit() {
		runOnMainThread(new Runnable() {
			@Override
			public void run() {
				Utils.dismissProgressDialog();
				finishAllActivities();
				// The process is killed 300 ms after finish() has been called on every activity,
				// not at once.
				getMainHandler().postDelayed(new Runnable() {
					@Override
					public void run() {
						try {
							android.os.Process.killProcess(android.os.Process.myPid());
						} catch (Throwable e) {
							Log.e(TAG, "exit", e);
						}
					}
				}, 300);
			}
		});
	}
}
