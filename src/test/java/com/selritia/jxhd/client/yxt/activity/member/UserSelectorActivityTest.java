/*
 * Checks the recipient picker opened from the message compose screen. The first test ticks a whole
 * group and single people inside a class, reads how the choice is summed up on return, and
 * confirms the same ticks come back when the picker is reopened. The second test shows that a
 * class with one member unticked is sent as its remaining people, not as the class.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsSendActivity;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSelectorActivityTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Reads the check box of the named row as it is currently shown.
	 */
	private boolean ticked(String name) {
		return ((CheckBox) runner.row(name).findViewById(R.id.cb_check)).isChecked();
	}

	@Test
	public void teacherPicksTeachersAndAParentAndGetsThemBackWhenReopening() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		assertTrue(runner.current instanceof UserSelectorActivity);

		runner.row("学校老师").findViewById(R.id.cb_check).performClick();
		runner.tap("一年级(1)班");
		runner.tap("张伟");
		assertTrue(ticked("张伟"));
		runner.tap("确定");
		assertTrue(runner.current instanceof SmsSendActivity);
		String shown = runner.screen();
		assertTrue(shown, shown.contains("全校老师(1)人") && shown.contains("个人接收(1)人: 张伟"));

		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		runner.tap("一年级(1)班");
		// Reopening the picker keeps the earlier ticks: the whole-group row and the chosen person
		// are checked, and an unchosen parent stays unchecked.
		assertTrue(ticked("学校老师") && ticked("张伟"));
		assertFalse(ticked("陈军"));
		runner.tap("群组");
		// The group tab counts how many of a group's members are already chosen through other
		// rows.
		assertTrue(runner.screen(), runner.screen().contains("一年级家委会\n  已选2/3"));
	}

	@Test
	public void aClassWithOneParentUntickedIsSentAsPeopleNotAsTheClass() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家校信息");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.current.findViewById(R.id.iv_add_user).performClick();
		runner.follow();
		runner.row("一年级(1)班").findViewById(R.id.cb_check).performClick();
		runner.tap("一年级(1)班");
		// Tapping one person inside the fully ticked class unticks that person, so the class is no
		// longer whole.
		runner.tap("张伟");
		runner.tap("确定");

		String shown = runner.screen();
		assertTrue(shown, shown.contains("个人接收(1)人: 陈军"));
		assertFalse(shown, shown.contains("班级("));
	}
}
