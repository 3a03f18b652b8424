/*
 * A parent opens feedback from settings, submits empty text, which is refused with nothing stored,
 * then real text, which reaches the server's feedback list with the parent's UserId. After a
 * successful send, the field is cleared and its hint changes to a thank-you.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AdviceTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void parentSendsFeedbackAndAnEmptyOneIsRefused() throws Exception {
		runner.start();
		runner.login("parent1", "123456a");
		runner.current.findViewById(R.id.iv_setting).performClick();
		runner.follow();
		runner.current.findViewById(R.id.advice).performClick();
		runner.follow();
		assertTrue(runner.current instanceof AdviceActivity);

		runner.tap("提交");
		assertEquals("内容为空请填写内容", ShadowToast.getTextOfLatestToast());
		// The empty submit adds nothing to the server's feedback.
		assertEquals(0, runner.server.state().feedback.size());

		EditText advice = (EditText) runner.current.findViewById(R.id.et_advice);
		advice.setText("希望能增加作业提醒。");
		runner.tap("提交");
		assertEquals(1, runner.server.state().feedback.size());
		assertEquals("希望能增加作业提醒。", runner.server.state().feedback.get(0).getString("Content"));
		// The entry carries the sender's id, 2001 for parent1.
		assertEquals(2001, runner.server.state().feedback.get(0).getLong("UserId"));
		// After a successful send, the field is emptied and a thank-you hint is shown.
		assertEquals("", advice.getText().toString());
		assertEquals("感谢您的意见和建议！", advice.getHint().toString());
	}
}
