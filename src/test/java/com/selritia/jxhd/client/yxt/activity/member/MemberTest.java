package com.selritia.jxhd.client.yxt.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsDialogActity;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The row of the shown list that shows this name. */
	private View row(String name) {
		for (ListView list : AppRunner.views(runner.current.getWindow().getDecorView(), ListView.class))
			for (int i = 0; list.isShown() && i < list.getChildCount(); i++)
				if (runner.screenOf(list.getChildAt(i)).contains(name))
					return list.getChildAt(i);
		throw new AssertionError("no row " + name + " on " + runner.screen());
	}

	@Test
	public void teacherSearchesCallsAndWritesToAColleague() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("通讯录");
		assertTrue(runner.screen(), runner.screen().contains("李强"));

		((EditText) runner.current.findViewById(R.id.et_serchContact)).setText("lq");
		runner.settle(500);
		assertTrue(runner.screen().contains("李强"));
		assertFalse(runner.screen().contains("王丽"));

		row("李强").findViewById(R.id.ll_main).performClick();
		runner.settle(500);
		row("李强").findViewById(R.id.btn_member_phone).performClick();
		runner.settle(500);
		runner.tap("拨打");
		assertEquals("tel:13800000002", runner.outside.get(0).getDataString());

		row("李强").findViewById(R.id.btn_member_sms).performClick();
		runner.follow();
		assertTrue(runner.current instanceof SmsDialogActity);
		assertEquals(1002, runner.current.getIntent().getLongExtra("userId", 0));
	}
}
