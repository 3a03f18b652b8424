/*
 * Runs the timetable jobs end to end from login. For parents, it checks the day lists and the week
 * grid. For teachers, it checks their own periods and the whole class. It also checks a lesson row
 * opening its teacher, and today's lessons on the home panel. Helpers from CurriculumSteps read
 * the tab shown and its day list, and change the seeded timetable before or during a test. Day
 * texts put number, course, time and teacher on separate lines, so exact strings pin down both
 * order and empty periods.
 */
package com.selritia.jxhd.client.yxt.activity.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timetable jobs, each from the app's start: the class week by day and as a grid, the teacher's tabs, a teacher's detail, the home panel's lessons. */
@RunWith(RobolectricTestRunner.class)
public class CurriculumTest extends CurriculumSteps {
	@Test
	public void parentSeesTodayFirstThenTheWeekAndRefreshes() throws Exception {
		runner.open("parent1", "课程表");
		// getLocalWeekDate is used as a 0-based index with Monday as 0. On a Wednesday it gives 2,
		// the pager position mod 7 is 2, and charAt(2) gives "周三".
		int today = Tools.getLocalWeekDate();
		assertEquals(today, ((ViewPager) tab().findViewById(R.id.vPager)).getCurrentItem() % 7);
		assertEquals("周" + "一二三四五六日".charAt(today),
				((TextView) tab().findViewById(R.id.tv_day_selected)).getText().toString());

		runner.tap("周二");
		assertTrue(day(), day().startsWith("1\n数学\n08:00-08:40\n李强\n2\n语文\n08:50-09:30\n王丽\n3\n体育\n10:00-10:40\n"));

		runner.tap("一周");
		// The grid's index column and each day column list all seven periods. In daily3 the "午"
		// divider sits after the fourth one.
		assertEquals("1\n2\n3\n4\n5\n6\n7\n", AppRunner.texts(tab().findViewById(R.id.daily_index)));
		assertEquals("语文\n数学\n英语\n体育\n音乐\n美术\n班会\n", AppRunner.texts(tab().findViewById(R.id.daily1)));
		assertEquals("语文\n英语\n数学\n美术\n午\n体育\n道德与法治\n", AppRunner.texts(tab().findViewById(R.id.daily3)));
		// The heading for today is at child today+1, and it is drawn in white.
		TextView head = (TextView) ((android.view.ViewGroup) tab().findViewById(R.id.head)).getChildAt(today + 1);
		assertEquals(runner.app().getResources().getColor(R.color.white), head.getCurrentTextColor());

		// Renames class 101's Monday period 7 in the seed, then refreshes with the topbar button,
		// so the grid must show the new name last.
		lesson(101, 1, 7).put("Name", "书法");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		runner.tap("一周");
		assertTrue(AppRunner.texts(tab().findViewById(R.id.daily1)).endsWith("美术\n书法\n"));
	}

	@Test
	public void teacherSeesOwnLessonsAndTheWholeClass() {
		runner.open("teacher1", "课程表");
		runner.tap("周一");
		// The teacher's own tab lists every period by number, and those she does not teach show
		// nothing after the number.
		assertEquals("1\n一年级(1)班\n08:00-08:40\n语文\n2\n一年级(2)班\n08:50-09:30\n语文\n3\n一年级(1)班\n10:00-10:40\n英语\n4\n"
				+ "5\n一年级(2)班\n14:00-14:40\n语文\n6\n7\n", day());

		runner.tap("全班");
		runner.tap("周一");
		assertTrue(day(), day().startsWith("1\n语文\n08:00-08:40\n王丽\n一年级(1)班\n2\n数学\n08:50-09:30\n李强\n一年级(1)班\n"));
		assertEquals(View.VISIBLE, row(0).findViewById(R.id.iv_marker).getVisibility()); // her own lesson
		assertEquals(View.GONE, row(1).findViewById(R.id.iv_marker).getVisibility());
	}

	@Test
	public void lessonRowOpensItsTeacher() {
		runner.open("parent1", "课程表");
		runner.tap("周一");
		ListView list = list();
		// Scrolls one row down and settles, so the 数学 row is among the laid-out children. If no
		// row matched, face would stay null and the click would throw.
		list.setSelection(1);
		runner.settle(500);
		View face = null;
		for (int i = 0; i < list.getChildCount(); i++)
			if (AppRunner.texts(list.getChildAt(i)).contains("数学\n"))
				face = list.getChildAt(i).findViewById(R.id.iv_face);
		face.performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.screen().startsWith("MemberDetailActivity") && runner.screen().contains("李强"));
		assertTrue(runner.screen(), runner.screen().contains("138-0000-0002"));
	}

	@Test
	public void teacherHomeShowsTodaysLessons() throws Exception {
		today(); // today: 语文 in 101 2nd, 美术 in 101 6th, 语文 in 102 6th
		runner.open("teacher1", "我的学校");
		// The morning block lists periods 1 to 4, and only period 2 has a lesson, with its class
		// name for a teacher.
		assertEquals("1\n2\n语文\n一年级(1)班\n3\n4\n", AppRunner.texts(runner.current.findViewById(R.id.ll_calendar_am_data)));
		assertEquals("1\n2\n语文\n一年级(2)班\n", AppRunner.texts(runner.current.findViewById(R.id.ll_calendar_pm_data)));
	}

	@Test
	public void parentHomeShowsTodaysLessonsWithPerformance() throws Exception {
		String date = today();
		// LessonTimeId is built as the date's digits times 100000, plus classId times 100, plus
		// the period. For class 101, period 2, that is digits*100000 + 10102, tying the record to
		// today's second lesson.
		runner.server.state().seed.getJSONArray("LessonRecords").put(new JSONObject().put("Id", 9901).put("Type", 102)
				.put("StudentId", 3001).put("ClassId", 101).put("RecordType", 1).put("RecodeTime", date + " 08:55:00")
				.put("LessonTimeId", Long.parseLong(date.replace("-", "")) * 100000 + 101 * 100 + 2).put("Remarks", "积极发言"));
		runner.open("parent1", "我的学校");
		View am = runner.current.findViewById(R.id.ll_calendar_am_data);
		assertEquals("1\n2\n语文\n3\n4\n", AppRunner.texts(am));
		// Only the period with the performance record, child 1, shows the unread marker. Child 0,
		// period 1, has none.
		assertEquals(View.VISIBLE, ((android.view.ViewGroup) am).getChildAt(1).findViewById(R.id.iv_unread).getVisibility());
		assertEquals(View.GONE, ((android.view.ViewGroup) am).getChildAt(0).findViewById(R.id.iv_unread).getVisibility());
		assertEquals("1\n2\n美术\n", AppRunner.texts(runner.current.findViewById(R.id.ll_calendar_pm_data)));

		runner.tap("美术"); // the block opens the timetable
		assertTrue(runner.screen(), runner.screen().startsWith("CurriculumMainActivity"));
	}
}
