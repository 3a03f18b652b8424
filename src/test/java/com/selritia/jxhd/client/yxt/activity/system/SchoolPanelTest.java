/*
 * Checks the school panel for a teacher. A lesson added to the seeded timetable for today's
 * weekday must appear beside the teacher's title, loading must finish, and the new-message counter
 * must show the seeded count.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import java.time.LocalDate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SchoolActivity2, the other main panel, opened from its menu item (我的学校). */
@RunWith(RobolectricTestRunner.class)
public class SchoolPanelTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherSeesTodaysLessonsAndTheNewMessageCount() throws Exception {
		// Adds a lesson for class 101 on today's weekday, numbered 1 for Monday to 7 for Sunday by
		// java.time, so the day's list contains it whatever day the test runs. It is added under
		// the state's lock and before the start, so the first fetch sees it.
		synchronized (runner.server.state()) {
			runner.server.state().seed.getJSONObject("Timetable").getJSONArray("Lessons").put(new JSONObject()
					.put("ClassId", 101).put("Weekday", LocalDate.now().getDayOfWeek().getValue()).put("OrderBy", 2)
					.put("Name", "书法").put("TeacherId", 1001));
		}
		runner.start();
		runner.login("teacher1", "123456a");
		assertTrue(runner.tapMenu("我的学校") instanceof SchoolActivity2);

		String screen = runner.screen();
		assertTrue(screen, screen.contains("王丽班主任") && screen.contains("书法"));
		assertFalse(screen, screen.contains("正在加载..."));
		TextView count = runner.current.findViewById(R.id.tv_new_msg);
		assertEquals(View.VISIBLE, count.getVisibility());
		// The counter must show 4, the teacher's new-message count in the seeded data.
		assertEquals("4", count.getText().toString());
	}
}
