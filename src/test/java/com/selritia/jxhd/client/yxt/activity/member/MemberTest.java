/*
 * Covers the address book and the member detail screen. A teacher filters contacts by a typed
 * string, then expands a row to call or message a colleague. The teacher also reaches a member
 * detail from a notice comment and places a call, and the call's log entry is deleted on return. A
 * parent may act on teachers but not on other parents. Outgoing calls are read as intents from
 * runner.outside, and the call-log deletion is read from Robolectric's content-resolver shadow.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.provider.CallLog;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsDialogActity;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MemberTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * The row is looked up again on every call instead of being kept, so clicks that change the
	 * list do not leave a stale view.
	 */
	private View row(String name) {
		return runner.row(name);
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

		// The row is expanded first so that its phone and message buttons can be clicked.
		row("李强").findViewById(R.id.ll_main).performClick();
		runner.settle(500);
		row("李强").findViewById(R.id.btn_member_phone).performClick();
		runner.settle(500);
		runner.tap("拨打");
		// The call leaves the app as an intent with a tel: URI that carries the digits without the
		// dashes shown on the detail screen.
		assertEquals("tel:13800000002", runner.outside.get(0).getDataString());

		row("李强").findViewById(R.id.btn_member_sms).performClick();
		runner.follow();
		assertTrue(runner.current instanceof SmsDialogActity);
		assertEquals(1002, runner.current.getIntent().getLongExtra("userId", 0));
	}

	@Test
	public void teacherOpensACommentersDetailsAndCallsHim() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("通知公告");
		runner.tap("开学典礼通知");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("评论");
		// Only the first left-side face that is shown gets clicked, and the loop breaks after it.
		for (View face : AppRunner.views(runner.current.getWindow().getDecorView(), ImageView.class))
			if (face.getId() == R.id.iv_left_face && face.isShown()) {
				face.performClick();
				break;
			}
		runner.follow();

		assertTrue(runner.current instanceof MemberDetailActivity);
		String shown = runner.screen();
		assertTrue(shown, shown.contains("张伟") && shown.contains("家长") && shown.contains("139-0000-0001"));
		runner.tap("打电话");
		runner.tap("拨打");
		assertEquals("tel:13900000001", runner.outside.get(0).getDataString());
		// back from the call, the record of it is deleted
		runner.answer(Activity.RESULT_OK, null);
		List<ShadowContentResolver.DeleteStatement> deleted = shadowOf(runner.current.getContentResolver()).getDeleteStatements();
		// The single selection argument is the dialed number without dashes, so only log entries
		// for that number are deleted.
		assertEquals(CallLog.Calls.CONTENT_URI, deleted.get(0).getUri());
		assertEquals("13900000001", deleted.get(0).getSelectionArgs()[0]);
	}

	@Test
	public void parentMayActOnTeachersOnlyNotOnOtherParents() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("通讯录");
		row("李强").findViewById(R.id.ll_main).performClick();
		runner.settle(500);
		assertTrue(row("李强").findViewById(R.id.btn_member_sms).isShown());

		// On the parents tab, another parent's row neither expands nor shows its state icon when
		// clicked.
		runner.tap("家长");
		View other = row("陈军");
		other.performClick();
		runner.settle(500);
		assertFalse(row("陈军").findViewById(R.id.ll_expandable).isShown());
		assertFalse(row("陈军").findViewById(R.id.iv_list_item_state).isShown());
	}
}
