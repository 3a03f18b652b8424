/*
 * Covers the student picker opened from the new leave-record form. It checks searching by letters,
 * choose-all and unticking, and the count and name sent back to the form. A second test checks
 * reloading after the teacher's class list on the fake server was emptied and then put back.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.lesson.LeaveRecordAddActivity;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserSelectorTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherPicksTheStudentsOfALeaveRecord() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("请假记录");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("新增请假");
		runner.tap("请选择请假学生");
		assertTrue(runner.current instanceof UserSelector);
		// Both seeded students of the teacher's classes must show before any search.
		assertTrue(runner.screen(), runner.screen().contains("张小明") && runner.screen().contains("陈小刚"));

		EditText search = (EditText) runner.current.findViewById(R.id.et_serchContact);
		// Typed letters filter the list. The settle gives the filter time to run, after which the
		// other student must be gone.
		search.setText("cxg");
		runner.settle(500);
		assertFalse(runner.screen().contains("张小明"));
		// Clearing the box brings the full list back before choose-all is pressed.
		search.setText("");
		runner.settle(500);
		runner.current.findViewById(R.id.checkbox_common_choice_all).performClick();
		runner.settle(500);
		// This only checks that the digit 2 appears somewhere on screen after choose-all ticks
		// both students.
		assertTrue(runner.screen(), runner.screen().contains("2"));
		((CheckBox) AppRunner.views(runner.current.findViewById(R.id.vPager), CheckBox.class).get(0)).performClick();
		assertFalse(((CheckBox) runner.current.findViewById(R.id.checkbox_common_choice_all)).isChecked());

		runner.tap("确定");
		assertTrue(runner.current instanceof LeaveRecordAddActivity);
		// The form's summary gives the count and the one remaining name.
		assertTrue(runner.screen(), runner.screen().contains("共1人，陈小刚"));
	}

	@Test
	public void reloadAfterAFailedLoadShowsStudentsAgain() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("请假记录");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("新增请假");
		// The teacher's ClassIds are swapped for an empty array before the picker opens, so its
		// first load finds no students. The old value is kept so it can be put back.
		org.json.JSONObject teacher = runner.server.state().user(1001);
		Object classes = teacher.get("ClassIds");
		teacher.put("ClassIds", new org.json.JSONArray());
		runner.tap("请选择请假学生");
		assertFalse(runner.screen(), runner.screen().contains("张小明"));

		// The classes are restored before reload, so the student can only appear if reload asks
		// the server again.
		teacher.put("ClassIds", classes);
		runner.tap("重新加载");
		assertTrue(runner.screen(), runner.screen().contains("张小明"));
		// A student outside the teacher's classes must still be absent after reload.
		assertFalse(runner.screen(), runner.screen().contains("张伟"));
	}
}
