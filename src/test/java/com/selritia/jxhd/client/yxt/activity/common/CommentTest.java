/*
 * Checks notice comments as a parent. openNoticeComments walks from login to the comment list of a
 * seeded notice. The test then sends an empty comment and a filled one, and reads the fake
 * server's seed to see what was stored.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommentTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** Logs in, opens the first notice's comments (topbar "more", then 评论). */
	static void openNoticeComments(AppRunner runner, String account) {
		runner.start();
		runner.login(account, "123456a");
		runner.tapMenu("通知公告");
		runner.tap("开学典礼通知");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("评论");
	}

	@Test
	public void parentCommentsOnANoticeAndAnEmptyCommentIsRefused() throws Exception {
		openNoticeComments(runner, "parent1");
		assertTrue(runner.screen(), runner.screen().contains("好的，谢谢老师。"));
		// Keeps the seeded array so that, after the refused send, a length still at 2 shows that
		// nothing was appended.
		JSONArray stored = runner.server.state().seed.getJSONArray("NoticeComments");

		// Sending with the content box untouched must raise the toast and leave the store alone.
		runner.tap("发送");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		assertEquals(2, stored.length());

		((EditText) runner.current.findViewById(R.id.et_content)).setText("会按时到校。");
		runner.tap("发送");
		// The array is read again after the second send, which must have added exactly one entry.
		assertEquals(3, runner.server.state().seed.getJSONArray("NoticeComments").length());
		// The new comment sits at index 2, after the two seeded ones, and its AdderId must be the
		// logged-in parent's id 2001.
		assertEquals(2001, runner.server.state().seed.getJSONArray("NoticeComments").getJSONObject(2).getLong("AdderId"));
		assertTrue(runner.screen(), runner.screen().contains("会按时到校。"));
	}
}
