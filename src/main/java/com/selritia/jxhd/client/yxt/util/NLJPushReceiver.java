/*
 * Handles two push broadcasts: a received custom message becomes a notification whose intent opens
 * OpenJPushMsgActivity, and an opened notification starts JPushActivity. Both copy the broadcast's
 * extras into the new intent.
 */
package com.selritia.jxhd.client.yxt.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.selritia.jxhd.client.yxt.activity.system.JPushActivity;
import com.selritia.jxhd.client.yxt.activity.system.OpenJPushMsgActivity;
import com.selritia.jxhd.client.yxt.service.MessageService;

import cn.jpush.android.api.JPushInterface;

import org.json.JSONObject;

/**
 * 推送接收器：自定义消息显示为通知，点开时由 OpenJPushMsgActivity 打开消息（附加字段 EXTRA_EXTRA 是一条 SysMsg）；
 * 用户点开的推送交给 JPushActivity
 */
public class NLJPushReceiver extends BroadcastReceiver {

	public static final String EXTRA_TITLE = JPushInterface.EXTRA_TITLE;
	public static final String EXTRA_MESSAGE = JPushInterface.EXTRA_MESSAGE;
	/** OpenJPushMsgActivity 读取的消息 */
	public static final String EXTRA_SYS_MSG = "cn.jpush.android.SysMsg";

	public static final String ACTION_MESSAGE_RECEIVED = "cn.jpush.android.intent.MESSAGE_RECEIVED";
	public static final String ACTION_NOTIFICATION_OPENED = "cn.jpush.android.intent.NOTIFICATION_OPENED";

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast without extras is ignored for both actions.
		if (intent.getExtras() == null)
			return;
		if (ACTION_MESSAGE_RECEIVED.equals(intent.getAction())) {
			// The push extras are copied first, so the opened screen gets them even if parsing
			// below fails.
			Intent open = new Intent(context, OpenJPushMsgActivity.class).putExtras(intent.getExtras());
			try {
				// The extra field is parsed as JSON and converted by MessageService; a null or
				// malformed value throws, and EXTRA_SYS_MSG is then simply not set.
				open.putExtra(EXTRA_SYS_MSG, new MessageService().readSysMsgFromJson(
						new JSONObject(intent.getStringExtra(JPushInterface.EXTRA_EXTRA))));
			} catch (Exception e) {
				Tools.printStackTrace("NLJPushReceiver", e); // 没有消息：点开的界面自行关闭
			}
			// API 16 (JELLY_BEAN) and above use a separate notification builder method.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
				NotificationManagerUtils.showMessageNotificationFor4_1(context, open);
			else
				NotificationManagerUtils.showMessageNotification(context, open);
		} else if (ACTION_NOTIFICATION_OPENED.equals(intent.getAction())) {
			Intent mIntent = new Intent(context, JPushActivity.class);
			mIntent.putExtras(intent.getExtras());
			// A receiver's context is not an Activity, so starting an Activity from it needs
			// FLAG_ACTIVITY_NEW_TASK.
			mIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(mIntent);
		}
	}
}
