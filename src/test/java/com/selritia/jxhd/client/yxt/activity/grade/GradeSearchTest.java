/*
 * Searches exams through the grade search form. A teacher reaches the form straight from the
 * top-bar button, and a parent through the 成绩查询 item. The tests filter by dates, name, type and
 * subject, check the result list, and check that an end date before the start is refused with a
 * toast.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Searching exams: dates (end after start), name, type, subject; the list shows only what matches. */
@RunWith(RobolectricTestRunner.class)
public class GradeSearchTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Leaves the form filled but not sent, so each test can add a type or subject before tapping
	 * 搜索.
	 */
	private void search(String user, String from, String to, String name) {
		runner.start();
		runner.login(user, "123456a");
		runner.tapMenu("考试成绩");
		// Both branches press the write button, but only a parent then has to pick 成绩查询 from what
		// opens.
		if (user.startsWith("teacher")) {
			runner.current.findViewById(R.id.iv_topbar_write).performClick();
			runner.follow();
		} else {
			runner.current.findViewById(R.id.iv_topbar_write).performClick();
			runner.follow();
			runner.tap("成绩查询");
		}
		// The screen dump is the message, so a wrong screen shows what opened instead.
		assertTrue(runner.screen(), runner.current instanceof GradeSearchActivity);
		((EditText) runner.current.findViewById(R.id.et_exam_timeFrom)).setText(from);
		((EditText) runner.current.findViewById(R.id.et_exam_timeTo)).setText(to);
		((EditText) runner.current.findViewById(R.id.et_exam_name)).setText(name);
	}

	@Test
	public void teacherFindsByDatesTypeAndSubject() {
		search("teacher1", "2025-03-01", "2025-03-31", "");
		runner.current.findViewById(R.id.et_exam_type).performClick();
		runner.follow();
		runner.tap("月考");
		runner.current.findViewById(R.id.et_exam_subject).performClick();
		runner.follow();
		runner.tap("英语");
		runner.tap("搜索");
		assertTrue(runner.screen(), runner.current instanceof GradeListActivity);
		String s = runner.screen();
		// The one match shows as a month header, then name, type, date and class average 72.0. The
		// absent names and the absent 75.0 check that no other exam slipped in.
		assertTrue(s, s.contains("2025年3月\n  三月月考\n  月考\n  2025-03-20\n  72.0"));
		assertFalse(s, s.contains("期中考试"));
		assertFalse(s, s.contains("第一单元测试"));
		assertFalse(s, s.contains("75.0"));
	}

	@Test
	public void parentFindsByName() {
		search("parent1", "2025-01-01", "2025-12-31", "单元");
		runner.tap("搜索");
		String s = runner.screen();
		// A parent's row ends with the child's total, 150, rather than a class average.
		assertTrue(s, s.contains("第一单元测试\n  单元测试\n  2025-03-10\n  150"));
		assertFalse(s, s.contains("月考"));
		assertFalse(s, s.contains("期中考试"));
	}

	@Test
	public void anEndBeforeTheStartIsRefused() {
		// The end date is a month before the start, so searching must stop on the form.
		search("teacher1", "2025-04-01", "2025-03-01", "");
		runner.tap("搜索");
		assertEquals("结束时间不能比开始时间早", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.current instanceof GradeSearchActivity);
	}
}
