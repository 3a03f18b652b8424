/*
 * Gathers the static helpers that screens use for feedback and local files. Dialogs, progress
 * dialogs and pickers are built on the main thread, while the cache, file and bitmap methods run
 * on the calling thread. One progress dialog is kept in a static field that only main-thread code
 * touches, so showing a new one first closes the old one. Network files map to cache paths named
 * by the MD5 of their URL. The bitmap methods read those paths with a bounds-only decode first,
 * which picks a power-of-two sample size before any pixels are loaded.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.media.ThumbnailUtils;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputType;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.TimePicker;

import com.selritia.jxhd.client.yxt.util.ui.NLEditText;

import com.selritia.jxhd.client.yxt.util.io.URLConnectionDownloader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * 界面与文件工具：启动界面、进度框、提示、对话框、日期选择、本地图片缓存。
 * 所有对话框、提示和进度框方法都可以在工作线程调用，它们会转到主线程执行。
 */
public class Utils {

	private static final String TAG = "Utils";

	/** 外部存储上的缓存目录（没有外部存储时与 getCachePath() 相同） */
	public static String sdcardCacheDir = initSdcardCacheDir();

	/** 当前进度框，同一时间只有一个 */
	private static ProgressDialog mProgressDialog = null;

	/**
	 * Fallback title and message, used when a caller passes none or a resource lookup gives null.
	 */
	private static final String DEFAULT_TITLE = "请稍候";
	private static final String DEFAULT_MESSAGE = "数据加载中...";

	// ------------------------------------------------------------------ 线程

	/** 在主线程执行，已在主线程时立即执行 */
	public static void runOnUiThread(Runnable runnable) {
		ApplicationUtils.runOnMainThread(runnable);
	}

	/** 延时 delayMillis 后在主线程执行 */
	public static void runOnUiThread(Runnable runnable, long delayMillis) {
		// A null runnable is dropped here, before it can reach the handler.
		if (runnable == null)
			return;
		// A zero or negative delay takes the immediate path, so on the main thread the runnable
		// runs inside this call and not after the current message.
		if (delayMillis <= 0) {
			runOnUiThread(runnable);
		} else {
			ApplicationUtils.getMainHandler().postDelayed(runnable, delayMillis);
		}
	}

	// ------------------------------------------------------------------ 启动界面

	public static void startActivity(Activity activity, Class<?> cls) {
		startActivity(activity, cls, null);
	}

	/**
	 * 打开界面，bundle 作为 extras。在主线程直接启动（ActivityNotFoundException 等异常交给调用者）；
	 * 在工作线程调用时转到主线程启动，失败只记录并提示。
	 */
	public static void startActivity(final Activity activity, Class<?> cls, Bundle bundle) {
		if (activity == null || cls == null)
			return;
		// The intent is built before the thread check, so the direct path and the posted path
		// launch the same intent.
		final Intent intent = new Intent(activity, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		if (ApplicationUtils.isMainThread()) {
			activity.startActivity(intent);
			return;
		}
		ApplicationUtils.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivity(intent);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
					ApplicationUtils.toastMakeText("无法打开该功能");
				}
			}
		});
	}

	public static void startActivityForResult(Activity activity, Class<?> cls, int requestCode) {
		startActivityForResult(activity, cls, null, requestCode);
	}

	/** 打开界面并等待结果；线程处理同 startActivity */
	public static void startActivityForResult(final Activity activity, Class<?> cls, Bundle bundle,
			final int requestCode) {
		if (activity == null || cls == null)
			return;
		final Intent intent = new Intent(activity, cls);
		if (bundle != null)
			intent.putExtras(bundle);
		if (ApplicationUtils.isMainThread()) {
			activity.startActivityForResult(intent, requestCode);
			return;
		}
		ApplicationUtils.getMainHandler().post(new Runnable() {
			@Override
			public void run() {
				try {
					activity.startActivityForResult(intent, requestCode);
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
					ApplicationUtils.toastMakeText("无法打开该功能");
				}
			}
		});
	}

	// ------------------------------------------------------------------ 进度框

	public static void showProgressDialog(Activity activity) {
		showProgressDialog(activity, DEFAULT_TITLE, DEFAULT_MESSAGE, true, 0);
	}

	public static void showProgressDialog(Activity activity, boolean cancelable) {
		showProgressDialog(activity, DEFAULT_TITLE, DEFAULT_MESSAGE, cancelable, 0);
	}

	/** 显示默认进度框，timeoutMillis 后自动关闭 */
	public static void showProgressDialog(Activity activity, long timeoutMillis) {
		showProgressDialog(activity, DEFAULT_TITLE, DEFAULT_MESSAGE, true, timeoutMillis);
	}

	public static void showProgressDialog(Activity activity, String title, String message) {
		showProgressDialog(activity, title, message, true, 0);
	}

	public static void showProgressDialog(Activity activity, String title, String message, boolean cancelable) {
		showProgressDialog(activity, title, message, cancelable, 0);
	}

	/** 显示提示文字 message 的进度框，timeoutMillis 后自动关闭 */
	public static void showProgressDialog(Activity activity, String message, long timeoutMillis) {
		showProgressDialog(activity, null, message, true, timeoutMillis);
	}

	/**
	 * 标题和内容取自字符串资源；不是字符串的资源id使用默认文字
	 */
	public static void showProgressDialog(Activity activity, int titleResId, int messageResId) {
		String title = ApplicationUtils.getResText(titleResId);
		String message = ApplicationUtils.getResText(messageResId);
		showProgressDialog(activity, title == null ? DEFAULT_TITLE : title,
				message == null ? DEFAULT_MESSAGE : message, true, 0);
	}

	/**
	 * Every public overload ends here. A timeoutMillis of 0 keeps the dialog until it is
	 * dismissed. cancelable only governs the back key, since touching outside is always disabled
	 * below.
	 */
	private static void showProgressDialog(final Activity activity, final String title,
			final String message, final boolean cancelable, final long timeoutMillis) {
		if (activity == null)
			return;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The current dialog is closed before the finishing check, so a request from a
				// closing screen still removes whatever dialog was up, and at most one dialog is
				// kept.
				dismissProgressDialogNow();
				// A finishing activity gets no new window, because showing a dialog on it can
				// fail.
				if (activity.isFinishing())
					return;
				try {
					final ProgressDialog dialog = new ProgressDialog(activity);
					if (!TextUtils.isEmpty(title))
						dialog.setTitle(title);
					// An empty message falls back to the default text, while an empty title leaves
					// the dialog without a title.
					dialog.setMessage(TextUtils.isEmpty(message) ? DEFAULT_MESSAGE : message);
					dialog.setIndeterminate(true);
					dialog.setCancelable(cancelable);
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
					// The field is set only after show() returns, so a dialog whose show threw is
					// never remembered.
					mProgressDialog = dialog;
					if (timeoutMillis > 0) {
						ApplicationUtils.getMainHandler().postDelayed(new Runnable() {
							@Override
							public void run() {
								// The identity check stops an old timeout from closing a newer
								// dialog. If dialog A had a 5000 ms timeout and dialog B replaced
								// it after 2000 ms, then at 5000 ms the field holds B and nothing
								// is dismissed.
								if (mProgressDialog == dialog)
									dismissProgressDialogNow();
							}
						}, timeoutMillis);
					}
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		});
	}

	/** 提交数据时的进度框（不可取消） */
	public static void showSubmitProgressDialog(Activity activity) {
		showProgressDialog(activity, DEFAULT_TITLE, "正在提交数据...", false, 0);
	}

	/** 关闭进度框；可在工作线程调用 */
	public static void dismissProgressDialog() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialogNow();
			}
		});
	}

	/** delayMillis 后关闭进度框 */
	public static void dismissProgressDialog(long delayMillis) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				dismissProgressDialogNow();
			}
		}, delayMillis);
	}

	/**
	 * Runs only on the main thread, because each caller reaches it through a main-thread runnable.
	 */
	private static void dismissProgressDialogNow() {
		ProgressDialog dialog = mProgressDialog;
		// The field is cleared before dismissing, so a dismiss that throws still leaves no stale
		// dialog for later calls.
		mProgressDialog = null;
		if (dialog != null) {
			try {
				// A dialog that is no longer showing is not dismissed again, for example one the
				// user cancelled with the back key.
				if (dialog.isShowing())
					dialog.dismiss();
			} catch (Exception e) {
				Tools.printStackTrace(TAG, e);
			}
		}
	}

	// ------------------------------------------------------------------ 提示

	public static void showToast(Activity activity, String text) {
		ApplicationUtils.toastMakeText(text);
	}

	public static void showToast(Activity activity, int resId) {
		ApplicationUtils.toastMakeText(resId);
	}

	public static void showToast(String text) {
		ApplicationUtils.toastMakeText(text);
	}

	public static void showToast(int resId) {
		ApplicationUtils.toastMakeText(resId);
	}

	public static void showSubmitSuccessToast() {
		ApplicationUtils.toastMakeText("提交成功");
	}

	/** 界面内的轻提示（例如"刷新成功"） */
	public static void showAppMsg(Activity activity, String text) {
		ApplicationUtils.toastMakeText(text);
	}

	public static void showAppMsg(Activity activity, int resId) {
		ApplicationUtils.toastMakeText(resId);
	}

	// ------------------------------------------------------------------ 对话框

	public static void showDialog(Context context, int messageResId) {
		String message = ApplicationUtils.getResText(messageResId);
		showDialog(context, message == null ? "操作失败" : message, "提示", true, null);
	}

	public static void showDialog(Context context, String message, String title) {
		showDialog(context, message, title, true, null);
	}

	public static void showDialog(Context context, String message, String title, Runnable ok) {
		showDialog(context, message, title, true, ok);
	}

	/**
	 * 消息对话框。ok 不为null时多一个"取消"按钮，点"确定"执行 ok。
	 * cancelable 为false时返回键和点外部不能关闭。
	 */
	public static void showDialog(final Context context, final String message, final String title,
			final boolean cancelable, final Runnable ok) {
		// Without an Activity there is no window for an AlertDialog. The message becomes a long
		// toast instead, and the title, the buttons and ok are dropped.
		if (!(context instanceof Activity)) {
			ApplicationUtils.toastMakeTextLong(message);
			return;
		}
		final Activity activity = (Activity) context;
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The finishing check runs when the dialog is about to be shown, since the
				// activity may finish between the call and the posted runnable.
				if (activity.isFinishing())
					return;
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(activity);
					if (!TextUtils.isEmpty(title))
						builder.setTitle(title);
					builder.setMessage(message == null ? "" : message);
					builder.setCancelable(cancelable);
					// The positive button always exists. It dismisses first and then runs ok, so
					// ok can open another dialog while this one is already gone.
					builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							if (ok != null)
								ok.run();
						}
					});
					if (ok != null) {
						builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						});
					}
					AlertDialog dialog = builder.create();
					// Touching outside follows the same cancelable flag that the builder applies
					// to the back key.
					dialog.setCanceledOnTouchOutside(cancelable);
					dialog.show();
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		});
	}

	/** 网络或加载出错提示 */
	public static void error(Context context) {
		// A null resource lookup falls back to the built-in network error text.
		String message = ApplicationUtils.getResText(com.selritia.jxhd.ykt.R.string.NETWORK_ERROR);
		error(context, message == null ? "网络不给力，请稍后再试" : message);
	}

	public static void error(Context context, String message) {
		showDialog(context, message, "提示", true, null);
	}

	public static void showErrorDialog(Context context, String message) {
		showDialog(context, message, "出错啦", true, null);
	}

	// ------------------------------------------------------------------ 日期选择

	/**
	 * 查询条件的开始、结束日期框：空时填入一个月前和今天，点击弹出日期选择（yyyy-MM-dd）
	 */
	public static void initSearchDate(final Activity activity, final TextView timeFrom, final TextView timeTo) {
		// Only empty fields are filled, so dates already chosen survive a repeated call.
		if (timeFrom != null && TextUtils.isEmpty(timeFrom.getText())) {
			Calendar c = Calendar.getInstance();
			// Calendar.add clamps the day. One month back from the 31st lands on the last day of a
			// shorter previous month instead of rolling forward.
			c.add(Calendar.MONTH, -1);
			timeFrom.setText(formatDate(c.getTime(), "yyyy-MM-dd"));
		}
		if (timeTo != null && TextUtils.isEmpty(timeTo.getText())) {
			timeTo.setText(formatDate(new Date(), "yyyy-MM-dd"));
		}
		for (final TextView et : new TextView[] { timeFrom, timeTo }) {
			if (et == null)
				continue;
			// With no input type and no focus the field never opens the soft keyboard, so a tap
			// goes straight to the click listener and the picker.
			et.setInputType(InputType.TYPE_NULL);
			et.setFocusable(false);
			et.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The field's text is read at click time, so the picker opens on the date
					// chosen last.
					createDatePicker(activity, et.getText().toString(), et);
				}
			});
		}
	}

	/**
	 * 日期选择，结果 yyyy-MM-dd 写入 et（输入框或文字）；date 为初始日期（空则今天）
	 */
	public static void createDatePicker(final Activity activity, String date, final TextView et) {
		// The date is parsed on the calling thread. Text that no pattern accepts leaves the
		// calendar at the current time, so the picker opens on today.
		final Calendar c = parseCalendar(date);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					DatePickerDialog dialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
							Calendar picked = Calendar.getInstance();
							// Calendar and DatePicker both count months from 0, so month passes
							// through unchanged. The time of day left in picked is never shown,
							// because only the date is formatted.
							picked.set(year, month, dayOfMonth);
							if (et != null)
								et.setText(formatDate(picked.getTime(), "yyyy-MM-dd"));
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					dialog.show();
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		});
	}

	/**
	 * 先选日期再选时间，结果 yyyy-MM-dd HH:mm 写入 tv，之后执行 onSet（可为null）
	 */
	public static void createDateAndTimePicker(Activity activity, String dateTime, final TextView tv,
			Runnable onSet) {
		// The current text of tv is the fallback start value, used when dateTime is empty.
		createDateAndTimePicker(activity, dateTime, tv == null ? "" : tv.getText().toString(), new TextSetter() {
			@Override
			public void set(String text) {
				if (tv != null)
					tv.setText(text);
			}
		}, onSet);
	}

	/** 同上，结果写入 NLEditText */
	public static void createDateAndTimePicker(Activity activity, String dateTime, final NLEditText et,
			Runnable onSet) {
		createDateAndTimePicker(activity, dateTime, et == null ? "" : et.getContent(), new TextSetter() {
			@Override
			public void set(String text) {
				if (et != null)
					et.setContent(text);
			}
		}, onSet);
	}

	private interface TextSetter {
		void set(String text);
	}

	private static void createDateAndTimePicker(final Activity activity, String dateTime, String current,
			final TextSetter setter, final Runnable onSet) {
		String initial = TextUtils.isEmpty(dateTime) ? current : dateTime;
		final Calendar c = parseCalendar(initial);
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					// The time dialog is created inside the date callback. The chosen year, month
					// and day are captured as final values there and combined with the time in one
					// Calendar.
					DatePickerDialog dateDialog = new DatePickerDialog(activity, new DatePickerDialog.OnDateSetListener() {
						@Override
						public void onDateSet(DatePicker view, final int year, final int month, final int dayOfMonth) {
							// The time picker uses the 24-hour view. It starts at the hour and
							// minute of the initial value, or of now when that value did not
							// parse.
							TimePickerDialog timeDialog = new TimePickerDialog(activity,
									new TimePickerDialog.OnTimeSetListener() {
										@Override
										public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
											Calendar picked = Calendar.getInstance();
											// Seconds are set to 0. Milliseconds keep whatever
											// getInstance gave, which the minute-level format
											// hides.
											picked.set(year, month, dayOfMonth, hourOfDay, minute, 0);
											setter.set(formatDate(picked.getTime(), "yyyy-MM-dd HH:mm"));
											if (onSet != null)
												onSet.run();
										}
									}, c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), true);
							timeDialog.show();
						}
					}, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
					dateDialog.show();
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
				}
			}
		});
	}

	private static Calendar parseCalendar(String text) {
		Calendar c = Calendar.getInstance();
		Date date = parseDate(text);
		if (date != null)
			c.setTime(date);
		return c;
	}

	/**
	 * Order matters here. parse(String) stops once the pattern is used up and ignores any trailing
	 * text, so longer patterns must come first. If "yyyy-MM-dd" came first, text in "yyyy-MM-dd
	 * HH:mm" form would parse and silently lose its time.
	 */
	private static final String[] DATE_PATTERNS = { "yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd HH:mm", "yyyy-MM-dd",
			"yyyy/MM/dd HH:mm:ss", "yyyy/MM/dd", "HH:mm:ss", "H:mm" };

	/** 按常用格式解析日期时间，失败返回null */
	static Date parseDate(String text) {
		if (TextUtils.isEmpty(text))
			return null;
		// Replacing T lets ISO-style text in yyyy-MM-ddTHH:mm:ss form match the first pattern.
		String value = text.trim().replace('T', ' ');
		for (String pattern : DATE_PATTERNS) {
			try {
				SimpleDateFormat sdf = new SimpleDateFormat(pattern, Locale.CHINA);
				// Strict parsing rejects out-of-range fields, such as month 13 or minute 75,
				// instead of rolling them into the next unit. Such text falls through to the next
				// pattern or to null.
				sdf.setLenient(false);
				// The time-only patterns give a time on the epoch day in the default zone. That is
				// enough for the difference between two such times.
				return sdf.parse(value);
			} catch (ParseException e) {
				// 尝试下一种格式
			}
		}
		return null;
	}

	static String formatDate(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
	}

	/**
	 * 两个时间（如 "6:00" 与 "7:30"）相差的分钟数 to - from，无法解析时为0
	 */
	public static float calculateTimeBucketLength(String from, String to) {
		// Example: "6:00" and "7:30" fail every pattern before "H:mm", parse as times on the same
		// day, and differ by 5,400,000 ms, which gives 90.0. A reversed pair gives -90.0.
		return calculateTimeMillisBucketLength(from, to) / 60000f;
	}

	/** 两个时间相差的毫秒数 to - from，无法解析时为0 */
	public static long calculateTimeMillisBucketLength(String from, String to) {
		Date a = parseDate(from);
		Date b = parseDate(to);
		// If either side fails to parse, the result is 0, the same value two equal times give.
		if (a == null || b == null)
			return 0;
		return b.getTime() - a.getTime();
	}

	// ------------------------------------------------------------------ 设备

	/** 是否手机（非平板） */
	public static boolean isPhone() {
		try {
			// The size bits of screenLayout rise through small, normal, large and xlarge, so
			// anything below large counts as a phone.
			int layout = ApplicationUtils.getAppInstance().getResources().getConfiguration().screenLayout
					& Configuration.SCREENLAYOUT_SIZE_MASK;
			return layout < Configuration.SCREENLAYOUT_SIZE_LARGE;
		} catch (Exception e) {
			// If the configuration cannot be read, the device is treated as a phone.
			return true;
		}
	}

	// ------------------------------------------------------------------ 文件缓存

	private static String initSdcardCacheDir() {
		// Runs once while the class initializes, because it fills the static sdcardCacheDir. The
		// application instance must exist by then for an app cache dir to be used.
		Application app = ApplicationUtils.getAppInstance();
		File dir = null;
		if (app != null) {
			try {
				// External cache is used only while storage is mounted. Otherwise, or when it is
				// null, the internal cache dir is taken, and without an application the JVM temp
				// dir.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
					dir = app.getExternalCacheDir();
			} catch (Exception e) {
				Log.e(TAG, "initSdcardCacheDir", e);
			}
			if (dir == null)
				dir = app.getCacheDir();
		}
		if (dir == null)
			dir = new File(System.getProperty("java.io.tmpdir"));
		File cache = new File(dir, "yxt");
		// The mkdirs result is not checked here; getCachePath creates the folder again if it is
		// missing later.
		cache.mkdirs();
		return cache.getAbsolutePath();
	}

	/** 下载文件的本地缓存目录 */
	public static String getCachePath() {
		File dir = new File(sdcardCacheDir);
		// The cache folder may have been cleared since startup, so it is recreated on each
		// request.
		if (!dir.exists())
			dir.mkdirs();
		return sdcardCacheDir;
	}

	/**
	 * 网络文件的本地缓存路径：缓存目录下 URL的MD5 + 原扩展名。不是http地址时就是本地路径本身。
	 */
	public static String getpath(String url) {
		if (url == null)
			return null;
		// Anything Tools.isHttpUrl rejects is treated as a local path and returned unchanged, so
		// callers may pass either kind.
		if (!Tools.isHttpUrl(url))
			return url;
		// The hash covers the whole URL, query included, so the same file with different query
		// strings gets separate cache entries.
		String name = Md5.toMd5(url);
		String path = url;
		int q = path.indexOf('?');
		// The query is cut only for the extension search. For .../photo.JPG?size=2 the path ends
		// in photo.JPG, and the name becomes the hash plus ".jpg".
		if (q >= 0)
			path = path.substring(0, q);
		int slash = path.lastIndexOf('/');
		int dot = path.lastIndexOf('.');
		// The dot must come after the last slash and must not end the path. A dot in the host of
		// .../download?id=5 therefore gives no extension.
		if (dot > slash && dot < path.length() - 1) {
			String ext = path.substring(dot + 1).toLowerCase(Locale.US);
			// Only 1 to 5 lowercase letters or digits count as an extension; anything else leaves
			// the bare hash.
			if (ext.matches("[a-z0-9]{1,5}"))
				name = name + "." + ext;
		}
		return new File(getCachePath(), name).getAbsolutePath();
	}

	/** 网络文件是否已缓存（本地路径则看文件本身） */
	public static boolean isFileLocalExist(String url) {
		if (TextUtils.isEmpty(url))
			return false;
		File file = new File(getpath(url));
		// An empty file counts as missing, so a download that created the file but wrote nothing
		// is fetched again.
		return file.exists() && file.length() > 0;
	}

	/** 递归删除文件或目录 */
	public static boolean deleteFile(File file) {
		if (file == null || !file.exists())
			return false;
		// Children are removed first because File.delete fails on a non-empty directory. The
		// return value reports only the top file or directory.
		if (file.isDirectory()) {
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					deleteFile(child);
			}
		}
		return file.delete();
	}

	/** 把数据写到缓存目录下的新文件（用于上传） */
	public static File writeDataToFile(byte[] data) throws IOException {
		// The bytes are written as given; the jpg suffix comes from the getBlankFile argument and
		// not from the data.
		File file = Tools.getBlankFile("jpg");
		OutputStream os = new FileOutputStream(file);
		try {
			os.write(data);
		} finally {
			// close runs in finally, so the stream is released when write throws, and the
			// exception still reaches the caller.
			os.close();
		}
		return file;
	}

	// ------------------------------------------------------------------ 图片

	/**
	 * 从本地缓存读取图片，按采样缩小到接近 maxSize 像素（maxSize<=0 不限制）
	 */
	public static Bitmap getBitmapFromLocal(String url, int maxSize) {
		// One limit serves both sides, so maxSize acts as the lower bound that sampling keeps for
		// both width and height.
		return getBitmapFromLocal(url, maxSize, maxSize);
	}

	/**
	 * 从本地缓存读取图片，按采样缩小到不超过 width x height（<=0 不限制）。没有文件或解码失败返回null。
	 */
	public static Bitmap getBitmapFromLocal(String url, int width, int height) {
		if (TextUtils.isEmpty(url))
			return null;
		String path = getpath(url);
		File file = new File(path);
		if (!file.exists() || file.length() == 0)
			return null;
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first decode reads only the header and allocates no pixels. Its sizes pick the
			// sample rate for the second, real decode.
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			// A non-positive size means BitmapFactory cannot read the file as an image.
			if (options.outWidth <= 0 || options.outHeight <= 0)
				return null;
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, width, height);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			catchOutOfMemoryError(e);
			return null;
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			return null;
		}
	}

	/** 缩略图：采样读取后居中裁成 width x height */
	public static Bitmap getThumbnailBitmapFromLocal(String url, int width, int height) {
		Bitmap bitmap = getBitmapFromLocal(url, width, height);
		// Without a positive target size there is nothing to crop to, so the sampled bitmap is
		// returned as is.
		if (bitmap == null || width <= 0 || height <= 0)
			return bitmap;
		try {
			// extractThumbnail scales and center-crops. OPTIONS_RECYCLE_INPUT recycles the sampled
			// bitmap once a new one is made, so callers use only the returned bitmap.
			Bitmap thumb = ThumbnailUtils.extractThumbnail(bitmap, width, height,
					ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
			return thumb != null ? thumb : bitmap;
		} catch (OutOfMemoryError e) {
			catchOutOfMemoryError(e);
			return bitmap;
		}
	}

	/** 2的幂采样率：采样后宽高仍不小于要求的宽高（<=0 的一边不限制） */
	private static int calculateInSampleSize(int outWidth, int outHeight, int reqWidth, int reqHeight) {
		int sample = 1;
		if (reqWidth <= 0 && reqHeight <= 0)
			return sample;
		// Doubling goes on while the next rate still leaves each bounded side at or above its
		// target. Example: 4000 x 3000 against 1280 x 1280 stops at 2, because a rate of 4 would
		// make the width 1000. The decode is then about 2000 x 1500.
		while ((reqWidth <= 0 || outWidth / (sample * 2) >= reqWidth)
				&& (reqHeight <= 0 || outHeight / (sample * 2) >= reqHeight)) {
			sample *= 2;
		}
		return sample;
	}

	/** 回收图片 */
	public static void imageRecycled(Bitmap bitmap) {
		if (bitmap != null && !bitmap.isRecycled()) {
			// recycle frees the pixel memory at once, and the bitmap must not be drawn afterwards.
			bitmap.recycle();
		}
	}

	/** 把图片保存到 path（.png 保存为PNG，其他保存为JPEG） */
	public static boolean saveBitmapToLocal(String path, Bitmap bitmap) {
		if (bitmap == null || TextUtils.isEmpty(path))
			return false;
		OutputStream os = null;
		try {
			File file = new File(path);
			if (file.getParentFile() != null)
				file.getParentFile().mkdirs();
			os = new FileOutputStream(file);
			// The format follows only the path suffix. Quality 90 applies to JPEG and is ignored
			// for PNG, which is lossless.
			Bitmap.CompressFormat format = path.toLowerCase(Locale.US).endsWith(".png") ? Bitmap.CompressFormat.PNG
					: Bitmap.CompressFormat.JPEG;
			// The result is compress's own success flag, and the stream is closed in finally
			// either way.
			return bitmap.compress(format, 90, os);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			return false;
		} finally {
			closeQuietly(os);
		}
	}

	/** 图片转为JPEG字节 */
	public static byte[] Bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Quality 90 JPEG, the same as saveBitmapToLocal. JPEG keeps no transparency.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		return baos.toByteArray();
	}

	/** 圆角图片 */
	public static Bitmap toRoundCorner(Bitmap bitmap, int pixels) {
		if (bitmap == null)
			return null;
		try {
			// An ARGB_8888 output keeps the alpha needed for transparent corners.
			Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(output);
			Paint paint = new Paint();
			paint.setAntiAlias(true);
			Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			canvas.drawARGB(0, 0, 0, 0);
			paint.setColor(Color.BLACK);
			canvas.drawRoundRect(new RectF(rect), pixels, pixels, paint);
			// SRC_IN keeps source pixels only where the rounded rectangle was painted, so the area
			// outside the corners stays transparent.
			paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
			canvas.drawBitmap(bitmap, rect, rect, paint);
			return output;
		} catch (OutOfMemoryError e) {
			catchOutOfMemoryError(e);
			// On out-of-memory the unrounded input is returned, so a non-null input always yields
			// a bitmap.
			return bitmap;
		}
	}

	/** 设置资源图片（内存不足时忽略） */
	public static void setResourcesDrawable(ImageView imageView, int resId) {
		// A resource id of 0 names no resource, so nothing is set and the previous image stays.
		if (imageView == null || resId == 0)
			return;
		try {
			imageView.setImageResource(resId);
		} catch (OutOfMemoryError e) {
			catchOutOfMemoryError(e);
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
		}
	}

	/** 内存不足时的处理：记录、回收并提示 */
	public static void catchOutOfMemoryError(Throwable e) {
		Log.e(TAG, "OutOfMemoryError", e);
		// System.gc only requests a collection; it does not retry the allocation that failed.
		System.gc();
		ApplicationUtils.toastMakeText("内存不足，图片无法显示");
	}

	/** 是否能解码的图片文件 */
	public static boolean isImageFile(File file) {
		return file != null && isImageFile(file.getAbsolutePath());
	}

	public static boolean isImageFile(String path) {
		if (TextUtils.isEmpty(path) || !new File(path).exists())
			return false;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// A bounds-only decode tells whether the file is an image without allocating any pixels.
		BitmapFactory.decodeFile(path, options);
		return options.outWidth > 0 && options.outHeight > 0;
	}

	/** 图片是否竖向（高不小于宽，考虑EXIF旋转） */
	public static boolean isImagePortrait(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		int w = options.outWidth;
		int h = options.outHeight;
		int degree = getExifDegree(path);
		// A rotation of 90 or 270 swaps width and height, so a photo stored sideways but tagged as
		// turned is judged by how it displays. A file that cannot be decoded gives 0 by 0, which
		// counts as portrait.
		if (degree == 90 || degree == 270) {
			int t = w;
			w = h;
			h = t;
		}
		return h >= w;
	}

	private static int getExifDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
			// Mirrored orientations and a missing tag map to 0, as does any read failure below.
			switch (orientation) {
			case ExifInterface.ORIENTATION_ROTATE_90:
				return 90;
			case ExifInterface.ORIENTATION_ROTATE_180:
				return 180;
			case ExifInterface.ORIENTATION_ROTATE_270:
				return 270;
			default:
				return 0;
			}
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 压缩图片用于上传：最长边不超过1280、JPEG质量80，写到缓存目录，返回新路径；
	 * 本来就足够小或压缩失败时返回原路径。
	 */
	public static String imageCompress(String path) {
		if (!isImageFile(path))
			return path;
		final int maxSize = 1280;
		Bitmap bitmap = null;
		try {
			File source = new File(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeFile(path, options);
			int degree = getExifDegree(path);
			// The file is kept unchanged only when it needs no work: at most 1280 on the longest
			// side, at most 307,200 bytes, and an EXIF angle of 0.
			if (Math.max(options.outWidth, options.outHeight) <= maxSize && source.length() <= 300 * 1024
					&& degree == 0)
				return path;
			// Sampling cuts memory before the exact scale below, keeping both sides at or above
			// 1280 when the source is larger.
			options.inSampleSize = calculateInSampleSize(options.outWidth, options.outHeight, maxSize, maxSize);
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null)
				return path;
			// Example: a 4000 x 3000 photo samples to 2000 x 1500, scale = 1280 / 2000 = 0.64, and
			// the output is 1280 x 960. A bitmap already within 1280 gets scale 1.
			float scale = Math.min(1f, (float) maxSize / Math.max(bitmap.getWidth(), bitmap.getHeight()));
			if (scale < 1f || degree != 0) {
				android.graphics.Matrix matrix = new android.graphics.Matrix();
				matrix.postScale(scale, scale);
				// postScale comes before postRotate, so the bitmap is scaled and then turned by
				// the EXIF angle. The written JPEG is upright without relying on an orientation
				// tag.
				matrix.postRotate(degree);
				Bitmap scaled = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
				// createBitmap may return the same instance, and the old bitmap may be recycled
				// only when a new one came back.
				if (scaled != bitmap) {
					bitmap.recycle();
					bitmap = scaled;
				}
			}
			File out = Tools.getBlankFile("jpg");
			OutputStream os = new FileOutputStream(out);
			try {
				bitmap.compress(Bitmap.CompressFormat.JPEG, 80, os);
			} finally {
				os.close();
			}
			return out.getAbsolutePath();
		} catch (OutOfMemoryError e) {
			catchOutOfMemoryError(e);
			return path;
		} catch (Exception e) {
			Tools.printStackTrace(TAG, e);
			return path;
		} finally {
			// The finally recycles whichever bitmap is current, after the JPEG is written or after
			// a failure. The result is the file path, not the bitmap.
			imageRecycled(bitmap);
		}
	}

	/**
	 * 把图片（网络地址或本地路径）保存到相册目录 Pictures/yxt，并通知媒体库。在后台线程进行。
	 */
	public static void saveImageFile(final Context context, final String url) {
		if (TextUtils.isEmpty(url))
			return;
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// getpath gives the cache path for an http URL and the path itself for a local
					// file, so one code path copies both kinds.
					String local = getpath(url);
					// A cached copy is reused; only an uncached http image is downloaded into the
					// cache first.
					if (Tools.isHttpUrl(url) && !isFileLocalExist(url)) {
						URLConnectionDownloader.download(url, local);
					}
					File source = new File(local);
					if (!source.exists()) {
						ApplicationUtils.toastMakeText("图片保存失败");
						return;
					}
					File dir = getPictureDir(context);
					String name = source.getName();
					// A cache name without an extension gets .jpg, so galleries recognize the copy
					// as an image.
					if (name.indexOf('.') < 0)
						name = name + ".jpg";
					File target = new File(dir, name);
					// An existing file of the same name is overwritten, so saving the same URL
					// twice leaves one copy.
					copyFile(source, target);
					// Scanning makes the media store list the new file, so it shows in the
					// gallery.
					MediaScannerConnection.scanFile(context.getApplicationContext(),
							new String[] { target.getAbsolutePath() }, null, null);
					ApplicationUtils.toastMakeTextLong("图片已保存到：" + target.getAbsolutePath());
				} catch (Exception e) {
					Tools.printStackTrace(TAG, e);
					ApplicationUtils.toastMakeText("图片保存失败");
				}
			}
		}).start();
	}

	private static File getPictureDir(Context context) {
		File dir = null;
		try {
			if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
				// The public Pictures folder is tried first and dropped if it cannot be written.
				dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "yxt");
				dir.mkdirs();
				if (!dir.canWrite())
					dir = null;
			}
		} catch (Exception e) {
			dir = null;
		}
		if (dir == null) {
			// The fallback is the app's own external Pictures folder, then internal files storage
			// when external storage is absent.
			File base = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
			if (base == null)
				base = context.getFilesDir();
			dir = new File(base, "yxt");
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Copies in 8 KB chunks and overwrites target. Both streams are closed in finally, even when
	 * opening the target fails.
	 */
	static void copyFile(File source, File target) throws IOException {
		InputStream is = new FileInputStream(source);
		OutputStream os = null;
		try {
			os = new FileOutputStream(target);
			byte[] buffer = new byte[8192];
			int len;
			while ((len = is.read(buffer)) != -1)
				os.write(buffer, 0, len);
		} finally {
			closeQuietly(is);
			closeQuietly(os);
		}
	}

	/**
	 * Accepts null and ignores close failures, so it can sit in finally blocks without replacing
	 * the original exception.
	 */
	static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
				// 忽略
			}
		}
	}
}
