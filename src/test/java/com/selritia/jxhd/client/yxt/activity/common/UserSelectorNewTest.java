/*
 * Sends a daily-performance message to a department picked from a department tree. The first
 * platform is renamed before the app starts. The teacher then browses into one department and back
 * to its parent, ticks a group, confirms, and sends. Finally the fake server's Sms list is checked
 * for the text and the receivers.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsCommonActivity;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSelectorNewTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void zhuhaiTeacherPicksADepartmentFromTheTree() throws Exception {
		// Set before start, so the new name is in place from the app's first request.
		runner.server.state().platforms.get(0).put("Name", "珠海市阳光实验小学家校平台");
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("日常表现");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("发送日常表现");
		runner.tap("请选择接收人");
		assertTrue(runner.current instanceof UserSelectorNew);

		runner.tap("数学教研组");
		assertTrue(runner.screen(), runner.screen().contains("李强"));
		// Going back to the parent department before ticking checks that the tree can be walked
		// both ways.
		runner.current.findViewById(R.id.bt_back_parent_dept).performClick();
		runner.follow();
		// Ticking a group's row chooses its members, whose names the names field then lists.
		runner.row("一年级组").findViewById(R.id.cb_common_check).performClick();
		runner.follow();
		String names = ((EditText) runner.current.findViewById(R.id.et_selector_names)).getText().toString();
		assertTrue(names, names.contains("王丽") && names.contains("李强"));

		runner.tap("确定");
		assertTrue(runner.current instanceof SmsCommonActivity);
		assertTrue(runner.screen(), runner.screen().contains("李强"));

		// the department holds the sender: the others receive it
		((EditText) runner.current.findViewById(R.id.et_sms_content)).setText("下午三点开年级会。");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		JSONArray sent = runner.server.state().seed.getJSONArray("Sms");
		// The newest message is the last entry in the seeded Sms list.
		JSONObject last = sent.getJSONObject(sent.length() - 1);
		assertTrue(last.toString(), last.getString("SmsContent").contains("下午三点开年级会。"));
		// Compared as whole JSON text, so any extra or repeated receiver id fails the check.
		assertEquals("[1002]", last.getJSONArray("ReceiverIds").toString());
	}
}
