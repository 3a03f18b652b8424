/*
 * Covers picking phone contacts as extra numbers of a daily-performance message. The test seeds
 * contacts before start, opens the picker from the other-number field, filters, ticks a contact
 * and returns the number. It then reopens the picker to see the tick kept, and sends, checking the
 * outgoing sms in the server's outbox.
 */
package com.selritia.jxhd.client.yxt.activity.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsCommonActivity;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** J11: the phone's contacts picked as other numbers of a daily-performance message (ShareContactActivity). */
@RunWith(RobolectricTestRunner.class)
public class ShareContactTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherPicksContactsAsOtherNumbersAndSends() throws Exception {
		// Contacts must exist before the app starts; only mobile numbers are expected in the list.
		AppRunner.addContact("李雷", "13912345678");
		AppRunner.addContact("韩梅梅", "15800001111");
		AppRunner.addContact("学校门卫", "0591-87654321"); // not a mobile: not listed
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("日常表现");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		((NLTopbar) runner.current.findViewById(R.id.topbar)).findViewByIdInPopWindow(R.id.rl_sendMsg).performClick();
		runner.follow();
		NLEditText other = (NLEditText) runner.current.findViewById(R.id.et_other_number);
		other.getEditText().performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof ShareContactActivity);
		assertTrue(runner.screen(), runner.screen().contains("李雷") && runner.screen().contains("韩梅梅"));
		assertTrue(runner.screen(), !runner.screen().contains("学校门卫"));

		((EditText) runner.current.findViewById(R.id.et_serchContact)).setText("158");
		runner.follow();
		assertTrue(runner.screen(), !runner.screen().contains("李雷"));
		runner.tapCheckBox("韩梅梅");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof SmsCommonActivity);
		// Submitting fills the picked number into the other-number field.
		assertEquals("15800001111", other.getContent());

		// Reopening the picker with that field filled must show the contact already ticked.
		other.getEditText().performClick(); // the picked number comes back ticked
		runner.follow();
		assertTrue(AppRunner.views(runner.row("韩梅梅"), CheckBox.class).get(0).isChecked());
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();

		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("明天带好运动服。");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		// The last outbox entry is the message just sent. Its Mobile is the picked number, and its
		// content may be framed around the typed text.
		JSONObject sent = runner.server.state().outbox.get(runner.server.state().outbox.size() - 1);
		assertEquals("15800001111", sent.getString("Mobile"));
		assertTrue(sent.getString("Content"), sent.getString("Content").contains("明天带好运动服。"));
	}
}
