/*
 * Plain stand-in for the Umeng analytics (com.umeng.analytics) SDK, which is not available here.
 * It does no analytics: nothing is collected or sent.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

	public static void onResume(Context context) {
	}

	public static void onPause(Context context) {
	}

	public static void onEvent(Context context, String eventId) {
	}
}
