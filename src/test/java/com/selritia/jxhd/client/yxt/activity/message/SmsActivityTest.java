/*
 * Drives the message inbox in both roles. A teacher opens a conversation, comes back, and deletes
 * it with a long press. A parent searches conversations, first by a name and then by a text that
 * no conversation with that person matches. Deletion is checked on the server state while holding
 * its lock, and it applies only to the user who deleted: the other side keeps the messages.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.State;

/** J1: the message inbox (SmsActivity, rows bound by MessageListener; 21032, 21035). */
@RunWith(RobolectricTestRunner.class)
public class SmsActivityTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * This is the inbox list, and the search box and button sit inside it, so the parent's search
	 * finds them through list().
	 */
	private ListView list() {
		return (ListView) runner.current.findViewById(R.id.listview);
	}

	@Test
	public void teacherOpensAConversationAndDeletesIt() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		String inbox = runner.screen();
		// the menu item's badge tap marks the sms messages read (21004) before the inbox loads
		assertTrue(inbox, inbox.contains("张伟\n") && inbox.contains("王老师您好，孩子明天请假一天。"));

		runner.tapRow(list(), "张伟");
		assertTrue(runner.current instanceof SmsDialogActity);
		runner.current.finish();
		runner.follow();

		runner.longPressRow(list(), "张伟");
		runner.tap("删除");
		// rowOf gives -1 when no row matches, so the deleted conversation is gone from the list.
		assertEquals(-1, AppRunner.rowOf(list(), "张伟"));
		State st = runner.server.state();
		// The server state is read only while holding its monitor.
		synchronized (st) {
			for (State.Msg m : st.messagesOf(1001, Collections.singleton("sms")))
				assertTrue(m.d.toString(), !m.d.optString("AdderId").equals("2001") && !m.d.optString("ReceiverId").equals("2001"));
			assertEquals(3, st.messagesOf(2001, Collections.singleton("sms")).size()); // the parent keeps his
		}
	}

	@Test
	public void parentSearchesConversations() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("家校信息");
		assertTrue(runner.screen(), runner.screen().contains("留言"));
		EditText search = (EditText) list().findViewById(R.id.et_serchContact);
		search.setText("王丽");
		list().findViewById(R.id.btn_listviewSearch).performClick();
		runner.follow();
		assertTrue(runner.screen(), AppRunner.rowOf(list(), "王老师您好") >= 0);

		// This text matches no conversation with the earlier person, so that person's row drops
		// out.
		search.setText("运动会");
		list().findViewById(R.id.btn_listviewSearch).performClick();
		runner.follow();
		assertFalse(runner.screen(), runner.screen().contains("王丽"));
	}
}
