package com.selritia.jxhd.client.yxt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selritia.jxhd.client.yxt.activity.system.JPushActivity;

import cn.jpush.android.api.JPushInterface;

/**
 * 推送接收器：自定义消息显示为通知，用户点开的推送交给 JPushActivity
 */
public class NLJPushReceiver extends BroadcastReceiver {

	public static final String EXTRA_TITLE = JPushInterface.EXTRA_TITLE;
	public static final String EXTRA_MESSAGE = JPushInterface.EXTRA_MESSAGE;

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		if (intent.getExtras() == null)
			return;
		if (ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				NotificationManagerUtils.showMessageNotificationFor4_1(context, intent);
			else
				NotificationManagerUtils.showMessageNotification(context, intent);
		} else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent mIntent = new Intent(context, JPushActivity.class);
			mIntent.putExtras(intent.getExtras());
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
	}
}
