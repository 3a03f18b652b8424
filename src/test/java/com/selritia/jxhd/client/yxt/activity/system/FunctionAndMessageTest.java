/*
 * Drives the app under Robolectric through AppRunner to check two screens reached after login: the
 * function arrangement screen and the message list. Removing a function must hide it from the main
 * panel, survive a restart and be undone by restoring the default. Searching, opening and
 * long-press deleting in the message list must change both the screen and the server state. Each
 * test starts the app and logs in as a seeded account, then compares runner.screen() text with
 * records in runner.server.state(). The @After method stops the runner so each test begins anew.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.news.NoticeDetailActivity;
import com.selritia.jxhd.ykt.R;

import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.State;

/** Arranging the panel's functions (FunctionActivity) and the message list (MessageActivity). */
@RunWith(RobolectricTestRunner.class)
public class FunctionAndMessageTest {
	/**
	 * JUnit 4 builds a new instance for every test method, so each test gets its own runner and
	 * fake server.
	 */
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Needs the main panel on top: it goes to the settings screen, then to the function screen,
	 * and asserts that the second step landed on FunctionActivity.
	 */
	private void openFunctions() {
		runner.current.findViewById(R.id.iv_setting).performClick();
		runner.follow();
		runner.current.findViewById(R.id.functionCenter).performClick();
		assertTrue(runner.follow() instanceof FunctionActivity);
	}

	/**
	 * Finishes the top screen and follows to the one beneath, as many times as needed, until the
	 * main panel is current again.
	 */
	private void backToPanel() {
		while (!(runner.current instanceof MainPanelActivity)) {
			runner.current.finish();
			runner.follow();
		}
	}

	@Test
	public void removedFunctionLeavesThePanelAndDefaultBringsItBack() {
		runner.start();
		runner.login("teacher1", "123456a");
		assertTrue(runner.screen().contains("班级博客"));

		openFunctions();
		// Finds the text view showing the blog title and clicks the button in the same row, its
		// parent view; get() throws if no such title is on screen.
		View title = AppRunner.views(runner.current.getWindow().getDecorView(), TextView.class).stream()
				.filter(t -> "班级博客".equals(t.getText().toString())).findFirst().get();
		((View) title.getParent()).findViewById(R.id.btn).performClick();
		runner.follow();
		// The desktop map for user 1001 exists on the server only after the removal request is
		// handled, so the test waits for it before reading it.
		runner.waitFor(() -> runner.server.state().desktop.containsKey(1001L)); // 10402 goes unawaited
		Map<String, Boolean> desktop = runner.server.state().desktop.get(1001L);
		// The removed item is stored as false under its key, not left out of the map.
		assertEquals(Boolean.FALSE, desktop.get("blog"));
		backToPanel();
		assertFalse(runner.screen().contains("班级博客"));
		assertTrue(runner.screen().contains("校园资讯"));
		// the next start keeps the arrangement, also after the menu is fetched again
		runner.closeApp();
		runner.newProcess();
		assertTrue(runner.start() instanceof MainPanelActivity);
		runner.settle(3000);
		assertFalse(runner.screen().contains("班级博客"));

		openFunctions();
		// On the function screen the submit button restores the default; after confirming, the
		// screen stays open and the server's desktop entry for 1001 is gone, which brings the item
		// back on the panel.
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.tap("确定");
		assertTrue(runner.current instanceof FunctionActivity);
		assertTrue(runner.server.state().desktop.get(1001L) == null);
		backToPanel();
		assertTrue(runner.screen().contains("班级博客"));
	}

	/**
	 * Looks up a seeded message by id in server state and fails the test with that id when none
	 * matches.
	 */
	private State.Msg message(String id) {
		for (State.Msg m : runner.server.state().messages)
			if (m.id().equals(id))
				return m;
		throw new AssertionError(id);
	}

	@Test
	public void messageListSearchOpenAndDelete() {
		runner.start();
		runner.login("parent1", "123456a");
		assertTrue(runner.tapMenu("消息中心") instanceof MessageActivity);
		// a conversation row shows its newest message (parent1's own to 王丽)
		String list = runner.screen();
		// Passing the screen text as the assertion message shows the whole list when the check
		// fails.
		assertTrue(list, list.contains("开学典礼通知") && list.contains("王老师您好，孩子明天请假一天。"));
		assertFalse(list, list.contains("张小明今天上课积极发言，值得表扬！"));

		// the search finds an older message of the conversation
		((EditText) runner.current.findViewById(R.id.et_serchContact)).setText("表扬");
		runner.tap("搜索");
		assertFalse(runner.screen().contains("开学典礼通知"));
		assertTrue(runner.screen().contains("张小明今天上课积极发言，值得表扬！"));
		((EditText) runner.current.findViewById(R.id.et_serchContact)).setText("");
		runner.tap("搜索");

		// opening the unread notice marks the notices read (21004)
		assertTrue(runner.tap("开学典礼通知") instanceof NoticeDetailActivity);
		// The read set for user 2001 changes on the server after the notice opens, so the test
		// polls for it before asserting.
		runner.waitFor(() -> message("1").read.contains(2001L));
		assertTrue(message("1").read.contains(2001L));
		runner.current.finish();
		runner.follow();

		// deleting the notice row deletes the notices only (21035 with the row's own MsgKey)
		runner.longPress("开学典礼通知");
		runner.tap("删除");
		// Only the notice row's message gains the deletion; messages 3 and 7 stay undeleted for
		// 2001, and their row stays on screen.
		assertTrue(message("1").deleted.contains(2001L));
		assertFalse(message("3").deleted.contains(2001L));
		assertFalse(message("7").deleted.contains(2001L));
		assertFalse(runner.screen().contains("开学典礼通知"));
		assertTrue(runner.screen().contains("王老师您好，孩子明天请假一天。"));
	}
}
