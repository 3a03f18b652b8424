/*
 * Drives the compose screen: open it, choose a signature, pick receivers in the selector, type and
 * submit. The test then checks the inbox rows and each receiver's newest sms in the server State.
 * openCompose, pick and send are the steps the tests chain. pick returns to the compose screen
 * with a teacher and a whole class chosen, and send types the text and submits.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import schoolserver.State;

/** J3: compose to chosen people, classes and groups (SmsSendActivity, member.UserSelectorActivity; 20020/20021/20621, 20603/20622). */
@RunWith(RobolectricTestRunner.class)
public class SmsSendTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	private void openCompose() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
	}

	/** Picks a teacher and the whole class 一年级(1)班 in the selector and returns to the compose screen. */
	private void pick() {
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		ExpandableListView list = (ExpandableListView) runner.current.findViewById(R.id.listview);
		list.getAdapter().getView(AppRunner.rowOf(list, "一年级(1)班"), null, list).findViewById(R.id.cb_check).performClick();
		list.expandGroup(0);
		runner.tapRow(list, "李强");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
	}

	private void send(String text) {
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText(text);
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
	}

	@Test
	public void teacherSendsToATeacherAndAClass() throws Exception {
		openCompose();
		// The compose screen opens with the first signer already shown.
		assertTrue(runner.screen(), runner.screen().contains("王丽老师")); // the first signer name of 20621
		runner.current.findViewById(R.id.iv_set_sign).performClick();
		// Picks the no-signature row from the first ListView in the signature dialog, so the text
		// reaches receivers with nothing added.
		runner.tapRow(AppRunner.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), "无签名");
		pick();
		// The selection summary counts one class.
		assertTrue(runner.screen(), runner.screen().contains("班级(1)个: 一年级(1)班"));
		send("明天春游，请准备午餐。");

		assertTrue(runner.current instanceof SmsActivity);
		ListView inbox = (ListView) runner.current.findViewById(R.id.listview);
		assertTrue(runner.screen(), AppRunner.rowOf(inbox, "李强") >= 0 && AppRunner.rowOf(inbox, "一年级(1)班") >= 0);
		State st = runner.server.state();
		synchronized (st) {
			// Exact equality proves no signature was added; parents 2001 and 2003 and teacher 1002
			// each have it as their newest sms.
			for (long receiver : new long[] { 2001, 2003, 1002 }) // the class's parents and the teacher, unsigned
				assertEquals("明天春游，请准备午餐。",
						st.messagesOf(receiver, Collections.singleton("sms")).get(0).d.optString("Content"));
			// User 2002 is not in the picked class and gets nothing.
			assertTrue(st.messagesOf(2002, Collections.singleton("sms")).isEmpty());
		}

		// Tapping the class row opens the teacher's conversation with that class in
		// SmsDialogActity.
		runner.tapRow(inbox, "一年级(1)班"); // the teacher's conversation with the class
		assertTrue(runner.screen(), runner.current instanceof SmsDialogActity && runner.screen().contains("明天春游"));
	}

	@Test
	public void principalSendsToAGroup() throws Exception {
		runner.start();
		runner.login("teacher2", "123456a"); // a principal (the seed's Powers.IsPrincipal)
		runner.tap("阳光实验小学家校平台");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		runner.tap("群组");
		// The groups tab's list is the second ExpandableListView under the pager; the first
		// belongs to the other tab.
		ExpandableListView groups = AppRunner.views(runner.current.findViewById(R.id.vPager), ExpandableListView.class).get(1);
		groups.getAdapter().getView(AppRunner.rowOf(groups, "一年级家委会"), null, groups).findViewById(R.id.cb_check).performClick();
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.screen().contains("群组(1)个: 一年级家委会"));
		send("家委会周五开会。");

		assertTrue(runner.screen(), runner.current instanceof SmsActivity);
		State st = runner.server.state();
		// startsWith leaves room for a signature after the text. Users 1001, 2001 and 2002 receive
		// it, and 2003 must get no message starting with the group's prefix.
		synchronized (st) { // 20622: the group's owner and members but the sender
			for (long receiver : new long[] { 1001, 2001, 2002 })
				assertTrue(st.messagesOf(receiver, Collections.singleton("sms")).get(0).d.optString("Content").startsWith("家委会周五开会。"));
			assertTrue(st.messagesOf(2003, Collections.singleton("sms")).stream().noneMatch(m -> m.d.optString("Content").startsWith("家委会")));
		}
	}

	@Test
	public void emptyContentOrNoReceiverIsRefused() throws Exception {
		openCompose();
		// With no receiver, the empty send is refused on the missing receiver first.
		send("");
		assertEquals("请选择接收者", ShadowToast.getTextOfLatestToast());
		pick();
		send("");
		// With receivers but empty text, the screen stays open and the content field carries an
		// error.
		assertTrue(runner.current instanceof SmsSendActivity);
		assertTrue(((TextView) runner.current.findViewById(R.id.et_sms_content)).getError() != null);
		synchronized (runner.server.state()) {
			// Three Sms objects, the seeded ones, so neither refused attempt stored anything.
			assertEquals(3, runner.server.state().objects("Sms").size()); // the seed's only
		}
	}
}
