/*
 * Covers the two other send screens reached from the menu: the class send, whose class field opens
 * a class picker, and the second compose screen, which picks a person in the selector. After
 * submitting, each test requires the screen to have closed and reads the receiver's newest sms
 * through newestOf.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.State;

/** J6: the menu's class send (SmsUnityActivity with ClassSelectorNew) and second compose screen (SmsSendActivity2). */
@RunWith(RobolectricTestRunner.class)
public class SmsUnityTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The newest short message the user got, as the server keeps it. */
	private String newestOf(long uid) {
		State st = runner.server.state();
		synchronized (st) {
			// get(0) is the newest; a user with no sms makes this throw IndexOutOfBoundsException
			// and fail the test.
			return st.messagesOf(uid, Collections.singleton("sms")).get(0).d.optString("Content");
		}
	}

	@Test
	public void teacherSendsToAWholeClass() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("班级短信");
		((NLEditText) runner.current.findViewById(R.id.et_sms_class)).getEditText().performClick();
		runner.follow();
		runner.tapInRow("一年级(2)班", R.id.cb_common_check);
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.screen().contains("一年级(2)班"));
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("周五家长会改到下午四点。");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();

		assertTrue(runner.screen(), !(runner.current instanceof SmsUnityActivity));
		// The stored text must be framed: a bracketed school name before it and a bracketed signer
		// after it.
		assertTrue(newestOf(2002), newestOf(2002).startsWith("[阳光实验小学]周五家长会改到下午四点。[王丽老师]"));
		// User 2001 is not in the chosen class and receives nothing about it.
		assertTrue(newestOf(2001), !newestOf(2001).contains("家长会"));
	}

	@Test
	public void secondComposeScreenSendsToAPerson() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("发送短信");
		assertTrue(runner.current instanceof SmsSendActivity2);
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		ExpandableListView list = (ExpandableListView) runner.current.findViewById(R.id.listview);
		// Group 0 is expanded so the teacher's child row can be tapped.
		list.expandGroup(0);
		runner.tapRow(list, "李强");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("李老师，明天的公开课改在302教室。");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();

		assertTrue(runner.screen(), !(runner.current instanceof SmsSendActivity2));
		// startsWith allows anything appended after the text.
		assertTrue(newestOf(1002), newestOf(1002).startsWith("李老师，明天的公开课改在302教室。"));
	}
}
