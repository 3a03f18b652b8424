/*
 * Plain stand-in for the JPush (cn.jpush.android.api) SDK, which is not available here.
 * It does no pushing: registering, stopping and resuming do nothing, a tag/alias request is
 * answered at once with success (0), and clearing notifications cancels this app's notifications.
 */
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class JPushInterface {

	/** Intent extra: the custom JSON a push carries */
	public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";
	/** Intent extra: the id of a push message */
	public static final String EXTRA_MSG_ID = "cn.jpush.android.MSG_ID";
	/** Intent extra: the title of a push message (for the app's push receiver) */
	public static final String EXTRA_TITLE = "cn.jpush.android.TITLE";
	/** Intent extra: the content of a push message (for the app's push receiver) */
	public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

	/** A tag: 1-40 letters, digits, '_', Chinese characters or @!#$&*+=.| */
	private static final Pattern VALID_TAG = Pattern.compile("^[\\u4E00-\\u9FA5\\w@!#$&*+=.|]{1,40}$");

	public static void setDebugMode(boolean debug) {
	}

	public static void init(Context context) {
	}

	public static void setLatestNotificationNumber(Context context, int maxNum) {
	}

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	/**
	 * Keeps the tags that are valid JPush tags.
	 */
	public static Set<String> filterValidTags(Set<String> tagSet) {
		Set<String> result = new LinkedHashSet<String>();
		if (tagSet != null) {
			for (String tag : tagSet) {
				if (tag != null && VALID_TAG.matcher(tag).matches()) {
					result.add(tag);
				}
			}
		}
		return result;
	}

	/**
	 * Registers nothing; reports success (0) to the callback at once.
	 */
	public static void setAliasAndTags(Context context, String alias, Set<String> tags,
			TagAliasCallback callback) {
		if (callback != null) {
			callback.gotResult(0, alias, tags);
		}
	}

	public static void setAliasAndTags(Context context, String alias, Set<String> tags) {
		setAliasAndTags(context, alias, tags, null);
	}

	/**
	 * Cancels the notifications shown by this app.
	 */
	public static void clearAllNotifications(Context context) {
		if (context != null) {
			NotificationManager nm = (NotificationManager) context
					.getSystemService(Context.NOTIFICATION_SERVICE);
			if (nm != null) {
				nm.cancelAll();
			}
		}
	}

	public static void stopPush(Context context) {
	}

	public static void resumePush(Context context) {
	}

	public static void reportNotificationOpened(Context context, String msgId) {
	}
}
