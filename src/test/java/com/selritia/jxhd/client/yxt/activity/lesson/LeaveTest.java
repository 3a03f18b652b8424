/*
 * Drives the leave-record screens as a teacher and as a parent through AppRunner. It checks both
 * what each screen shows and the LeaveRecords array kept in the fake server's seed. Every test
 * starts with openMarch, which logs in and narrows the list to March 2025 through the popup behind
 * the top bar's write icon. Adding a leave goes through the same popup and then fillIn. The server
 * array is read after each action. The count assertions assume the seed holds two leaves at the
 * start.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Leave records: the list over a date range, a new leave request, its detail. */
@RunWith(RobolectricTestRunner.class)
public class LeaveTest {
	/**
	 * A new runner is built for each test, and stop() ends it after the test, so no run sees
	 * another's app or server state.
	 */
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherListsLeaveOverARangeAndAddsOne() {
		openMarch("teacher1");
		assertTrue(runner.screen(), runner.screen().contains("张小明\n  事假\n  已结束"));
		assertFalse("class 102's leave", runner.screen().contains("刘小红"));
		runner.current.findViewById(R.id.iv_topbar_write).performClick(); // the popup closed on the date pick
		runner.follow();
		runner.tap("新增请假");
		fillIn("2025-03-12 08:00", "2025-03-12 17:00", "家里有事");
		runner.tap("提交");

		// The new leave is looked for at the end of the array, so this relies on the added record
		// being appended last.
		JSONObject added = leaves().optJSONObject(leaves().length() - 1);
		assertEquals(3003, added.optLong("StudentId"));
		// The form takes minutes only, and the stored time carries seconds as well: an input of
		// 2025-03-12 08:00 is expected back as 2025-03-12 08:00:00.
		assertEquals("2025-03-12 08:00:00", added.optString("StartTime"));
		assertEquals("2025-03-12 17:00:00", added.optString("EndTime"));
		assertEquals(2, added.optInt("LeaveType"));
		assertEquals("陈爸爸", added.optString("AddUserName"));
		assertEquals("家里有事", added.optString("LeaveReason"));
		assertTrue(runner.screen(), runner.current instanceof LeaveRecordListActivity);
		assertTrue(runner.screen(), runner.screen().contains("陈小刚\n  事假\n  已结束"));
	}

	@Test
	public void teacherDeletesALeaveFromItsDetail() {
		openMarch("teacher1");
		runner.tap("张小明");
		assertTrue(runner.screen(), runner.current instanceof LeaveRecordInfoActivity);
		assertTrue(runner.screen(), runner.screen().contains("2025-03-10 08:00\n  2025-03-10 12:00\n  张伟\n  事假\n  上午去医院复查。"));
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.tap("删除");

		// The seed holds two leaves, as the refusal test confirms, so one left means only the
		// opened leave was removed.
		assertEquals(1, leaves().length());
		assertTrue(runner.screen(), runner.current instanceof LeaveRecordListActivity);
		assertFalse(runner.screen(), runner.screen().contains("张小明"));
	}

	@Test
	public void anEndNotAfterTheStartOrAnEmptyFieldIsRefused() {
		openMarch("teacher1");
		runner.current.findViewById(R.id.iv_topbar_write).performClick(); // the popup closed on the date pick
		runner.follow();
		runner.tap("新增请假");
		fillIn("2025-03-12 08:00", "2025-03-12 08:00", "家里有事");
		runner.tap("提交");
		// A start equal to the end gets its own message, separate from the earlier-end case tried
		// next.
		assertEquals("结束时间不能和开始时间一样", ShadowToast.getTextOfLatestToast());

		field(R.id.et_end_time).setContent("2025-03-11 17:00");
		runner.tap("提交");
		assertEquals("结束时间不能比开始时间早", ShadowToast.getTextOfLatestToast());

		field(R.id.et_end_time).setContent("2025-03-12 17:00");
		// An empty reason is flagged as an error on the field itself rather than in a toast, which
		// is why getError is read below.
		field(R.id.et_remark).setContent("");
		runner.tap("提交");
		assertEquals("请输入请假原因", String.valueOf(field(R.id.et_remark).getEditText().getError()));
		assertTrue(runner.current instanceof LeaveRecordAddActivity);
		// Two leaves is still the seed's count, so none of the three refused submissions reached
		// the server.
		assertEquals(2, leaves().length());
	}

	@Test
	public void parentSeesTheChildsLeaveWithoutDelete() {
		openMarch("parent1");
		assertTrue(runner.screen(), runner.screen().contains("张小明\n  事假"));
		assertFalse(runner.screen(), runner.screen().contains("刘小红"));
		runner.tap("张小明");

		assertTrue(runner.screen(), runner.screen().contains("上午去医院复查。"));
		// For a parent the write icon is hidden, and for a teacher that icon is the way to the
		// delete action.
		assertEquals(View.GONE, runner.current.findViewById(R.id.iv_topbar_write).getVisibility());
	}

	/** Logs in, opens the leave list and chooses March 2025 in the more popup. */
	private void openMarch(String account) {
		runner.start();
		runner.login(account, "123456a");
		runner.tapMenu("请假记录");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.tap("选择日期");
		// The range fields belong to the dialog window, so they are looked up in the top window
		// and not in runner.current.
		View dialog = runner.topWindow();
		((EditText) dialog.findViewById(R.id.et_startTime)).setText("2025-03-01");
		((EditText) dialog.findViewById(R.id.etEndTime)).setText("2025-03-31");
		runner.tap("确定");
	}

	/** 陈小刚 on a personal leave approved by 陈爸爸. */
	private void fillIn(String start, String end, String reason) {
		// Clicking the student field opens a picker, and follow() comes before the checkbox tap so
		// that the tap lands on the picker.
		field(R.id.et_student).getEditText().performClick();
		runner.follow();
		runner.tapCheckBox("陈小刚");
		runner.tap("确定");
		field(R.id.et_start_time).setContent(start);
		field(R.id.et_end_time).setContent(end);
		field(R.id.et_adder).setContent("陈爸爸");
		field(R.id.et_type).getEditText().performClick();
		runner.follow();
		runner.tap("事假");
		field(R.id.et_remark).setContent(reason);
	}

	/**
	 * The cast is unchecked: the id must belong to an NLEditText on the current screen, or a
	 * ClassCastException ends the test.
	 */
	private NLEditText field(int id) {
		return (NLEditText) runner.current.findViewById(id);
	}

	/**
	 * The live server array is fetched on every call, so each call sees all the changes made since
	 * the last one.
	 */
	private JSONArray leaves() {
		return runner.server.state().seed.optJSONArray("LeaveRecords");
	}
}
