/*
 * Static helpers that the rest of the client calls directly: logging, network and device checks,
 * text-field validation with inline errors, date formatting against a server-corrected clock,
 * code-built confirm dialogs, small view animations, cache files and QR images. Shared static
 * state is limited to the server-time offset, the last accepted click time and one length watcher
 * per EditText; read marks and guide counts are kept through SPUtil. Dialog builders create the
 * content first and the Dialog afterwards, passing a one-element array so that button listeners
 * can dismiss a dialog that did not exist yet when they were attached. Methods that show UI post
 * to the main thread through ApplicationUtils.runOnMainThread and return at once.
 */
package com.selritia.jxhd.client.yxt.util;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.CallLog;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.ScrollView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.client.yxt.service.PanelService;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Pattern;

/**
 * 通用工具：日志、网络、输入框校验、日期格式、对话框、动画、文件、已读标记、二维码等。
 */
public class Tools {

	/**
	 * Fallback log tag when a caller gives no usable tag.
	 */
	private static final String TAG = "Tools";

	// ================================================================== 日志

	/**
	 * 记录异常。tag 为字符串时直接作为标签，否则用其类名（Activity、Context、监听器等）。
	 */
	public static void printStackTrace(Object tag, Throwable e) {
		// A String tag is used as is, any other object gives its simple class name, and null gives
		// TAG; an empty string also falls back to TAG on the log line.
		String name;
		if (tag instanceof String)
			name = (String) tag;
		else if (tag != null)
			name = tag.getClass().getSimpleName();
		else
			name = TAG;
		Log.e(TextUtils.isEmpty(name) ? TAG : name, e == null ? "null" : String.valueOf(e.getMessage()), e);
	}

	public static void debugLog(String msg) {
		Log.d(TAG, String.valueOf(msg));
	}

	public static void log_i(String tag, String msg) {
		Log.i(tag, String.valueOf(msg));
	}

	/** 打印Bundle内容 */
	public static void printBundle(Bundle bundle) {
		if (bundle == null) {
			Log.d(TAG, "Bundle: null");
			return;
		}
		StringBuilder sb = new StringBuilder("Bundle{");
		for (String key : bundle.keySet()) {
			sb.append(key).append('=').append(bundle.get(key)).append(", ");
		}
		sb.append('}');
		Log.d(TAG, sb.toString());
	}

	/** 收集设备与版本信息（写入日志） */
	public static HashMap<String, String> collectDeviceInfo() {
		// A failure to read package info is logged, but the Build fields below are still
		// collected, so the map is never empty.
		HashMap<String, String> info = new HashMap<String, String>();
		try {
			Application app = ApplicationUtils.getAppInstance();
			PackageInfo pi = app.getPackageManager().getPackageInfo(app.getPackageName(), 0);
			if (pi != null) {
				info.put("versionName", String.valueOf(pi.versionName));
				info.put("versionCode", String.valueOf(pi.versionCode));
			}
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
		info.put("MODEL", Build.MODEL);
		info.put("MANUFACTURER", Build.MANUFACTURER);
		info.put("BRAND", Build.BRAND);
		info.put("SDK_INT", String.valueOf(Build.VERSION.SDK_INT));
		info.put("RELEASE", String.valueOf(Build.VERSION.RELEASE));
		Log.i(TAG, "device: " + info);
		return info;
	}

	public static void threadSleep(long millis) {
		if (millis <= 0)
			return;
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			// Restores the interrupt flag that Thread.sleep cleared, so callers can still see the
			// interruption.
			Thread.currentThread().interrupt();
		}
	}

	// ================================================================== 网络与设备

	private static NetworkInfo getActiveNetworkInfo() {
		try {
			ConnectivityManager cm = (ConnectivityManager) ApplicationUtils.getAppInstance().getSystemService(
					Context.CONNECTIVITY_SERVICE);
			// Any failure reading connectivity is reported as no active network, so the checks
			// below return false instead of throwing.
			return cm == null ? null : cm.getActiveNetworkInfo();
		} catch (Exception e) {
			printStackTrace(TAG, e);
			return null;
		}
	}

	/** 网络是否可用 */
	public static boolean isNetworkAvailable() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** 网络是否可用，不可用时提示 */
	public static boolean isNetworkAvailableAndshowMsg() {
		boolean available = isNetworkAvailable();
		if (!available)
			ApplicationUtils.toastMakeText(R.string.NETWORK_ERROR);
		return available;
	}

	/** 网络是否可用，不可用时弹出设置网络的对话框 */
	public static boolean isNetworkAvailableAndshowSetNetworkDialog(final Activity activity) {
		boolean available = isNetworkAvailable();
		if (!available && activity != null) {
			// The method returns at once; the dialog is posted to the main thread, and the user's
			// choice does not change the returned value.
			ApplicationUtils.runOnMainThread(new Runnable() {
				@Override
				public void run() {
					// The activity may have finished before the posted runnable runs, and a dialog
					// cannot be shown on it then.
					if (activity.isFinishing())
						return;
					new AlertDialog.Builder(activity).setTitle("网络不可用").setMessage("当前网络不可用，是否设置网络？")
							.setPositiveButton("设置", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									try {
										activity.startActivity(new Intent(Settings.ACTION_WIRELESS_SETTINGS));
									} catch (Exception e) {
										printStackTrace(activity, e);
									}
								}
							}).setNegativeButton("取消", null).show();
				}
			});
		}
		return available;
	}

	/** 当前是否wifi网络 */
	public static boolean isWifiNetwork() {
		NetworkInfo info = getActiveNetworkInfo();
		return info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI;
	}

	/** 设备标识：IMEI，取不到时用ANDROID_ID */
	@SuppressWarnings("deprecation")
	public static String getIMEI() {
		Application app = ApplicationUtils.getAppInstance();
		String id = null;
		try {
			// getDeviceId can throw when the phone permission is missing, hence the Throwable
			// catch. Any failure or empty id falls through to ANDROID_ID, and the method returns
			// "" rather than null when both fail.
			TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null)
				id = tm.getDeviceId();
		} catch (Throwable e) {
			id = null;
		}
		if (TextUtils.isEmpty(id)) {
			try {
				id = Settings.Secure.getString(app.getContentResolver(), Settings.Secure.ANDROID_ID);
			} catch (Throwable e) {
				id = null;
			}
		}
		return id == null ? "" : id;
	}

	/** 是否有外部存储 */
	public static boolean isExistSDCard() {
		try {
			return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * 帐号能否登录的电信卡检查：平台不要求检查时总是true；否则向服务器核对（CMD 10013，结果按帐号缓存）。
	 * 在主线程调用时，检查放在后台线程并等待其结果。
	 */
	public static boolean isTelecomCard(final Activity activity, final String account) {
		// When the platform flag is off, every account passes without contacting the server.
		if (!Global.isCheckTelecomCard)
			return true;
		// A one-element array lets the runnable, possibly on another thread, hand its result back.
		final boolean[] result = new boolean[1];
		Runnable check = new Runnable() {
			@Override
			public void run() {
				LoginService service = new LoginService();
				service.activity = activity;
				result[0] = service.getAccountTelecomCard(account);
			}
		};
		// On the main thread the server call runs on a new thread and the caller waits up to 20
		// seconds. If the call has not finished by then, result[0] is still false and the account
		// is treated as failing the check. Off the main thread the check runs inline.
		if (Looper.myLooper() == Looper.getMainLooper()) {
			Thread thread = new Thread(check);
			thread.start();
			try {
				thread.join(20000);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		} else {
			check.run();
		}
		if (!result[0])
			ApplicationUtils.toastMakeTextLong("该帐号未通过电信卡验证，不能登录");
		return result[0];
	}

	/** 临时用户没有权限的提示 */
	public static void temporaryUserNoPermissionMsg() {
		ApplicationUtils.toastMakeTextLong(R.string.temporary_user_no_permission_msg);
	}

	/** 客服电话 */
	public static String getServerPhone() {
		try {
			return ApplicationUtils.getAppInstance().getString(
					ApplicationUtils.isSichuan ? R.string.server_phone_sichuan : R.string.server_phone);
		} catch (Exception e) {
			printStackTrace(TAG, e);
			return "";
		}
	}

	/** 把主面板调到前台 */
	public static void getPanel(Context context) {
		try {
			Intent intent = new Intent(context, MainPanelActivity.class);
			// NEW_TASK lets this start from a non-Activity context; CLEAR_TOP with SINGLE_TOP
			// reuses an existing panel instance and removes the activities above it.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
					| Intent.FLAG_ACTIVITY_SINGLE_TOP);
			context.startActivity(intent);
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
	}

	/** 是否存在（已安装并可启动）指定类名的Activity */
	public static boolean existActivity(Activity activity, String className) {
		try {
			Intent intent = new Intent();
			intent.setClassName(activity, className);
			// resolveActivity covers activities declared in the manifest. The second path requires
			// the class to load, with ClassNotFoundException landing in the catch and giving
			// false, and then queries again.
			if (intent.resolveActivity(activity.getPackageManager()) != null)
				return true;
			Class.forName(className);
			return activity.getPackageManager().queryIntentActivities(intent, 0).size() > 0;
		} catch (Throwable e) {
			return false;
		}
	}

	/** 用浏览器打开地址（下载） */
	public static void downloadByBrowser(Activity activity, String url) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			activity.startActivity(intent);
		} catch (Exception e) {
			printStackTrace(activity, e);
			ApplicationUtils.toastMakeText("没有可以打开该地址的浏览器");
		}
	}

	/** 安装apk文件 */
	public static void installApk(Activity activity, String path) {
		try {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			printStackTrace(activity, e);
			// On failure the path is shown so the user can find the package.
			ApplicationUtils.toastMakeTextLong("无法打开安装程序，安装包位于：" + path);
		}
	}

	/** 给多个号码（逗号分隔）发送短信 */
	public static void sendMsg(String numbers, String content) {
		if (TextUtils.isEmpty(numbers) || TextUtils.isEmpty(content))
			return;
		SmsManager smsManager = SmsManager.getDefault();
		// The message is split once into SMS-sized parts, and the same parts go to every
		// recipient.
		ArrayList<String> parts = smsManager.divideMessage(content);
		// Separators are runs of ASCII commas, full-width commas, ASCII semicolons and whitespace,
		// so "a,b，c d" gives a, b, c and d; empty pieces, such as one before a leading separator,
		// are skipped.
		for (String number : numbers.split("[,;，\\s]+")) {
			if (TextUtils.isEmpty(number))
				continue;
			smsManager.sendMultipartTextMessage(number, null, parts, null, null);
		}
	}

	/** 复制文本到剪贴板 */
	public static void copyToClipboard(Context context, String text) {
		try {
			ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
			// A null text is copied as an empty string.
			cm.setPrimaryClip(ClipData.newPlainText("text", text == null ? "" : text));
			ApplicationUtils.toastMakeText("已复制到剪贴板");
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
	}

	// ================================================================== 尺寸

	public static int dip2px(float dp) {
		float density = ApplicationUtils.getAppInstance().getResources().getDisplayMetrics().density;
		// Adding 0.5 before truncating rounds to the nearest pixel: 25 dp at density 1.5 is 37.5,
		// plus 0.5 gives 38 px.
		return (int) (dp * density + 0.5f);
	}

	public static int sp2px(float sp) {
		float scaledDensity = ApplicationUtils.getAppInstance().getResources().getDisplayMetrics().scaledDensity;
		return (int) (sp * scaledDensity + 0.5f);
	}

	/** 状态栏高度 */
	public static int getInternalDimensionSize() {
		try {
			Resources res = ApplicationUtils.getAppInstance().getResources();
			int id = res.getIdentifier("status_bar_height", "dimen", "android");
			if (id > 0)
				return res.getDimensionPixelSize(id);
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
		// Used when the platform dimension is missing or fails to load: 25 dp converted with
		// dip2px.
		return dip2px(25);
	}

	// ================================================================== 文本与输入框

	public static boolean isHttpUrl(String url) {
		if (url == null)
			return false;
		String u = url.trim().toLowerCase(Locale.US);
		return u.startsWith("http://") || u.startsWith("https://");
	}

	public static String getText(TextView tv) {
		if (tv == null || tv.getText() == null)
			return "";
		// Returns trimmed text, so whitespace-only input counts as empty in the isEmpty checks.
		return tv.getText().toString().trim();
	}

	public static String getText(NLEditText et) {
		return et == null ? "" : getText(et.getEditText());
	}

	public static boolean isEmpty(TextView tv) {
		return TextUtils.isEmpty(getText(tv));
	}

	public static boolean isEmpty(NLEditText et) {
		// A null NLEditText counts as empty.
		return et == null || isEmpty(et.getEditText());
	}

	/** 为空时在输入框上提示 msg 并返回true */
	public static boolean isEmpty(TextView tv, String msg) {
		if (isEmpty(tv)) {
			setEidtTextError(tv, msg);
			return true;
		}
		return false;
	}

	public static boolean isEmpty(NLEditText et, String msg) {
		// A null NLEditText counts as empty, but no error can be shown on it.
		return et == null || isEmpty(et.getEditText(), msg);
	}

	/**
	 * 依次检查，遇到第一个空的输入框时用它的提示文字(hint)提示并返回true
	 */
	public static boolean isEmptyShowHint(View... views) {
		if (views == null)
			return false;
		// Fields are checked in argument order; null and non-text views are skipped, and only the
		// first empty field gets the error.
		for (View v : views) {
			TextView tv = toTextView(v);
			if (tv == null)
				continue;
			if (isEmpty(tv)) {
				CharSequence hint = tv.getHint();
				// When the inner field of an NLEditText has no hint, it borrows the hint of the
				// first other descendant TextView that has one; if none is found, the generic
				// message is used.
				if (TextUtils.isEmpty(hint) && v instanceof NLEditText) {
					TextView title = findFirstTextView((NLEditText) v, tv);
					hint = title == null ? null : title.getHint();
				}
				setEidtTextError(tv, TextUtils.isEmpty(hint) ? "不能为空" : hint.toString());
				return true;
			}
		}
		return false;
	}

	/** 是否全部为空 */
	public static boolean isAllEmpty(View... views) {
		if (views == null)
			return true;
		// Views that are neither TextView nor NLEditText are ignored, and a null array counts as
		// all empty.
		for (View v : views) {
			TextView tv = toTextView(v);
			if (tv != null && !isEmpty(tv))
				return false;
		}
		return true;
	}

	private static TextView toTextView(View v) {
		// NLEditText is tested first, so its inner EditText is returned rather than the wrapper.
		if (v instanceof NLEditText)
			return ((NLEditText) v).getEditText();
		if (v instanceof TextView)
			return (TextView) v;
		return null;
	}

	private static TextView findFirstTextView(ViewGroup group, TextView exclude) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			// Depth-first search: a matching child wins before the subtrees of later siblings are
			// searched, and the excluded input field is skipped.
			if (child instanceof TextView && child != exclude && !TextUtils.isEmpty(((TextView) child).getHint()))
				return (TextView) child;
			if (child instanceof ViewGroup) {
				TextView found = findFirstTextView((ViewGroup) child, exclude);
				if (found != null)
					return found;
			}
		}
		return null;
	}

	/** 在输入框上显示错误提示并取得焦点 */
	public static void setEidtTextError(TextView tv, String msg) {
		if (tv == null)
			return;
		// Focus moves first, so the user lands on the field that carries the error.
		tv.requestFocus();
		tv.setError(msg);
	}

	public static void setEidtTextError(NLEditText et, String msg) {
		if (et != null)
			setEidtTextError(et.getEditText(), msg);
	}

	public static void clearEidtTextError(TextView tv) {
		if (tv != null)
			tv.setError(null);
	}

	/** 光标移到文字末尾 */
	public static void setSelection(EditText... ets) {
		if (ets == null)
			return;
		for (EditText et : ets) {
			if (et != null && et.getText() != null)
				et.setSelection(et.getText().length());
		}
	}

	/**
	 * 给输入框加清除按钮（有文字时显示在右侧，点击清空）。每次文字变化后执行 onTextChanged（可为null）。
	 */
	public static void addClearToEditText(final Runnable onTextChanged, EditText... ets) {
		if (ets == null)
			return;
		for (final EditText et : ets) {
			if (et == null)
				continue;
			// Each field gets its own drawable instance; the touch listener compares against this
			// instance to know whether the clear icon is showing.
			final Drawable clear = et.getResources().getDrawable(android.R.drawable.ic_menu_close_clear_cancel);
			int size = dip2px(20);
			// Drawables passed to setCompoundDrawables need explicit bounds, here a 20 dp square.
			clear.setBounds(0, 0, size, size);
			// Sets the initial state, so text that is already filled in shows the icon.
			updateClearIcon(et, clear);
			et.addTextChangedListener(new TextWatcher() {
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					updateClearIcon(et, clear);
					if (onTextChanged != null)
						onTextChanged.run();
				}
			});
			et.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					// Index 2 of getCompoundDrawables is the right-hand drawable.
					Drawable right = et.getCompoundDrawables()[2];
					// A release inside the rightmost strip of icon width, measured inside the
					// right padding, clears the text. For example, width 600, padding 20 and icon
					// 40 give x ≥ 540. Only that touch is consumed; every other touch goes to
					// normal EditText handling.
					if (right == clear && event.getAction() == MotionEvent.ACTION_UP
							&& event.getX() >= et.getWidth() - et.getPaddingRight() - clear.getBounds().width()) {
						et.setText("");
						return true;
					}
					return false;
				}
			});
		}
	}

	private static void updateClearIcon(EditText et, Drawable clear) {
		Drawable[] ds = et.getCompoundDrawables();
		// A disabled field never shows the icon, so it cannot be cleared this way.
		boolean show = et.isEnabled() && et.getText() != null && et.getText().length() > 0;
		Drawable wanted = show ? clear : null;
		// Only the right-hand drawable is replaced; the left, top and bottom drawables are kept,
		// and nothing is set when the state has not changed.
		if (ds[2] != wanted)
			et.setCompoundDrawables(ds[0], ds[1], wanted, ds[3]);
	}

	/** 限制输入长度，并在 counter 中显示 "已输入/上限"（max<=0 不限制，只显示字数） */
	private static final WeakHashMap<EditText, TextWatcher> lengthWatchers = new WeakHashMap<EditText, TextWatcher>();

	/**
	 * Limits the length and keeps a counter showing "current/max", or only the count when max ≤ 0.
	 * setFilters replaces all existing input filters on the field. The WeakHashMap holds one
	 * watcher per EditText, so a repeat call removes the old watcher instead of stacking counters.
	 * Neither the map nor the watcher keeps the field or the counter alive.
	 */
	public static void setMaxTextLength(final EditText et, final TextView counter, final int max) {
		if (et == null)
			return;
		if (max > 0)
			et.setFilters(new InputFilter[] { new InputFilter.LengthFilter(max) });
		else
			et.setFilters(new InputFilter[0]);
		TextWatcher old = lengthWatchers.remove(et);
		if (old != null)
			et.removeTextChangedListener(old);
		final WeakReference<TextView> counterRef = new WeakReference<TextView>(counter);
		TextWatcher watcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				TextView c = counterRef.get();
				if (c != null)
					c.setText(max > 0 ? s.length() + "/" + max : String.valueOf(s.length()));
			}
		};
		lengthWatchers.put(et, watcher);
		et.addTextChangedListener(watcher);
		// Fills the counter immediately, since the watcher fires only on later edits; 12
		// characters with max 140 shows "12/140".
		updateCounter(et, counter, max);
	}

	private static void updateCounter(EditText et, TextView counter, int max) {
		if (counter == null)
			return;
		int len = et.getText() == null ? 0 : et.getText().length();
		counter.setText(max > 0 ? len + "/" + max : String.valueOf(len));
	}

	/** 文本可选择复制 */
	public static void setTextViewCanCopy(TextView tv) {
		if (tv != null)
			tv.setTextIsSelectable(true);
	}

	/** 长按复制文本 */
	public static void addOnLongClickListenerCopy(final TextView tv) {
		if (tv == null)
			return;
		tv.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				// Copies the text as it is at the moment of the long press, not when the listener
				// was registered.
				copyToClipboard(v.getContext(), tv.getText() == null ? "" : tv.getText().toString());
				return true;
			}
		});
	}

	public static void hideSoftInput(Activity activity) {
		if (activity == null)
			return;
		View focus = activity.getCurrentFocus();
		// With nothing focused, the decor view's window token is used so the keyboard can still be
		// hidden.
		if (focus == null && activity.getWindow() != null)
			focus = activity.getWindow().getDecorView();
		hideSoftInput(activity, focus);
	}

	public static void hideSoftInput(Activity activity, View view) {
		if (activity == null || view == null)
			return;
		try {
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		} catch (Exception e) {
			printStackTrace(activity, e);
		}
	}

	public static void showSoftInput(Activity activity, EditText et) {
		if (activity == null || et == null)
			return;
		try {
			et.requestFocus();
			InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null)
				imm.showSoftInput(et, InputMethodManager.SHOW_IMPLICIT);
		} catch (Exception e) {
			printStackTrace(activity, e);
		}
	}

	/** 中国大陆手机号 */
	public static boolean isPhoneNumber(String number) {
		if (number == null)
			return false;
		// Spaces and dashes are stripped first. The number must then have 11 digits, start with 1
		// and have a second digit from 3 to 9, so a spaced or dashed mobile number still matches.
		return Pattern.matches("^1[3-9]\\d{9}$", number.replaceAll("[\\s-]", ""));
	}

	/** 11位手机号分段显示：138-1234-5678 */
	public static String formatPhoneNumPartition(String number) {
		if (number == null)
			return "";
		String n = number.trim();
		// Only exactly 11 digits are split 3-4-4; anything else is returned trimmed but otherwise
		// unchanged.
		if (n.matches("\\d{11}"))
			return n.substring(0, 3) + "-" + n.substring(3, 7) + "-" + n.substring(7);
		return n;
	}

	/** 显示长度：汉字等非ASCII字符算1，ASCII字符算半个，向上取整 */
	public static int calculateLength(String text) {
		if (text == null)
			return 0;
		double len = 0;
		for (int i = 0; i < text.length(); i++) {
			// Characters below 128 count 0.5 and all others count 1, with the total rounded up:
			// "ab中" gives 2, and "abc" gives 1.5, rounded to 2.
			len += text.charAt(i) < 128 ? 0.5 : 1;
		}
		return (int) Math.ceil(len);
	}

	/** 全角字符转半角 */
	public static String ToDBC(String input) {
		if (input == null)
			return "";
		char[] c = input.toCharArray();
		for (int i = 0; i < c.length; i++) {
			// U+3000, the ideographic space, becomes an ASCII space. Full-width forms
			// U+FF01–U+FF5E map to ASCII U+0021–U+007E by subtracting 65248 (0xFEE0), so 'Ａ'
			// (U+FF21) becomes 'A'.
			if (c[i] == '\u3000') {
				c[i] = ' ';
			} else if (c[i] > '\uFF00' && c[i] < '\uFF5F') {
				c[i] = (char) (c[i] - 65248);
			}
		}
		return new String(c);
	}

	/** 中文标点换成英文标点，去掉特殊括号（使文字排版整齐） */
	public static String StringFilter(String str) {
		if (str == null)
			return "";
		String s = str.replaceAll("【", "[").replaceAll("】", "]").replaceAll("！", "!").replaceAll("：", ":");
		// The brackets 『 and 』 are removed outright rather than converted, and the result is
		// trimmed.
		return s.replaceAll("[『』]", "").trim();
	}

	/** 去掉HTML标签 */
	public static String delHTMLTag(String html) {
		if (html == null)
			return "";
		// Script and style blocks are removed together with their contents before the generic tag
		// pass, which would otherwise leave their code as text. (?is) makes the match
		// case-insensitive and lets . cross line breaks.
		String s = html.replaceAll("(?is)<script[^>]*?>.*?</script>", "");
		s = s.replaceAll("(?is)<style[^>]*?>.*?</style>", "");
		s = s.replaceAll("(?i)<br\\s*/?>", "\n");
		s = s.replaceAll("<[^>]+>", "");
		// &amp; is decoded last, so "&amp;lt;" ends as "&lt;" instead of being decoded twice into
		// "<".
		s = s.replace("&nbsp;", " ").replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&amp;", "&");
		return s.trim();
	}

	/** 两次点击间隔小于 millis 时为true（用于防止重复提交） */
	private static long lastClickTime = -1;

	/**
	 * Returns true when called again within millis of the last accepted click. Only calls that are
	 * not fast update lastClickTime, so a burst of taps is measured from the first tap, not the
	 * latest one. The very first call (lastClickTime −1) always passes, and a negative difference
	 * is not treated as fast. The method is synchronized so concurrent callers see one consistent
	 * timestamp.
	 */
	public static synchronized boolean isFastDoubleClick(long millis) {
		long now = SystemClock.elapsedRealtime();
		if (lastClickTime >= 0 && now - lastClickTime >= 0 && now - lastClickTime < millis) {
			return true;
		}
		lastClickTime = now;
		return false;
	}

	// ================================================================== 已读标记

	private static String readKey(Object key) {
		// setRead and isRead use the same key format; a null key becomes "isRead_null".
		return "isRead_" + String.valueOf(key);
	}

	private static final int COLOR_READ = 0xff999999;
	private static final int COLOR_UNREAD = 0xff333333;

	/** 标记为已读（按当前用户保存），并把给出的文字变成已读颜色 */
	public static void setRead(Object key, TextView... views) {
		try {
			SPUtil.setValue(readKey(key), true);
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
		if (views != null) {
			for (TextView tv : views) {
				if (tv != null)
					tv.setTextColor(COLOR_READ);
			}
		}
	}

	/** 是否已读；给出文字时按已读/未读设置颜色 */
	public static boolean isRead(Object key, TextView tv) {
		boolean read = false;
		try {
			// Read failures are logged and treated as unread.
			read = SPUtil.getValue(readKey(key), false);
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
		if (tv != null)
			tv.setTextColor(read ? COLOR_READ : COLOR_UNREAD);
		return read;
	}

	// ================================================================== 日期

	private static long serverTimeOffset = 0;
	/**
	 * serverTimeOffset is server time minus device time, in milliseconds. Until
	 * hasServerTimeOffset is set, the offset of 0 makes server time equal device time.
	 */
	private static boolean hasServerTimeOffset = false;

	private static String format(Date date, String pattern) {
		// A fresh SimpleDateFormat per call avoids sharing one across threads, since the class is
		// not thread-safe.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/** 本机日期 yyyy-MM-dd */
	public static String getLocalDate() {
		return format(new Date(), "yyyy-MM-dd");
	}

	/** 本机时间 yyyy-MM-dd HH:mm:ss */
	public static String getLocalDateTime() {
		return format(new Date(), "yyyy-MM-dd HH:mm:ss");
	}

	/**
	 * 服务器当前时间，按 pattern 格式化。refresh 为true（或从未取过）且不在主线程时向服务器取时间
	 * （CMD 10005），记下与本机的差值；取不到时用本机时间。
	 */
	public static String getServerTime(String pattern, boolean refresh) {
		// The network fetch is skipped on the main thread; there the last known offset, or 0, is
		// used even when refresh is true.
		if ((refresh || !hasServerTimeOffset) && Looper.myLooper() != Looper.getMainLooper()) {
			try {
				String time = new PanelService().getServerTime(refresh || !hasServerTimeOffset);
				Date date = Utils.parseDate(time);
				if (date != null) {
					// A server reading of 10:00:05 against a device reading of 10:00:00 gives
					// +5000 ms, which is added to every later device reading. A failed or
					// unparsable reply leaves the previous offset in place.
					serverTimeOffset = date.getTime() - System.currentTimeMillis();
					hasServerTimeOffset = true;
				}
			} catch (Exception e) {
				printStackTrace(TAG, e);
			}
		}
		return format(new Date(System.currentTimeMillis() + serverTimeOffset), pattern);
	}

	/** 服务器当前日期 yyyy-MM-dd */
	public static String getServerDate() {
		return getServerTime("yyyy-MM-dd", false);
	}

	/**
	 * 今天是星期几的索引：星期一为0 … 星期日为6（与课表的7天页一致）
	 */
	public static int getLocalWeekDate() {
		int day = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		// DAY_OF_WEEK runs from Sunday=1 to Saturday=7; adding 5 mod 7 maps Monday (2) to 0 and
		// Sunday (1) to 6.
		return (day + 5) % 7;
	}

	/** date（格式 pattern）之前 days 天的日期，同样格式 */
	public static String getSpecifiedDayBefore(String date, String pattern, int days) {
		return getSpecifiedDay(date, pattern, -days);
	}

	/** date（格式 pattern）之后 days 天的日期，同样格式 */
	public static String getSpecifiedDayAfter(String date, String pattern, int days) {
		return getSpecifiedDay(date, pattern, days);
	}

	private static String getSpecifiedDay(String date, String pattern, int days) {
		Calendar c = Calendar.getInstance();
		Date d = null;
		try {
			// The given pattern is tried first, and Utils.parseDate gets a second try. If both
			// fail, the calendar stays at the current time, so the shift is applied to today.
			d = new SimpleDateFormat(pattern, Locale.CHINA).parse(date);
		} catch (Exception e) {
			d = Utils.parseDate(date);
		}
		if (d != null)
			c.setTime(d);
		// Calendar.add carries across months and years, so adding one day to the last day of a
		// month moves into the next month.
		c.add(Calendar.DAY_OF_MONTH, days);
		return format(c.getTime(), pattern);
	}

	private static Date toDate(Object value) {
		if (value == null)
			return null;
		if (value instanceof Date)
			return (Date) value;
		if (value instanceof Calendar)
			return ((Calendar) value).getTime();
		if (value instanceof Number)
			return new Date(((Number) value).longValue());
		String s = value.toString().trim();
		// Strings of 12 or more digits are read as epoch milliseconds before any date parsing.
		if (s.matches("\\d{12,}"))
			return new Date(Long.parseLong(s));
		Date d = Utils.parseDate(s);
		// For the "/Date(…)/" form, only the digits of the whole string are kept and read as
		// milliseconds.
		if (d == null && s.startsWith("/Date(")) {
			String digits = s.replaceAll("[^0-9]", "");
			if (digits.length() > 0)
				d = new Date(Long.parseLong(digits));
		}
		return d;
	}

	/** 把日期（字符串、Date或毫秒数）格式化为 pattern；无法解析时原样返回 */
	public static String formatDate(Object value, String pattern) {
		Date d = toDate(value);
		// Unparsable values come back unchanged as text, and null gives "".
		if (d == null)
			return value == null ? "" : value.toString();
		return format(d, pattern);
	}

	/** 把 fromPattern 格式的日期转为 toPattern 格式；无法解析时原样返回 */
	public static String formatDate(Object value, String fromPattern, String toPattern) {
		if (value == null)
			return "";
		Date d = null;
		// Only strings are tried with fromPattern. Dates, Calendars, numbers and strings that do
		// not fit the pattern go through toDate.
		if (value instanceof String) {
			try {
				d = new SimpleDateFormat(fromPattern, Locale.CHINA).parse(((String) value).trim());
			} catch (Exception e) {
				d = null;
			}
		}
		if (d == null)
			d = toDate(value);
		return d == null ? value.toString() : format(d, toPattern);
	}

	/** 去掉秒：yyyy-MM-dd HH:mm */
	public static String formatDateNotSecond(Object dateTime) {
		Date d = toDate(dateTime);
		if (d == null)
			return dateTime == null ? "" : dateTime.toString();
		return format(d, "yyyy-MM-dd HH:mm");
	}

	/** 月-日：MM-dd */
	public static String formatDateToMD(Object dateTime) {
		Date d = toDate(dateTime);
		if (d == null)
			return dateTime == null ? "" : dateTime.toString();
		return format(d, "MM-dd");
	}

	/**
	 * 相对时间：今天 HH:mm、昨天 HH:mm、今年 M月d日 HH:mm、更早 yyyy-MM-dd
	 */
	public static String formatTimeStampString(Object dateTime) {
		Date d = toDate(dateTime);
		if (d == null)
			return dateTime == null ? "" : dateTime.toString();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		// Checked in this order: the same day as now gives "HH:mm", the same day as yesterday
		// gives "昨天 HH:mm", the same year gives "M月d日 HH:mm", and anything else gives
		// "yyyy-MM-dd". Future dates within this year fall into the month-day branch.
		if (sameDay(c, now))
			return format(d, "HH:mm");
		if (sameDay(c, yesterday))
			return "昨天 " + format(d, "HH:mm");
		if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR))
			return format(d, "M月d日 HH:mm");
		return format(d, "yyyy-MM-dd");
	}

	/**
	 * 消息时间：今天只显示时间，昨天显示"昨天"，今年显示月日，更早显示年月日；showTime 为true时日期后也带时间
	 */
	public static String formatSmsDateTime(Object dateTime, boolean showTime) {
		Date d = toDate(dateTime);
		if (d == null)
			return dateTime == null ? "" : dateTime.toString();
		Calendar c = Calendar.getInstance();
		c.setTime(d);
		Calendar now = Calendar.getInstance();
		Calendar yesterday = Calendar.getInstance();
		yesterday.add(Calendar.DAY_OF_MONTH, -1);
		String time = format(d, "HH:mm");
		String day;
		// Today returns only the time, whatever showTime is; the other branches add the time when
		// showTime is true.
		if (sameDay(c, now))
			return time;
		else if (sameDay(c, yesterday))
			day = "昨天";
		else if (c.get(Calendar.YEAR) == now.get(Calendar.YEAR))
			day = format(d, "M月d日");
		else
			day = format(d, "yyyy年M月d日");
		return showTime ? day + " " + time : day;
	}

	private static boolean sameDay(Calendar a, Calendar b) {
		// Equal year and day-of-year identify the same calendar day in the default time zone.
		return a.get(Calendar.YEAR) == b.get(Calendar.YEAR) && a.get(Calendar.DAY_OF_YEAR) == b.get(Calendar.DAY_OF_YEAR);
	}

	// ================================================================== 文件

	/** 文件大小的显示文字；0 字节显示为 "0" */
	public static String formatFileSize(long size) {
		// Zero and negative sizes both give "0", with no unit.
		if (size <= 0)
			return "0";
		DecimalFormat df = new DecimalFormat("#.##");
		// Units step at 1024, and "#.##" keeps at most two decimals: 1536 gives "1.5KB" and
		// 1048576 gives "1MB".
		if (size < 1024)
			return size + "B";
		if (size < 1024L * 1024)
			return df.format(size / 1024.0) + "KB";
		if (size < 1024L * 1024 * 1024)
			return df.format(size / (1024.0 * 1024)) + "MB";
		return df.format(size / (1024.0 * 1024 * 1024)) + "GB";
	}

	public static long getFileSize(String path) {
		if (TextUtils.isEmpty(path))
			return 0;
		File file = new File(path);
		return file.exists() ? file.length() : 0;
	}

	/**
	 * 缓存目录下一个还不存在的新文件（与下载缓存同目录，可直接改名为缓存文件）。suffix 为扩展名，可为空。
	 */
	public static File getBlankFile(String suffix) {
		File dir = new File(Utils.getCachePath());
		dir.mkdirs();
		// The suffix is accepted with or without a leading dot: "jpg" and ".jpg" both give ".jpg".
		String ext = TextUtils.isEmpty(suffix) ? "" : (suffix.startsWith(".") ? suffix : "." + suffix);
		File file;
		int i = 0;
		// Names are tmp_<millis>_<n><ext>, with n counting up until the name is free. The file
		// itself is not created; only a path that did not exist at the time of the check is
		// returned.
		do {
			file = new File(dir, "tmp_" + System.currentTimeMillis() + "_" + (i++) + ext);
		} while (file.exists());
		return file;
	}

	public static File getBlankImageFile() {
		return getBlankFile("jpg");
	}

	public static File getBlankAudioFile() {
		return getBlankFile("amr");
	}

	public static File getBlankVideoFile() {
		return getBlankFile("mp4");
	}

	/**
	 * Uri 对应的本地文件路径。内容提供者不给路径时把内容复制到缓存文件并返回其路径。
	 */
	public static String getFilePathByUri(Uri uri) {
		if (uri == null)
			return null;
		// file: URIs already carry the path.
		if ("file".equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();
		Application app = ApplicationUtils.getAppInstance();
		ContentResolver resolver = app.getContentResolver();
		Cursor cursor = null;
		try {
			cursor = resolver.query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				String path = cursor.getString(0);
				// The path from the DATA column is used only if that file can be read; otherwise
				// the content is copied below.
				if (!TextUtils.isEmpty(path) && new File(path).canRead())
					return path;
			}
		} catch (Exception e) {
			printStackTrace(TAG, e);
		} finally {
			if (cursor != null)
				cursor.close();
		}
		InputStream is = null;
		OutputStream os = null;
		try {
			is = resolver.openInputStream(uri);
			if (is == null)
				return null;
			// The MIME type picks the extension of the copy, matching the blank image, video and
			// audio files; unknown types get no extension.
			String type = resolver.getType(uri);
			String ext = "";
			if (type != null) {
				if (type.startsWith("image/"))
					ext = "jpg";
				else if (type.startsWith("video/"))
					ext = "mp4";
				else if (type.startsWith("audio/"))
					ext = "amr";
			}
			File file = getBlankFile(ext);
			os = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1)
				os.write(buffer, 0, len);
			// The absolute path of the copy is returned; any failure yields null, and both streams
			// are closed either way.
			return file.getAbsolutePath();
		} catch (Exception e) {
			printStackTrace(TAG, e);
			return null;
		} finally {
			Utils.closeQuietly(is);
			Utils.closeQuietly(os);
		}
	}

	// ================================================================== 对话框

	private static LinearLayout.LayoutParams matchWrap() {
		return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
	}

	private static Dialog newDialog(Activity activity, View content, boolean fullWidth) {
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(content);
		Window window = dialog.getWindow();
		if (window != null) {
			// Full width is the screen width minus 20 dp; otherwise the dialog takes 85% of the
			// screen width, so 1080 px gives 918 px. A non-positive result leaves the default
			// size.
			int width = fullWidth ? ApplicationUtils.getScreenWidth() - dip2px(20)
					: ApplicationUtils.getScreenWidth() * 85 / 100;
			if (width > 0)
				window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}

	/** 代码构建的确认框内容：标题(R.id.tv_title)、内容(R.id.tv_content，默认隐藏)、取消/确定按钮 */
	private static LinearLayout buildConfirmView(final Activity activity, final Dialog[] holder, String title,
			View contentView, String yes, String no, final Runnable ok, final Runnable cancel) {
		LinearLayout root = new LinearLayout(activity);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);
		int pad = dip2px(16);
		root.setPadding(pad, pad, pad, dip2px(8));

		TextView tvTitle = new TextView(activity);
		tvTitle.setId(R.id.tv_title);
		tvTitle.setText(title == null ? "提示" : title);
		tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
		tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
		tvTitle.setTextColor(0xff333333);
		root.addView(tvTitle, matchWrap());

		LinearLayout.LayoutParams contentParams = matchWrap();
		contentParams.topMargin = dip2px(12);
		// The caller's content view sits between the title and the buttons, 12 dp below the title.
		root.addView(contentView, contentParams);

		LinearLayout buttons = new LinearLayout(activity);
		buttons.setOrientation(LinearLayout.HORIZONTAL);
		buttons.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams buttonsParams = matchWrap();
		buttonsParams.topMargin = dip2px(12);
		root.addView(buttons, buttonsParams);

		Button btnNo = new Button(activity);
		btnNo.setText(TextUtils.isEmpty(no) ? "取消" : no);
		btnNo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// holder[0] is read at click time, so the caller must fill it before the dialog is
				// shown, or this dismiss would hit null.
				holder[0].dismiss();
				if (cancel != null)
					cancel.run();
			}
		});
		buttons.addView(btnNo);

		Button btnYes = new Button(activity);
		btnYes.setText(TextUtils.isEmpty(yes) ? "确定" : yes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				holder[0].dismiss();
				if (ok != null)
					ok.run();
			}
		});
		buttons.addView(btnYes);
		return root;
	}

	private static TextView newContentTextView(Activity activity, String text) {
		TextView tvContent = new TextView(activity);
		tvContent.setId(R.id.tv_content);
		tvContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		tvContent.setTextColor(0xff555555);
		tvContent.setLineSpacing(0, 1.2f);
		// An empty text hides the content view, so the dialog shows only the title and the
		// buttons.
		if (TextUtils.isEmpty(text)) {
			tvContent.setVisibility(View.GONE);
		} else {
			tvContent.setText(text);
		}
		return tvContent;
	}

	/**
	 * 确认对话框（未显示）：标题 R.id.tv_title（默认"提示"）、内容 R.id.tv_content（默认隐藏），
	 * "确定"执行 ok、"取消"执行 cancel，两者都可为null。
	 */
	public static Dialog getDialog(Activity activity, Runnable ok, Runnable cancel) {
		// The dialog is returned without being shown; the caller calls show().
		Dialog[] holder = new Dialog[1];
		LinearLayout root = buildConfirmView(activity, holder, "提示", newContentTextView(activity, null), null,
				null, ok, cancel);
		holder[0] = newDialog(activity, root, false);
		return holder[0];
	}

	/**
	 * 以布局 layoutResId 为内容的对话框（未显示）。布局中的 R.id.btn_yes 点击后执行 ok，R.id.btn_no 点击后
	 * 执行 cancel，之后关闭对话框。布局没有 btn_yes 而给了 ok 或 cancel 时，在下面加上"取消/确定"按钮。
	 * 布局放在一个纵向 LinearLayout 中（其根视图的 LayoutParams 为 LinearLayout.LayoutParams）。
	 */
	public static Dialog getDialog(Activity activity, int layoutResId, final Runnable ok, final Runnable cancel) {
		final Dialog[] holder = new Dialog[1];
		LinearLayout wrapper = new LinearLayout(activity);
		wrapper.setOrientation(LinearLayout.VERTICAL);
		// Inflating against the wrapper with attachToRoot false gives the layout's root
		// LinearLayout.LayoutParams, and the root is added once on the next line.
		View content = LayoutInflater.from(activity).inflate(layoutResId, wrapper, false);
		wrapper.addView(content);

		View btnYes = content.findViewById(R.id.btn_yes);
		View btnNo = content.findViewById(R.id.btn_no);
		if (btnYes != null) {
			btnYes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder[0].dismiss();
					if (ok != null)
						ok.run();
				}
			});
		}
		if (btnNo != null) {
			btnNo.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder[0].dismiss();
					if (cancel != null)
						cancel.run();
				}
			});
		}
		// Fallback buttons are added only when the layout has no btn_yes and at least one action
		// was given. A layout with btn_no but no btn_yes therefore gets both fallback buttons as
		// well.
		if (btnYes == null && (ok != null || cancel != null)) {
			wrapper.setBackgroundColor(Color.WHITE);
			LinearLayout buttons = new LinearLayout(activity);
			buttons.setOrientation(LinearLayout.HORIZONTAL);
			buttons.setGravity(Gravity.RIGHT);
			Button no = new Button(activity);
			no.setText("取消");
			no.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder[0].dismiss();
					if (cancel != null)
						cancel.run();
				}
			});
			Button yes = new Button(activity);
			yes.setText("确定");
			yes.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					holder[0].dismiss();
					if (ok != null)
						ok.run();
				}
			});
			buttons.addView(no);
			buttons.addView(yes);
			wrapper.addView(buttons, matchWrap());
		}
		Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(wrapper);
		holder[0] = dialog;
		return dialog;
	}

	/**
	 * 文字可配置的确认框（未显示）。map 的键：title、content、btn_yes、btn_no，以及
	 * FullWidth（"true" 宽度接近屏宽）、HalfHeight（"true" 内容最多半屏高，可滚动）、
	 * Cancelable（"false" 不能用返回键关闭）、TouchOutside（"false" 点外部不关闭）。其他键忽略。
	 */
	public static Dialog getConfiremDialog(Activity activity, Runnable ok, Runnable cancel, HashMap<String, String> map) {
		if (map == null)
			map = new HashMap<String, String>();
		// Content height is capped at half the screen when HalfHeight is "true", and at two thirds
		// otherwise; a 1920 px screen gives 960 or 1280.
		final int maxHeight = "true".equals(map.get("HalfHeight")) ? ApplicationUtils.getScreenHeight() / 2
				: ApplicationUtils.getScreenHeight() * 2 / 3;
		ScrollView scroll = new ScrollView(activity) {
			@Override
			protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
				// AT_MOST lets short content stay short, while long content scrolls within the
				// cap.
				if (maxHeight > 0)
					heightMeasureSpec = MeasureSpec.makeMeasureSpec(maxHeight, MeasureSpec.AT_MOST);
				super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			}
		};
		scroll.addView(newContentTextView(activity, map.get("content")));
		Dialog[] holder = new Dialog[1];
		LinearLayout root = buildConfirmView(activity, holder, map.get("title"), scroll, map.get("btn_yes"),
				map.get("btn_no"), ok, cancel);
		Dialog dialog = newDialog(activity, root, "true".equals(map.get("FullWidth")));
		// Only the exact string "false" turns these off; absent or other values keep the Dialog
		// defaults.
		if ("false".equals(map.get("Cancelable")))
			dialog.setCancelable(false);
		if ("false".equals(map.get("TouchOutside")))
			dialog.setCanceledOnTouchOutside(false);
		holder[0] = dialog;
		return dialog;
	}

	/** 显示 getConfiremDialog 的确认框；可在工作线程调用 */
	public static void confiremDialog(final Activity activity, final Runnable ok, final Runnable cancel,
			final HashMap<String, String> map) {
		ApplicationUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				// The caller may be on any thread, and the activity may have finished by the time
				// the posted runnable runs, so it is checked again here.
				if (activity == null || activity.isFinishing())
					return;
				try {
					getConfiremDialog(activity, ok, cancel, map).show();
				} catch (Exception e) {
					printStackTrace(activity, e);
				}
			}
		});
	}

	/** 删除确认框 */
	public static void deleteConfiremDialog(Context context, Runnable ok, Runnable cancel) {
		deleteConfiremDialog(context, null, ok, cancel);
	}

	/** 删除确认框，content 为要删除的内容摘要（可为空） */
	public static void deleteConfiremDialog(Context context, String content, Runnable ok, Runnable cancel) {
		// A non-Activity context shows nothing and runs neither callback.
		if (!(context instanceof Activity))
			return;
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", "删除提示");
		map.put("content", TextUtils.isEmpty(content) ? "确定要删除吗？" : "确定要删除：" + content + "？");
		map.put("btn_yes", "删除");
		map.put("btn_no", "取消");
		confiremDialog((Activity) context, ok, cancel, map);
	}

	/** 编辑未完成时退出的确认框，确定后关闭 activity */
	public static void finishConfiremDialog(final Activity activity) {
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("title", "提示");
		map.put("content", "内容尚未提交，确定要退出吗？");
		map.put("btn_yes", "退出");
		map.put("btn_no", "取消");
		confiremDialog(activity, new Runnable() {
			@Override
			public void run() {
				hideSoftInput(activity);
				activity.finish();
			}
		}, null, map);
	}

	public static void CallPhoneDialog(Activity activity, String phone, String title) {
		CallPhoneDialog(activity, phone, title, null);
	}

	/**
	 * 拨打电话确认框：显示名称、号码（和头像 face 的图片），确定后拨号（startActivityForResult，请求码1）
	 */
	public static void CallPhoneDialog(final Activity activity, final String phone, final String title,
			final ImageView face) {
		if (TextUtils.isEmpty(phone)) {
			ApplicationUtils.toastMakeText("电话号码为空");
			return;
		}
		ApplicationUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing())
					return;
				LinearLayout content = new LinearLayout(activity);
				content.setOrientation(LinearLayout.HORIZONTAL);
				content.setGravity(Gravity.CENTER_VERTICAL);
				// The face image is copied through its ConstantState, so the dialog gets its own
				// drawable instance instead of sharing the one attached to the original ImageView.
				if (face != null && face.getDrawable() != null && face.getDrawable().getConstantState() != null) {
					ImageView iv = new ImageView(activity);
					iv.setImageDrawable(face.getDrawable().getConstantState().newDrawable());
					iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
					LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dip2px(48), dip2px(48));
					lp.rightMargin = dip2px(12);
					content.addView(iv, lp);
				}
				// Weight 1 with zero width lets the text take the space to the right of the 48 dp
				// image.
				content.addView(newContentTextView(activity, "确定拨打 " + phone + " 吗？"),
						new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
				Dialog[] holder = new Dialog[1];
				LinearLayout root = buildConfirmView(activity, holder, TextUtils.isEmpty(title) ? "拨打电话" : title,
						content, "拨打", "取消", new Runnable() {
							@Override
							public void run() {
								callPhone(activity, phone);
							}
						}, null);
				holder[0] = newDialog(activity, root, false);
				holder[0].show();
			}
		});
	}

	private static void callPhone(Activity activity, String phone) {
		// Strips everything except digits and + , ; # * before building the tel: URI.
		String number = phone.replaceAll("[^0-9+,;#*]", "");
		Uri uri = Uri.parse("tel:" + number);
		try {
			// ACTION_CALL dials directly but throws without the call permission. The fallback
			// ACTION_DIAL only opens the dialer with the number filled in. Both use request code
			// 1.
			activity.startActivityForResult(new Intent(Intent.ACTION_CALL, uri), 1);
		} catch (Exception e) {
			try {
				activity.startActivityForResult(new Intent(Intent.ACTION_DIAL, uri), 1);
			} catch (Exception ex) {
				printStackTrace(activity, ex);
				ApplicationUtils.toastMakeText("无法拨打电话");
			}
		}
	}

	/** 删除与该号码的通话记录（没有权限时忽略） */
	public static void deleteCallPhoneRecord(Activity activity, String phone) {
		if (activity == null || TextUtils.isEmpty(phone))
			return;
		try {
			// Entries are matched exactly after stripping all but digits and +, so a call-log
			// entry stored in another format is not deleted.
			String number = phone.replaceAll("[^0-9+]", "");
			activity.getContentResolver().delete(CallLog.Calls.CONTENT_URI, CallLog.Calls.NUMBER + "=?",
					new String[] { number });
		} catch (Exception e) {
			printStackTrace(activity, e);
		}
	}

	/**
	 * 选择对话框（未显示，从底部弹出）：布局中有id的可点击视图或行（ViewGroup）点击后关闭对话框并交给 listener；
	 * 没有这样的视图时整个内容响应点击。
	 */
	public static Dialog getChooseDialog(Activity activity, int layoutResId, final View.OnClickListener listener) {
		final Dialog dialog = new Dialog(activity);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		View content = LayoutInflater.from(activity).inflate(layoutResId, null);
		dialog.setContentView(content);
		View.OnClickListener click = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				if (listener != null)
					listener.onClick(v);
			}
		};
		// If no choices were wired, or the root is not a ViewGroup, any click on the whole content
		// dismisses the dialog.
		int wired = (content instanceof ViewGroup) ? wireChoices((ViewGroup) content, click) : 0;
		if (wired == 0)
			content.setOnClickListener(click);
		Window window = dialog.getWindow();
		if (window != null) {
			window.setGravity(Gravity.BOTTOM);
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		return dialog;
	}

	/**
	 * 给选项挂上点击：有id的可点击视图；有id的行（ViewGroup）在其内部没有这样的视图时整行响应
	 */
	private static int wireChoices(ViewGroup group, View.OnClickListener click) {
		int count = 0;
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof ViewGroup) {
				int inner = wireChoices((ViewGroup) child, click);
				// A ViewGroup with an id becomes one clickable row only when nothing inside it was
				// wired, and such a row counts as one choice.
				if (inner == 0 && child.getId() != View.NO_ID) {
					child.setOnClickListener(click);
					inner = 1;
				}
				count += inner;
			} else if (child.getId() != View.NO_ID && child.isClickable()) {
				child.setOnClickListener(click);
				count++;
			}
		}
		return count;
	}

	/**
	 * 引导页：以 layoutResId 全屏显示，点击关闭；同一引导最多显示 times 次（按用户记录）
	 */
	public static void showGuideDialog(final Activity activity, final int layoutResId, final int times) {
		ApplicationUtils.runOnMainThread(new Runnable() {
			@Override
			public void run() {
				if (activity == null || activity.isFinishing())
					return;
				try {
					// The counter key is "guide_" followed by the layout's resource entry name.
					String key = "guide_" + activity.getResources().getResourceEntryName(layoutResId);
					int shown = SPUtil.getValue(key, 0);
					if (shown >= times)
						return;
					// The count is raised before the dialog is shown, so every attempt that passes
					// the check counts toward times.
					SPUtil.setValue(key, shown + 1);
					// The translucent full-screen theme lets the guide layout cover the current
					// screen.
					final Dialog dialog = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
					View content = LayoutInflater.from(activity).inflate(layoutResId, null);
					content.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.dismiss();
						}
					});
					dialog.setContentView(content);
					dialog.show();
				} catch (Exception e) {
					printStackTrace(activity, e);
				}
			}
		});
	}

	/** 录音音量图：振幅（0..32767）对应 record_animate_01..11 */
	private static final int[] RECORD_LEVELS = { R.drawable.record_animate_01, R.drawable.record_animate_02,
			R.drawable.record_animate_03, R.drawable.record_animate_04, R.drawable.record_animate_05,
			R.drawable.record_animate_06, R.drawable.record_animate_07, R.drawable.record_animate_08,
			R.drawable.record_animate_09, R.drawable.record_animate_10, R.drawable.record_animate_11 };

	/**
	 * Picks one of the 11 record_animate drawables for an amplitude. The amplitude is turned into
	 * decibels (20·log10) and scaled so that 90 dB maps to the top. An amplitude of 1000 gives 60
	 * dB, and 60/90 × 11 = 7.3 gives index 7. An amplitude of 32767 gives about 90.3 dB, which
	 * maps to 11 and is clamped to 10. Values ≤ 1 give index 0.
	 */
	public static void setDialogImage(ImageView imageView, double amplitude) {
		if (imageView == null)
			return;
		double db = amplitude > 1 ? 20 * Math.log10(amplitude) : 0;
		int index = (int) (db / 90 * RECORD_LEVELS.length);
		index = Math.max(0, Math.min(RECORD_LEVELS.length - 1, index));
		try {
			imageView.setImageResource(RECORD_LEVELS[index]);
		} catch (Exception e) {
			printStackTrace(TAG, e);
		}
	}

	// ================================================================== 动画与视图

	public static void setVisible(View view) {
		if (view != null)
			view.setVisibility(View.VISIBLE);
	}

	public static void setGone(View view) {
		if (view != null)
			view.setVisibility(View.GONE);
	}

	/** 淡入 */
	public static void doAnimationFade(View view) {
		if (view == null)
			return;
		AlphaAnimation animation = new AlphaAnimation(0f, 1f);
		animation.setDuration(300);
		view.startAnimation(animation);
	}

	/**
	 * 列表行删除动画：在 millis 内收起行高并淡出，结束后执行 after，再恢复行的高度和透明度（行会被复用）
	 */
	public static void animHideShowView(final View view, final Runnable after, int millis) {
		if (view == null) {
			if (after != null)
				after.run();
			return;
		}
		final ViewGroup.LayoutParams lp = view.getLayoutParams();
		// The original layout height is kept so it can be restored after the row collapses.
		final int originalHeight = lp == null ? ViewGroup.LayoutParams.WRAP_CONTENT : lp.height;
		final int startHeight = view.getHeight();
		// Without layout params, or before the view is measured, there is nothing to animate, so
		// after runs at once.
		if (lp == null || startHeight <= 0) {
			if (after != null)
				after.run();
			return;
		}
		ValueAnimator animator = ValueAnimator.ofInt(startHeight, 0);
		animator.setDuration(Math.max(0, millis));
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				lp.height = (Integer) animation.getAnimatedValue();
				// Alpha follows the height fraction, so 60 of 120 px gives 0.5; requestLayout is
				// needed because the layout params are changed in place.
				view.setAlpha(startHeight == 0 ? 0f : (float) lp.height / startHeight);
				view.requestLayout();
			}
		});
		animator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// after runs before the height and alpha are restored, so it sees the collapsed
				// row. The restore matters because list rows are reused.
				if (after != null)
					after.run();
				lp.height = originalHeight;
				view.setAlpha(1f);
				view.requestLayout();
			}
		});
		animator.start();
	}

	/** 显示 view，并和它后面的兄弟视图一起从上方滑入 */
	public static void setVisibleByMove(final View view, final View nextBrotherView) {
		if (view == null)
			return;
		view.setVisibility(View.VISIBLE);
		// Posted so that the height is read after the newly visible view has been laid out; a
		// height that is still 0 skips the animation.
		view.post(new Runnable() {
			@Override
			public void run() {
				int h = view.getHeight();
				if (h <= 0)
					return;
				// Both views start one view-height above their place and slide down over 400 ms.
				TranslateAnimation a = new TranslateAnimation(0, 0, -h, 0);
				a.setDuration(400);
				view.startAnimation(a);
				if (nextBrotherView != null) {
					TranslateAnimation b = new TranslateAnimation(0, 0, -h, 0);
					b.setDuration(400);
					nextBrotherView.startAnimation(b);
				}
			}
		});
	}

	private static float centerXOnScreen(View v) {
		int[] loc = new int[2];
		v.getLocationOnScreen(loc);
		return loc[0] + v.getWidth() / 2f;
	}

	/** 把选项卡下的指示箭头放到第一个选项下面 */
	public static void initImageView(final ImageView arrow, final RadioButton first) {
		if (arrow == null || first == null)
			return;
		arrow.post(new Runnable() {
			@Override
			public void run() {
				// Adds the on-screen distance between the tab's centre and the arrow's centre to
				// the arrow's current translation; the work is posted so both views have on-screen
				// positions.
				arrow.setTranslationX(arrow.getTranslationX() + centerXOnScreen(first) - centerXOnScreen(arrow));
			}
		});
	}

	/** 把选项卡的指示箭头从 from 移到 to 下面 */
	public static void moveTopSelect(View arrow, RadioButton from, RadioButton to) {
		if (arrow == null || to == null)
			return;
		// Uses the same centre-to-centre offset as initImageView, animated over 200 ms.
		float target = arrow.getTranslationX() + centerXOnScreen(to) - centerXOnScreen(arrow);
		arrow.animate().translationX(target).setDuration(200).start();
	}

	/**
	 * 按主题的窗口动画执行关闭界面的动画（themeResId 为界面的主题）
	 */
	public static void activityFinishAnimation(Activity activity, int themeResId) {
		if (activity == null || themeResId == 0)
			return;
		try {
			// Reads the theme's windowAnimationStyle, then the close enter and exit animations
			// from that style. A missing style, or both animations missing, leaves the transition
			// alone.
			TypedArray wa = activity.obtainStyledAttributes(themeResId,
					new int[] { android.R.attr.windowAnimationStyle });
			int animStyle = wa.getResourceId(0, 0);
			wa.recycle();
			if (animStyle == 0)
				return;
			TypedArray aa = activity.obtainStyledAttributes(animStyle, new int[] {
					android.R.attr.activityCloseEnterAnimation, android.R.attr.activityCloseExitAnimation });
			int enter = aa.getResourceId(0, 0);
			int exit = aa.getResourceId(1, 0);
			aa.recycle();
			// overridePendingTransition applies to the transition just requested, so this call
			// belongs right after finish().
			if (enter != 0 || exit != 0)
				activity.overridePendingTransition(enter, exit);
		} catch (Exception e) {
			printStackTrace(activity, e);
		}
	}

	// ================================================================== WebView

	/** 隐藏缩放按钮（仍可手势缩放） */
	public static void setZoomControlGone(WebView webView) {
		if (webView == null)
			return;
		// Built-in zoom enables pinch zoom, and hiding the display controls removes the on-screen
		// buttons.
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
	}

	/** 网页加载进度显示在 progressBar 上，加载完隐藏 */
	public static void addProgressChangedListener(WebView webView, final ProgressBar progressBar) {
		if (webView == null)
			return;
		// Replaces any WebChromeClient the WebView already had.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				super.onProgressChanged(view, newProgress);
				if (progressBar == null)
					return;
				progressBar.setProgress(newProgress);
				// The bar is hidden at 100% and shown again for any lower progress, such as when a
				// new page starts loading.
				progressBar.setVisibility(newProgress >= 100 ? View.GONE : View.VISIBLE);
			}
		});
	}

	// ================================================================== 二维码

	/**
	 * 把文字编码为 size x size 的二维码图片，中间放应用图标。失败返回null。
	 */
	public static Bitmap encode2BitmapWidthAppLogo(String text, int size) {
		if (TextUtils.isEmpty(text) || size <= 0)
			return null;
		try {
			Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			// Level H error correction lets the code still decode with its centre covered by the
			// logo.
			hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, size, size, hints);
			Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
			for (int y = 0; y < size; y++) {
				for (int x = 0; x < size; x++) {
					// Each pixel is set individually; the matrix is already size × size.
					bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
				}
			}
			drawLogo(new Canvas(bitmap), size);
			return bitmap;
		} catch (WriterException e) {
			printStackTrace(TAG, e);
			return null;
		} catch (OutOfMemoryError e) {
			Utils.catchOutOfMemoryError(e);
			return null;
		}
	}

	private static void drawLogo(Canvas canvas, int size) {
		try {
			Application app = ApplicationUtils.getAppInstance();
			Drawable logo = app.getApplicationInfo().loadIcon(app.getPackageManager());
			if (logo == null)
				return;
			// The logo takes a fifth of the side, centred over a white border one tenth of the
			// logo size (at least 2 px). Size 500 gives a 100 px logo from 200 to 300, with white
			// from 190 to 310.
			int logoSize = size / 5;
			int border = Math.max(2, logoSize / 10);
			int left = (size - logoSize) / 2;
			Paint white = new Paint();
			white.setColor(Color.WHITE);
			canvas.drawRect(left - border, left - border, left + logoSize + border, left + logoSize + border, white);
			logo.setBounds(left, left, left + logoSize, left + logoSize);
			logo.draw(canvas);
		} catch (Exception e) {
			// Logo failures are logged, and the plain QR code is still returned.
			printStackTrace(TAG, e);
		}
	}
}
