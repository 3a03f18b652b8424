/*
 * Covers daily-performance messages. A teacher sends one through the top bar's popup menu, filters
 * the sent page by type and date, and deletes a sent message. A parent opens a received message.
 * The activity keeps its lists under a pager; page 0 is used as the received list and page 1 as
 * the sent one. Deletion is checked with kept, which shows that a message deleted by one user
 * remains for another.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import schoolserver.State;

/** J4: daily-performance messages (SmsDailyActivity, SmsListViewListener, SmsCommonActivity, SmsSearchActivity). */
@RunWith(RobolectricTestRunner.class)
public class SmsDailyTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Lists are collected in view order under the pager, so index i depends on that order.
	 */
	private ListView page(int i) {
		return (ListView) AppRunner.views(runner.current.findViewById(R.id.vPager), ListView.class).get(i);
	}

	/**
	 * Opens the top bar's popup and clicks the item inside it, then follow() moves on to whatever
	 * screen the item opens.
	 */
	private void more(int item) {
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		((NLTopbar) runner.current.findViewById(R.id.topbar)).findViewByIdInPopWindow(item).performClick();
		runner.follow();
	}

	/** The seed's and sent daily messages as the server keeps them: sender -> content, kept by the user. */
	private List<String> kept(long uid) throws Exception {
		List<String> l = new ArrayList<>();
		State st = runner.server.state();
		synchronized (st) {
			for (JSONObject m : st.objects("Sms"))
				if (!State.ids(m.opt("DeletedBy")).contains(uid))
					l.add(m.optString("SmsContent"));
		}
		return l;
	}

	@Test
	public void teacherSendsSearchesAndDeletes() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("日常表现");
		more(R.id.rl_sendMsg);
		((NLEditText) runner.current.findViewById(R.id.et_sms_user)).getEditText().performClick();
		runner.follow();
		runner.tapInRow("张伟", R.id.cb_common_check); // common.UserSelector: tick 张伟
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("今天主动帮助同学。");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof SmsDailyActivity); // back on the sent page, reloaded
		// The new message is expected as the second row of the sent page, wrapped in the bracketed
		// signatures that come before and after the typed text.
		assertTrue(runner.screen(), AppRunner.rowOf(page(1), "[阳光实验小学]今天主动帮助同学。[王丽老师]") == 1);

		more(R.id.rl_search);
		runner.current.findViewById(R.id.et_type).performClick();
		// The search type is chosen from the list in the latest dialog, not from the current
		// activity.
		runner.tapRow(AppRunner.views(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).get(0), "发送");
		((EditText) runner.current.findViewById(R.id.et_sms_timeFrom)).setText("2025-03-05");
		((EditText) runner.current.findViewById(R.id.et_sms_timeTo)).setText("2025-03-31");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		// On the filtered sent page, one recipient's row is present at a position above 0 and the
		// other recipient's row is absent.
		assertTrue(runner.screen(), AppRunner.rowOf(page(1), "陈军") > 0 && AppRunner.rowOf(page(1), "张伟") == -1);

		runner.longPressRow(page(1), "陈军");
		runner.tap("删除");
		assertEquals(-1, AppRunner.rowOf(page(1), "陈军"));
		// Deleting hides the message only for the sender, user 1001, while the recipient, user
		// 2003, still keeps it.
		assertTrue(!kept(1001).contains("陈小刚今天作业书写工整，继续加油！[王丽老师]"));
		assertTrue(kept(2003).contains("陈小刚今天作业书写工整，继续加油！[王丽老师]"));
	}

	@Test
	public void parentReadsReceivedByTeacher() throws Exception {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("日常表现");
		// The received page must show 1 on the line directly above the sender's name.
		assertTrue(runner.screen(), runner.screen().contains("  1\n  王丽\n"));
		runner.tapRow(page(0), "王丽");
		assertTrue(runner.screen(), runner.current instanceof SmsDialogActity && runner.screen().contains("值日认真负责"));
	}
}
