package com.selritia.jxhd.client.yxt.activity.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The timetable's rules: numbered free periods and free days, no sections means no week grid, a failed load offers a reload. */
@RunWith(RobolectricTestRunner.class)
public class CurriculumRulesTest extends CurriculumSteps {
	@Test
	public void freePeriodsAndFreeDaysKeepTheirNumberedRows() {
		runner.open("parent1", "课程表");
		runner.tap("周二"); // six lessons of seven periods
		assertTrue(day(), day().endsWith("6\n音乐\n14:50-15:30\n7\n"));
		runner.tap("周六");
		assertEquals("1\n2\n3\n4\n5\n6\n7\n", day());

		runner.tap("一周");
		ViewGroup saturday = (ViewGroup) tab().findViewById(R.id.daily6);
		assertEquals(7 + 1, saturday.getChildCount()); // seven blank cells and the noon divider
		assertEquals("", AppRunner.texts(saturday));
	}

	@Test
	public void noSectionsMeansNoWeekGrid() throws Exception {
		JSONObject timetable = runner.server.state().seed.getJSONObject("Timetable");
		timetable.put("Sections", new JSONArray()).put("Lessons", new JSONArray());
		runner.open("parent1", "课程表");
		assertEquals("", day());
		runner.tap("一周");
		assertEquals(View.VISIBLE, tab().findViewById(R.id.ll_nodata).getVisibility());
		assertEquals(View.GONE, tab().findViewById(R.id.sv_week).getVisibility());
	}

	@Test
	public void failedLoadOffersReload() throws Exception {
		JSONArray lessons = runner.server.state().seed.getJSONObject("Timetable").getJSONArray("Lessons");
		lessons.put("not a lesson"); // the server answers with an error
		runner.open("parent1", "课程表");
		assertTrue(runner.screen(), runner.screen().contains("数据加载失败，请检查网络后重试\n  重新加载"));

		lessons.remove(lessons.length() - 1);
		runner.tap("重新加载");
		runner.tap("周一");
		assertTrue(day(), day().startsWith("1\n语文\n08:00-08:40\n王丽\n"));
	}
}
