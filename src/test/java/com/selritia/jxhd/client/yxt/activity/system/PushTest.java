/*
 * Checks how the app handles pushes. It taps a push carrying a JSON extra and a notification
 * carrying a serialized SysMsg, both with the user logged in and after logout. It also checks that
 * the push SDK's broadcasts reach the app's receiver. read() looks up a message's read set on the
 * fake server while holding the state's lock. tapNotice() starts OpenJPushMsgActivity with the
 * extras a notification tap carries. The last test sends real broadcasts and checks the results
 * through Robolectric's notification and activity shadows.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.news.NoticeDetailActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.SysMsg;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import cn.jpush.android.api.JPushInterface;
import schoolserver.State;

/**
 * A tapped push: JPushActivity (custom JSON extra) and OpenJPushMsgActivity (the SysMsg the app put in the notification);
 * the push SDK's broadcasts through the app's receiver (NLJPushReceiver, declared in the manifest).
 */
@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	private boolean read(String id, long user) {
		// Iterates while holding the state object's lock, as the other tests also do when reading
		// server state.
		synchronized (runner.server.state()) {
			for (State.Msg m : runner.server.state().messages)
				if (m.id().equals(id))
					return m.read.contains(user);
		}
		throw new AssertionError(id);
	}

	private void tapNotice() {
		// The fields a notification tap carries; message 1 is the seeded notice whose read flag
		// the tests check.
		SysMsg notice = new SysMsg();
		notice.msgKey = "notice";
		notice.relationId = "1";
		notice.messageId = "1";
		notice.title = "开学典礼通知";
		// The extra key cn.jpush.android.SysMsg is the one the receiver test shows the app putting
		// on the notification's intent.
		runner.app().startActivity(new Intent(runner.app(), OpenJPushMsgActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra("cn.jpush.android.SysMsg", notice).putExtra(JPushInterface.EXTRA_MSG_ID, "push-1"));
		runner.follow();
	}

	@Test
	public void pushForAParentOpensTheMessageListAndMarksItRead() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.app().startActivity(new Intent(runner.app(), JPushActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"MessageId\":\"7\"}").putExtra(JPushInterface.EXTRA_MSG_ID, "push-7"));
		assertTrue(runner.follow() instanceof MessageActivity);
		// The read flag for user 2001 is set on the server after message 7 is opened, so the test
		// polls for it.
		runner.waitFor(() -> read("7", 2001));
		assertTrue(read("7", 2001));
	}

	@Test
	public void noticePushOpensTheNoticeForALoggedInUser() {
		runner.start();
		runner.login("parent1", "123456a");
		tapNotice();
		assertTrue(runner.screen(), runner.current instanceof NoticeDetailActivity);
		runner.waitFor(() -> read("1", 2001));
		assertTrue(read("1", 2001));
	}

	@Test
	public void noticePushAfterLogOutGoesThroughTheLoginScreen() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.current.findViewById(R.id.iv_setting).performClick();
		runner.follow();
		runner.current.findViewById(R.id.change).performClick();
		runner.follow();
		// Logging out and then starting a new process leaves no login, so the tapped notice must
		// go through the login screen first, and logging in from there reaches the panel.
		runner.tap("切换");
		runner.closeApp();
		runner.newProcess();

		tapNotice();
		assertTrue(runner.screen(), runner.current instanceof LoginActivity);
		assertTrue(runner.login("parent1", "123456a") instanceof MainPanelActivity);
	}

	@Test
	public void pushBroadcastsGoThroughTheReceiver() throws Exception {
		// a custom message: a notification whose tap opens the message it carries
		runner.app().sendBroadcast(new Intent("cn.jpush.android.intent.MESSAGE_RECEIVED")
				.putExtra(JPushInterface.EXTRA_TITLE, "开学典礼通知").putExtra(JPushInterface.EXTRA_MESSAGE, "请全体学生穿校服")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{MessageId:'1',MsgKey:'notice',RelationId:'1',Title:'开学典礼通知',Content:'请全体学生穿校服'}"));
		// Running the main looper delivers the broadcast to the receiver and lets it post the
		// notification.
		shadowOf(android.os.Looper.getMainLooper()).idle();
		Notification shown = shadowOf((NotificationManager) runner.app().getSystemService(Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("请全体学生穿校服", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		// Sending the content intent simulates the tap; the started activity is read from the
		// shadow instead of being run.
		shown.contentIntent.send();
		Intent opened = shadowOf(runner.app()).getNextStartedActivity();
		assertEquals(OpenJPushMsgActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("notice", ((SysMsg) opened.getSerializableExtra("cn.jpush.android.SysMsg")).msgKey);

		// a tapped push goes to JPushActivity with its extras
		runner.app().sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_OPENED")
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"MessageId\":\"7\"}"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// getNextStartedActivity takes started intents in order, so this one is the result of the
		// second broadcast.
		opened = shadowOf(runner.app()).getNextStartedActivity();
		assertEquals(JPushActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals("{\"MessageId\":\"7\"}", opened.getStringExtra(JPushInterface.EXTRA_EXTRA));
	}
}
