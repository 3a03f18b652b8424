/*
 * Covers the grade screens from login, with runner.open reaching a menu. A teacher sees monthly
 * lists with class averages and score bands; a parent sees the child's totals. Further tests cover
 * per-subject details with swiping between subjects, a grade message leading to the parent detail,
 * and a subject analysis leading to coaching pages. Screen checks match the runner's text dump,
 * where nested views appear after a newline and two spaces.
 */
package com.selritia.jxhd.client.yxt.activity.grade;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Grades: each job from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class GradeTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherSeesClassAveragesAndBandsByMonth() {
		runner.open("teacher1", "考试成绩");
		String s = runner.screen();
		// The class average 82.5 is the mean of the two Chinese scores shown in the detail test,
		// (95 + 70) / 2.
		assertTrue(s, s.contains("2025年4月\n  期中考试\n  期中考试\n  2025-04-22\n  82.5"));
		// Each count comes before its label: 0 below 60, 0 for 60-70, 1 for 70-80 (the 70.0) and 1
		// for 80-100 (the 95.0).
		assertTrue(s, s.contains("0\n  0-60分\n  0\n  60-70分\n  1\n  70-80分\n  1\n  80-100分"));
	}

	@Test
	public void aClassAverageUnder60IsRed() {
		runner.open("teacher1", "考试成绩");
		ListView list = (ListView) runner.current.findViewById(R.id.listview);
		// Scrolls so that the row with average 58.0 is built, since the average helper only sees
		// rows the list currently holds.
		list.setSelection(4);
		runner.settle(300);
		// An average under 60 is drawn in 0xffd0021b, while 82.5 stays black.
		assertEquals(0xffd0021b, average(list, "58.0"));
		list.setSelection(0);
		runner.settle(300);
		assertEquals(0xff000000, average(list, "82.5"));
	}

	/**
	 * Returns the text color of the class-average view that shows exactly this text. If there is
	 * none, it fails with the screen dump.
	 */
	private int average(ListView list, String text) {
		for (TextView t : AppRunner.views(list, TextView.class))
			if (t.getId() == R.id.tv_grade_classave && text.equals(t.getText().toString()))
				return t.getCurrentTextColor();
		throw new AssertionError(runner.screen());
	}

	@Test
	public void parentSeesTheChildsTotals() {
		runner.open("parent1", "考试成绩");
		String s = runner.screen();
		// The child's total 269 is the sum of the three subject scores, 95 + 90 + 84.
		assertTrue(s, s.contains("2025年4月\n  期中考试\n  期中考试\n  2025-04-22\n  269\n  个人\n总分"));
		assertTrue(s, s.contains("2025年3月\n  三月月考\n  月考\n  2025-03-20\n  255"));
	}

	@Test
	public void parentListOpensAnExamsSubjects() {
		runner.open("parent1", "成绩汇总");
		runner.tap("期中考试");
		String s = runner.screen();
		// Each subject shows the child's score, the class average and the rank. For English, 71.5
		// is (84 + 59) / 2, and 84 ranks 1.
		assertTrue(s, s.contains("语文\n  95.0\n  82.5\n  1"));
		assertTrue(s, s.contains("英语\n  84.0\n  71.5\n  1"));
	}

	@Test
	public void teacherDetailListsTheClassAndSwipesToTheNextExam() {
		runner.open("teacher1", "考试成绩");
		runner.tapItem((ListView) runner.current.findViewById(R.id.listview), 0);
		assertTrue(runner.screen(), runner.current instanceof GradeDetailActivity);
		String s = runner.screen();
		assertTrue(s, s.contains("期中考试（语文）"));
		// Rank, name, score and level for each student: 95.0 is rated 优秀 and 70.0 is rated 及格.
		assertTrue(s, s.contains("1\n  张小明\n  95.0\n  优秀\n  2\n  陈小刚\n  70.0\n  及格"));
		assertTrue(s, s.contains("82.5"));
		((ViewPager) runner.current.findViewById(R.id.pager)).setCurrentItem(1);
		runner.follow();
		s = runner.screen();
		assertTrue(s, s.contains("期中考试（英语）"));
		assertTrue(s, s.contains("1\n  张小明\n  84.0\n  良好\n  2\n  陈小刚\n  59.0\n  不及格"));
	}

	@Test
	public void parentDetailShowsTheChildAgainstTheClass() {
		runner.open("parent1", "考试成绩");
		runner.tapItem((ListView) runner.current.findViewById(R.id.listview), 0);
		assertTrue(runner.screen(), runner.current instanceof GradeDetailParentActivity);
		String s = runner.screen();
		assertTrue(s, s.startsWith("GradeDetailParentActivity\n  期中考试\n"));
		// 89.7 is 269 / 3. 231.0 is the mean of both students' totals: the other student scores 70
		// + 64 + 59 = 193, with the 64 derived from the maths class average 77.0, so (269 + 193) /
		// 2 = 231.
		assertTrue(s, s.contains("269.0\n  个人总分\n  89.7\n  个人平均分\n  1\n  班级排名\n  231.0\n  班级平均总分"));
		assertTrue(s, s.contains("数学\n  李强\n  90.0\n  1\n  77.0"));
	}

	@Test
	public void aGradeMessageOpensTheParentDetail() {
		runner.start();
		runner.login("parent1", "123456a");
		String text = "张小明 语文 95 分，数学 90 分，英语 84 分。";
		ListView timeline = (ListView) runner.current.findViewById(R.id.listview);
		// Scrolls the timeline one row at a time until the message is drawn, because tap only
		// finds on-screen text. The loop also stops at the list's end.
		for (int i = 0; i < timeline.getCount() && !runner.screen().contains(text); i++) {
			timeline.setSelection(i);
			runner.settle(300);
		}
		runner.tap(text);
		assertTrue(runner.screen(), runner.current instanceof GradeDetailParentActivity);
		assertTrue(runner.screen(), runner.screen().contains("语文\n  王丽\n  95.0\n  1\n  82.5"));
	}

	@Test
	@Config(qualifiers = "w360dp-h640dp")
	public void analysisOfASubjectThenItsCoaching() {
		runner.open("parent1", "考试成绩");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.tap("成绩分析");
		assertTrue(runner.screen(), runner.current instanceof GradeAnalyseParentActivity);
		String s = runner.screen();
		assertTrue(s, s.contains("张小明的语文共3次考试"));
		assertTrue(s, s.contains("1\n  55.0\n  2\n  王丽\n  2025-03-10"));
		runner.tap("在线辅导");
		assertTrue(runner.screen(), runner.current instanceof CoachOnlineActivity);
		assertTrue(runner.screen(), runner.screen().contains("课后练习\n  语文辅导"));
		// Coaching shows only the analysed subject's entry, not other subjects.
		assertFalse(runner.screen(), runner.screen().contains("数学辅导"));
		runner.tap("语文辅导");
		// Compared by simple name because the test checks only which screen opened.
		assertEquals("WebviewActivity", runner.current.getClass().getSimpleName());
	}
}
