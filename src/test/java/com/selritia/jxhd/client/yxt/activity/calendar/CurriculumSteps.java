package com.selritia.jxhd.client.yxt.activity.calendar;

import android.app.Activity;
import android.app.ActivityGroup;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

/** Steps of the timetable tests: open a menu item, read the tab shown and its day list, change the seeded timetable. */
abstract class CurriculumSteps {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The activity in the tab shown. */
	Activity tab() {
		return ((ActivityGroup) runner.current).getLocalActivityManager().getCurrentActivity();
	}

	/** The list of the day shown. */
	ListView list() {
		List<View> pages = ReflectionHelpers.getField(tab(), "listViews");
		return (ListView) pages.get(((ViewPager) tab().findViewById(R.id.vPager)).getCurrentItem() % 7);
	}

	View row(int position) {
		return list().getAdapter().getView(position, null, list());
	}

	/** The texts of the day's rows, as the rows show them. */
	String day() {
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			out.append(AppRunner.texts(row(i)));
		return out.toString();
	}

	/** The seed's lesson of a class, weekday (1 = Monday) and period. */
	JSONObject lesson(long classId, int weekday, int order) throws Exception {
		JSONArray lessons = runner.server.state().seed.getJSONObject("Timetable").getJSONArray("Lessons");
		for (int i = 0; i < lessons.length(); i++) {
			JSONObject l = lessons.getJSONObject(i);
			if (l.getLong("ClassId") == classId && l.getInt("Weekday") == weekday && l.getInt("OrderBy") == order)
				return l;
		}
		throw new AssertionError("no lesson");
	}

	/** Gives today the same three lessons whatever weekday it is; returns today's date. */
	String today() throws Exception {
		int weekday = Tools.getLocalWeekDate() + 1;
		JSONArray lessons = runner.server.state().seed.getJSONObject("Timetable").getJSONArray("Lessons");
		for (int i = lessons.length() - 1; i >= 0; i--)
			if (lessons.getJSONObject(i).getInt("Weekday") == weekday)
				lessons.remove(i);
		lessons.put(new JSONObject().put("ClassId", 101).put("Weekday", weekday).put("OrderBy", 2).put("CourseId", 1));
		lessons.put(new JSONObject().put("ClassId", 101).put("Weekday", weekday).put("OrderBy", 6).put("Name", "美术"));
		lessons.put(new JSONObject().put("ClassId", 102).put("Weekday", weekday).put("OrderBy", 6).put("CourseId", 1));
		return Tools.getLocalDate();
	}
}
