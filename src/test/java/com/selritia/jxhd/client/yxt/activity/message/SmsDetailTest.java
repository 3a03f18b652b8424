/*
 * Checks the detail of a sent message reached two ways: from the daily sent list, and from the
 * teacher's own text in a class conversation. It also tests replying from a received message's
 * detail. The reply test builds the intent by hand from a one-item PageDataSerializable at
 * position 0. It then checks that the server stored the reply among the teacher's smsPerformance
 * messages, with the parent's signature and the parent as adder. Finally it confirms the parent's
 * sent list shows the reply.
 */
package com.selritia.jxhd.client.yxt.activity.message;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.datamodel.message.Message;
import com.selritia.jxhd.ykt.R;

import java.util.Collections;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import schoolserver.State;

/** J5: a sent message's detail (SmsDetailActivity, 20602) and the reply screen (SmsReplyActivity, 20603). */
@RunWith(RobolectricTestRunner.class)
public class SmsDetailTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void sentMessageFromTheSentListAndFromTheClassConversation() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("日常表现");
		runner.tap("发送列表");
		// Page 1 under the pager holds the sent messages.
		runner.tapRow(AppRunner.views(runner.current.findViewById(R.id.vPager), ListView.class).get(1), "陈军");
		String detail = runner.screen();
		assertTrue(detail, runner.current instanceof SmsDetailActivity && detail.contains("陈小刚今天作业书写工整")
				&& detail.contains("已发送") && detail.contains("陈军") && detail.contains("2025-03-05 16:00"));

		runner.current.finish();
		runner.follow();
		runner.current.finish(); // back to the main panel
		runner.follow();
		runner.tapMenu("家校信息");
		runner.tapRow((ListView) runner.current.findViewById(R.id.listview), "一年级(1)班");
		ListView chat = (ListView) runner.current.findViewById(R.id.listview);
		// getChildAt counts only the visible children, so the adapter position from rowOf is
		// reduced by the first visible position. For example, row 5 with first visible 2 is child
		// 3.
		AppRunner.views(chat.getChildAt(AppRunner.rowOf(chat, "升旗仪式") - chat.getFirstVisiblePosition()),
				android.widget.TextView.class).stream().filter(t -> t.getText().toString().contains("升旗仪式"))
				.findFirst().get().performClick(); // the teacher's own text in a group conversation
		runner.follow();
		detail = runner.screen();
		assertTrue(detail, runner.current instanceof SmsDetailActivity && detail.contains("下周一升旗仪式")
				&& detail.contains("一年级(1)班") && detail.contains("王丽"));
	}

	@Test
	public void replyGoesToTheSender() {
		runner.start();
		runner.login("parent1", "123456a");
		// Nothing in the app opens a received message's detail (type 2; received rows open the conversation):
		// open it with the extras its type-2 branch reads.
		Message received = new Message();
		// The detail shows the entry at the given position in the list extra, so this single
		// message is the one opened.
		received.setId(20);
		received.setSenderId(1001);
		received.setSenderName("王丽");
		PageDataSerializable list = new PageDataSerializable();
		list.list.add(received);
		// recordCount is set to match the one entry placed in the list.
		list.recordCount = 1;
		runner.current.startActivity(new Intent(runner.current, SmsDetailActivity.class).putExtra("list", list)
				.putExtra("position", 0).putExtra("type", 2).putExtra("messageType", 2005));
		runner.follow();
		assertTrue(runner.screen(), runner.screen().contains("值日认真负责"));
		runner.tap("回复");
		// The reply screen shows the sender as its recipient, together with the parent's bracketed
		// signature.
		assertTrue(runner.screen(), runner.screen().contains("王丽") && runner.screen().contains("[张伟]"));
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("谢谢老师！");
		runner.tap("发送");
		// After sending, the app returns to the detail screen.
		assertTrue(runner.current instanceof SmsDetailActivity);
		State st = runner.server.state();
		synchronized (st) {
			// get(0) takes the first smsPerformance message held for user 1001, which the test
			// expects to be the reply just sent.
			State.Msg m = st.messagesOf(1001, Collections.singleton("smsPerformance")).get(0);
			assertEquals("谢谢老师！[张伟]", m.d.optString("Content")); // with the reply screen's signature
			// AdderId is compared as the string 2001, so this relies on the server storing the id
			// as text.
			assertEquals("2001", m.d.optString("AdderId"));
		}
		runner.current.finish(); // the parent's sent list (20604) shows the reply
		runner.follow();
		runner.tapMenu("日常表现");
		runner.tap("发送列表");
		ListView sent = AppRunner.views(runner.current.findViewById(R.id.vPager), ListView.class).get(1);
		// The parent's sent list must show both the reply text and the teacher as its recipient.
		assertTrue(runner.screen(), AppRunner.rowOf(sent, "谢谢老师！[张伟]") >= 0 && AppRunner.rowOf(sent, "王丽") >= 0);
	}
}
