/*
 * Checks the rules behind sending messages: a compose screen that caps text at 300 characters,
 * refuses a past send time and holds back a future one; a class conversation that reaches only
 * that class; a parent's member list of teachers; and a search that rejects a reversed date range.
 * Each test starts the app, logs in and drives screens through the runner. type and submit are the
 * shared steps, with submit following to the next screen. smsOf reads stored results under the
 * server State's monitor.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.State;

/** The rules the message jobs rest on: limits and times of a send, group conversations, the parent's branch. */
@RunWith(RobolectricTestRunner.class)
public class SmsRulesTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The contents of the user's sms messages, newest first, as the server keeps them. */
	private List<String> smsOf(long uid) {
		// Keeps the server's newest-first order, so get(0) is the latest message the user
		// received.
		List<String> l = new ArrayList<>();
		State st = runner.server.state();
		synchronized (st) {
			for (State.Msg m : st.messagesOf(uid, Collections.singleton("sms")))
				l.add(m.d.optString("Content"));
		}
		return l;
	}

	/**
	 * Goes through TextView, so it works for any text field, EditText included.
	 */
	private void type(int id, String text) {
		((TextView) runner.current.findViewById(id)).setText(text);
	}

	private void submit() {
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
	}

	@Test
	public void composeCapsTheTextRefusesPastTimesAndHoldsBackAScheduledOne() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		((ExpandableListView) runner.current.findViewById(R.id.listview)).expandGroup(0);
		runner.tapRow((ExpandableListView) runner.current.findViewById(R.id.listview), "李强");
		submit();

		// 301 NUL characters replaced by one character give a 301-character string. The field
		// keeps only 300, and the counter reads 300/300.
		type(R.id.et_sms_content, new String(new char[301]).replace('\0', '字')); // the school allows 300 (20621)
		assertEquals(300, ((TextView) runner.current.findViewById(R.id.et_sms_content)).length());
		assertTrue(runner.screen(), runner.screen().contains("300/300"));
		type(R.id.et_sms_content, "下周三教研活动。");
		// A send time in the past is refused with a toast, and nothing reaches user 1002.
		type(R.id.et_send_time, "2020-01-01 08:00");
		submit();
		assertEquals("定时发送时间早于当前时间！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, smsOf(1002).size());

		// With a future time, the app returns to SmsActivity but the receiver still has nothing
		// stored.
		type(R.id.et_send_time, "2099-01-01 08:00");
		submit();
		assertTrue(runner.current instanceof SmsActivity);
		assertEquals(0, smsOf(1002).size()); // held back until its time
		// startsWith because the sender's copy carries more than the text; its row is expected to
		// show the set time.
		assertTrue(smsOf(1001).get(0).startsWith("下周三教研活动。")); // the sender sees it, with its set time
		runner.tapRow((ListView) runner.current.findViewById(R.id.listview), "李强");
		assertTrue(runner.screen(), runner.screen().contains("2099-01-01 08:00"));
	}

	@Test
	public void aClassConversationReachesEveryParentAndEmptyTextIsRefused() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.tapRow((ListView) runner.current.findViewById(R.id.listview), "一年级(1)班");
		// Sending with an empty field must toast text_is_empty before any text is typed.
		runner.current.findViewById(R.id.btn_sure).performClick();
		runner.follow();
		assertEquals(runner.current.getString(R.string.text_is_empty), ShadowToast.getTextOfLatestToast());

		type(R.id.et_content, "明天下午放学提前到三点。");
		runner.current.findViewById(R.id.btn_sure).performClick();
		runner.follow();
		// Users 2001 and 2003 receive the class message and 2002 gets nothing, so only the class's
		// members are reached.
		assertEquals("明天下午放学提前到三点。", smsOf(2001).get(0));
		assertEquals("明天下午放学提前到三点。", smsOf(2003).get(0));
		assertTrue(smsOf(2002).isEmpty());
	}

	@Test
	public void aParentPicksATeacherFromTheMemberListAndWrites() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		// The parent's member list holds only teachers, so this name must be absent.
		assertTrue(runner.screen(), !runner.screen().contains("张小明")); // teachers only
		runner.tapRow("李强");
		type(R.id.et_content, "李老师好，孩子数学作业不会做。");
		runner.current.findViewById(R.id.btn_sure).performClick();
		runner.follow();
		assertEquals("李老师好，孩子数学作业不会做。", smsOf(1002).get(0));
	}

	@Test
	public void searchRefusesAnEndBeforeTheBegin() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("日常表现");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		((NLTopbar) runner.current.findViewById(R.id.topbar)).findViewByIdInPopWindow(R.id.rl_search).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_sms_timeFrom)).setText("2025-03-31");
		((EditText) runner.current.findViewById(R.id.et_sms_timeTo)).setText("2025-03-05");
		submit();
		assertTrue(runner.current instanceof SmsSearchActivity);
		assertEquals("结束时间不能比开始时间早", ShadowToast.getTextOfLatestToast());
	}
}
