/*
 * Posts a notification for an incoming push message, built from the Intent's title, message and
 * count extras. It comes in two forms: a custom RemoteViews layout, and a NotificationCompat
 * builder with big-text style. Both methods cancel every visible notification before posting under
 * a fresh id from makeId. Tapping the notification starts the original Intent through a
 * PendingIntent with request code 0 and FLAG_UPDATE_CURRENT. notificationIdSet is static state
 * shared by all methods: makeId adds to it, and the cancel methods remove from or clear it.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.RemoteViews;

import java.util.HashSet;
import java.util.Iterator;

import org.bunny.myqq.R;

@SuppressWarnings("deprecation")
public class NotificationManagerUtils {

    /**
     * Ids issued by makeId, kept for the life of the process; makeId uses the largest of them to
     * pick the next id.
     */
    public static HashSet<Integer> notificationIdSet = new HashSet<Integer>();

    /**
     * The Intent must carry extras, since the Bundle is read without a null check.
     */
    public static void showMessageNotification(final Context context, final Intent mIntent) {
        Bundle mBundle = mIntent.getExtras();
        String title = mBundle.getString(NLJPushReceiver.EXTRA_TITLE);
        String content = mBundle.getString(NLJPushReceiver.EXTRA_MESSAGE);
        String count = mBundle.getString("cn.jpush.android.COUNT");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // 1.创建一个notification
        Notification notification = new Notification(
                R.drawable.abc_spinner_ab_holo_dark, title,
                System.currentTimeMillis());

        // 2.设置通知的声音、闪烁、自动消失
        notification.defaults = Notification.DEFAULT_ALL;
        notification.audioStreamType = Notification.DEFAULT_ALL;// 消息来的时候何时响铃
        notification.flags |= Notification.FLAG_AUTO_CANCEL;// 点击通知就清除当前栏。
        // 3.设置通知的内容
        RemoteViews rViews = new RemoteViews(context.getPackageName(), com.selritia.jxhd.ykt.R.layout.notify_msg_layout);

        rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_title, title);
        rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_content, content);
        // Reformats the current local time to hours and minutes for the time field.
        String time = Tools.formatDate(Tools.getLocalDateTime(), "yyyy-MM-dd HH:mm:ss",
                "HH:mm");
        rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_time, time);
        // The count badge shows only for a non-empty, digits-only value other than "0"; e.g. "3"
        // shows, while "", "abc" or "0" hide it.
        if (TextUtils.isEmpty(count) || !TextUtils.isDigitsOnly(count)
                || "0".equals(count)) {
            rViews.setViewVisibility(com.selritia.jxhd.ykt.R.id.tv_new_msg, View.GONE);
        } else {
            rViews.setTextViewText(com.selritia.jxhd.ykt.R.id.tv_new_msg, count);
        }

        int notificationId = makeId();

        notification.contentView = rViews;
        // PendingIntents with the same request code and an equal Intent are shared, and
        // FLAG_UPDATE_CURRENT replaces their extras with this Intent's.
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);
        notification.contentIntent = pendingIntent;// 该通知要启动的Intent
        // 通过通知管理器发送这个通知
        manager.cancelAll();
        // Only the newest notification stays visible after cancelAll; the id set is not cleared
        // here, so ids keep growing.
        manager.notify(notificationId, notification);
    }


    /**
     * Builder-based variant of the same notification; a missing title falls back to the app_main
     * string.
     */
    public static void showMessageNotificationFor4_1(final Context context, final Intent mIntent) {
        Bundle mBundle = mIntent.getExtras();
        String title = mBundle.getString(NLJPushReceiver.EXTRA_TITLE);
        String content = mBundle.getString(NLJPushReceiver.EXTRA_MESSAGE);
        String count = mBundle.getString("cn.jpush.android.COUNT");
        if (TextUtils.isEmpty(title)) {
            title = context.getString(com.selritia.jxhd.ykt.R.string.app_main);
        }

        int notificationId = makeId();
        Bitmap icon = BitmapFactory.decodeResource(context.getResources(), com.selritia.jxhd.ykt.R.drawable.icon);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = null;

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        mBuilder.setAutoCancel(true)
                .setContentTitle(title).setTicker(title)
                .setContentText(content)
                .setLargeIcon(icon)
                .setSmallIcon(R.drawable.abc_spinner_ab_holo_dark)
                .setDefaults(Notification.DEFAULT_ALL)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(content));

        // Same count rule as the RemoteViews variant; e.g. "3" becomes "3条" as content info, while
        // "0" or non-digit text adds nothing.
        if (!(TextUtils.isEmpty(count) || !TextUtils.isDigitsOnly(count)
                || "0".equals(count))) {
            mBuilder.setContentInfo(count + "条");
        }
        PendingIntent pendingIntent = PendingIntent
                .getActivity(context, 0, mIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(pendingIntent);

        notification = mBuilder.build();
        manager.cancelAll();
        manager.notify(notificationId, notification);
    }

    /**
     * 根据Id取消指定通知。
     */
    public static void cancelNotification(int id) {
        // Removes the id from the tracking set and cancels it; errors are logged and swallowed.
        try {
            notificationIdSet.remove(id);
            NotificationManager manager = (NotificationManager) ApplicationUtils.getAppInstance()
                    .getSystemService(
                            Context.NOTIFICATION_SERVICE);
            manager.cancel(id);
            notificationIdSet.remove(new Integer(id));
        } catch (Exception e) {
            Tools.printStackTrace("NotificationManagerUtils", e);
        }
    }

    /**
     * 清除所有通知
     */
    public static void cancelAllNotification(final Context context) {
        // Clears the tracking set as well, so the next makeId starts again at 1001.
        try {
            NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            manager.cancelAll();
            notificationIdSet.clear();
        } catch (Exception e) {
            Tools.printStackTrace("NotificationManagerUtils", e);
        }
    }

    /**
     * Returns one more than the largest tracked id, starting from 1000, and records it. An empty
     * set gives 1001, and {1001, 1005} gives 1006; gaps left by cancelled ids are never reused.
     */
    public static int makeId() {
        int id = 1000;
        Iterator<Integer> iterator = notificationIdSet.iterator();
        while (iterator.hasNext()) {
            Integer integer = (Integer) iterator.next();
            if (integer > id) {
                id = integer;
            }
        }
        id++;
        notificationIdSet.add(id);
        return id;
    }
}
