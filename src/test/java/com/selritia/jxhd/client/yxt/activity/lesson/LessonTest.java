/*
 * Exercises the lesson-performance screens as a teacher and as a parent. It covers choosing a day
 * or a date range, listing a lesson's records, recording performance for several students at once
 * or through the form, deleting a record from its detail, and the parent's read-only views.
 * Helpers reduce each dialog to one call: pickDay sets three NumberPickers, dateRange fills two
 * text fields, and field and tap reach the NLEditText form fields. Server effects are checked in
 * the LessonRecords array. That array starts with three records whose ids are at most 3, so any
 * higher id was added by the test.
 */
package com.selritia.jxhd.client.yxt.activity.lesson;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.common.UserSelector;
import com.selritia.jxhd.client.yxt.activity.member.MemberDetailActivity;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Lessons of a day, lesson records (list, batch performance, add form, detail) and the parent's timeline. */
@RunWith(RobolectricTestRunner.class)
public class LessonTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherPicksADayAndOpensALessonsRecords() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("课堂表现");
		// Choosing day 4 lists only lessons dated 2025-03-04, which the time text asserted below
		// shows.
		pickDay(4);

		assertTrue(runner.screen(), runner.current instanceof LessonTimeListActivity);
		assertTrue(runner.screen(), runner.screen().contains("语文\n  【一年级(1)班】\n  2025-03-04 08:50"));
		runner.tap("2025-03-04 08:50");
		String shown = runner.screen();
		assertTrue(shown, runner.current instanceof LessonRecordActivity);
		assertTrue(shown, shown.contains("张小明\n  【语文】\n  表现类型:\n  表扬"));
		assertTrue(shown, shown.contains("陈小刚\n  【语文】\n  表现类型:\n  鼓励"));
	}

	@Test
	public void parentSeesTheChildsRecordsOverADateRange() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("课堂表现");
		// Before any range is chosen, the parent's list does not show the seeded March record.
		assertFalse(runner.screen(), runner.screen().contains("王丽"));
		dateRange("2025-03-01", "2025-03-10");

		String shown = runner.screen();
		assertTrue(shown, shown.contains("王丽\n  【语文】\n  表现类型:\n  表扬\n  记录时间:\n  2025-03-04 11:00"));
		// The encouragement record belongs to another student, so its absence shows that the
		// parent sees only the child's records.
		assertFalse("another child's record", shown.contains("鼓励"));
	}

	@Test
	public void teacherRecordsPerformanceForSeveralStudents() {
		openLesson();
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof LessonRecordStudentSelectorActivity);
		// Searching narrows the selector list. Clearing it with an empty string brings every
		// student back while the earlier tick stays, so two students end up chosen.
		search("陈");
		assertFalse(runner.screen(), runner.screen().contains("张小明"));
		runner.tap("陈小刚");
		search("");
		runner.tap("张小明");
		runner.tap("评价");
		runner.tap("批评");

		// Student ids are summed, so 3003 + 3001 = 6004 matches when each of the two chosen
		// students gets one new record. newRecords also checks the type, the record type and the
		// recorder on each of them.
		assertEquals(3003 + 3001, newRecords(102, 2));
		assertTrue(runner.screen(), runner.current instanceof LessonRecordActivity);
		assertTrue(runner.screen(), runner.screen().contains("陈小刚\n  【语文】\n  表现类型:\n  批评"));
	}

	@Test
	public void teacherAddsAnAttendanceRecordOnTheForm() {
		openLesson();
		runner.tap("记录");
		runner.tap("课堂考勤");
		assertTrue(runner.screen(), runner.current instanceof LessonRecordAddActivity);
		// tap opens the type picker, and choosing an item from it fills the field.
		tap(R.id.et_type);
		runner.tap("旷课");
		tap(R.id.et_student);
		runner.tapCheckBox("陈小刚");
		runner.tap("确定");
		field(R.id.et_remark).setContent("第一节课没来");
		runner.tap("提交");

		assertEquals(3003, newRecords(101, 8));
		// The new record is taken from the end of the list, so this relies on it being appended
		// last.
		JSONObject added = records().get(records().size() - 1);
		assertEquals("第一节课没来", added.optString("Remarks"));
		assertEquals(2025030410102L, added.optLong("LessonTimeId"));
	}

	@Test
	public void teacherDeletesARecordFromItsDetail() {
		openLesson();
		runner.tap("陈小刚");
		assertTrue(runner.screen(), runner.current instanceof LessonRecordInfoActivity);
		assertTrue(runner.screen(), runner.screen().contains("书写有进步"));
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.tap("删除");

		for (JSONObject record : records()) {
			// The record opened for deletion has id 2 in the seed, and no remaining record may
			// carry that id.
			assertTrue("deleted", record.optLong("Id") != 2);
		}
		assertTrue(runner.screen(), runner.current instanceof LessonRecordActivity);
		assertFalse(runner.screen(), runner.screen().contains("陈小刚"));
	}

	@Test
	public void parentOpensTheRecordersDetail() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("课堂表现");
		dateRange("2025-03-01", "2025-03-10");
		runner.tap("王丽");
		assertTrue(runner.screen(), runner.current instanceof LessonRecordInfoActivity);
		assertEquals("no delete for a parent", View.GONE, runner.current.findViewById(R.id.iv_topbar_write).getVisibility());
		// Tapping the recorder's name is expected to open that member's detail screen with a phone
		// number on it.
		tap(R.id.et_recoder_name);

		assertTrue(runner.screen(), runner.current instanceof MemberDetailActivity);
		assertTrue(runner.screen(), runner.screen().contains("138-0000-0001"));
	}

	@Test
	public void parentTimelineFromTheMessageCenter() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("消息中心");
		runner.tap("课堂表现");
		assertTrue(runner.screen(), runner.current instanceof LessonRecordParentActivity);
		dateRange("2025-03-01", "2025-03-10");

		// The timeline heads each day's group with a written-out date, followed by the recorder,
		// the subject and the text.
		assertTrue(runner.screen(), runner.screen().contains("2025年3月4日\n  王丽\n  [ 语文 ]\n  积极发言"));
		runner.tap("积极发言");
		assertTrue(runner.screen(), runner.current instanceof LessonRecordInfoActivity);
	}

	@Test
	public void noStudentChosenIsRefused() {
		openLesson();
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.tap("评价");
		assertEquals("请选择学生", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.current instanceof LessonRecordStudentSelectorActivity);

		// Finishing the selector returns to the lesson's record list, where the form path is tried
		// next.
		runner.current.finish();
		runner.follow();
		runner.tap("记录");
		runner.tap("课堂表现");
		tap(R.id.et_type);
		runner.tap("表扬");
		NLEditText student = field(R.id.et_student);
		// The submit icon is clicked directly, and follow() is needed because the empty field
		// opens a picker.
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertEquals("请选择学生", String.valueOf(student.getEditText().getError()));
		assertTrue("the empty field takes the focus and opens the picker", runner.current instanceof UserSelector);
		// Still three records, the seed's count, so neither refused path saved anything.
		assertEquals(3, records().size());
	}

	@Test
	public void anAdjustedLessonShowsItsLabelAfterAnotherDay() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("课堂表现");
		pickDay(4);
		// Picking day 5 after day 4 checks that the adjustment label is built for the new day and
		// not carried over from the old one. The label must appear exactly once, so indexOf and
		// lastIndexOf must agree.
		pickDay(5);

		String shown = runner.screen();
		assertTrue(shown, shown.contains("2025-03-05 08:50") && shown.contains("调课：代课"));
		assertEquals(shown, shown.indexOf("调课"), shown.lastIndexOf("调课"));
	}

	@Test
	public void aDateRangeEndingBeforeItsStartIsRefused() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("课堂表现");
		dateRange("2025-03-10", "2025-03-01");

		// The warning appears in a window over the range dialog, so it is searched for among that
		// window's TextViews.
		assertTrue(runner.screen(), AppRunner.views(runner.topWindow(), android.widget.TextView.class).stream()
				.anyMatch(t -> "结束时间比开始时间早，请重新选择".equals(t.getText().toString())));
		runner.tap("确定");
		View dialog = runner.topWindow();
		// After the warning is confirmed, the range dialog is still open with its start kept, and
		// the list has not loaded the range.
		assertEquals("2025-03-10", ((EditText) dialog.findViewById(R.id.et_startTime)).getText().toString());
		assertFalse(runner.screen(), runner.screen().contains("王丽"));
	}

	/** teacher1's Chinese lesson of class 101 on Tuesday 2025-03-04, period 2. */
	private void openLesson() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("课堂表现");
		pickDay(4);
		runner.tap("2025-03-04 08:50");
	}

	/**
	 * The pickers are taken in view order as year, month and day, with 3 meaning March. For
	 * example, pickDay(5) chooses 2025-03-05.
	 */
	private void pickDay(int dayOfMarch2025) {
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		List<NumberPicker> pickers = AppRunner.views(runner.topWindow(), NumberPicker.class);
		pickers.get(0).setValue(2025);
		pickers.get(1).setValue(3);
		pickers.get(2).setValue(dayOfMarch2025);
		runner.tap("确定");
	}

	private void dateRange(String from, String to) {
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		View dialog = runner.topWindow();
		((EditText) dialog.findViewById(R.id.et_startTime)).setText(from);
		((EditText) dialog.findViewById(R.id.etEndTime)).setText(to);
		runner.tap("确定");
	}

	private void search(String text) {
		((EditText) runner.current.findViewById(R.id.et_search)).setText(text);
		// settle(1000) gives the typed search time to take effect before the list is read.
		runner.settle(1000);
	}

	private NLEditText field(int id) {
		return (NLEditText) runner.current.findViewById(id);
	}

	private void tap(int fieldId) {
		field(fieldId).getEditText().performClick();
		runner.follow();
	}

	/**
	 * Copies the objects currently in the server array into a list. The array is fetched again on
	 * each pass, so the list reflects the server at the time of the call.
	 */
	private List<JSONObject> records() {
		List<JSONObject> list = new ArrayList<>();
		for (int i = 0; i < runner.server.state().seed.optJSONArray("LessonRecords").length(); i++) {
			list.add(runner.server.state().seed.optJSONArray("LessonRecords").optJSONObject(i));
		}
		return list;
	}

	/** The sum of the student ids of the records added in this run with this type and record type. */
	private long newRecords(int type, int recordType) {
		long students = 0;
		for (JSONObject record : records()) {
			// Ids above 3 are the ones added during the run, because the seed's three records use
			// ids no higher than 3.
			if (record.optLong("Id") > 3) {
				assertEquals(type, record.optInt("Type"));
				assertEquals(recordType, record.optInt("RecordType"));
				// Every new record must name recorder 1001, and a mismatch fails here rather than
				// in the caller.
				assertEquals(1001, record.optLong("RecoderId"));
				students += record.optLong("StudentId");
			}
		}
		return students;
	}
}
