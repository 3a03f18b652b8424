/*
 * Drives the class picker of the class-message screen. The test ticks all classes, unticks one,
 * confirms, and checks that only the other class reaches the message screen. It then reopens the
 * picker from that class name and checks that the earlier choice is restored.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.CheckBox;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.message.SmsUnityActivity;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ClassSelectorTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Finds the row by its visible class name, so that row must be on screen when this is called.
	 */
	private boolean ticked(String name) {
		return ((CheckBox) runner.row(name).findViewById(R.id.cb_common_check)).isChecked();
	}

	@Test
	public void teacherPicksClassesAndFindsThemTickedAgain() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("班级短信");
		runner.tap("请选择接收班级");
		assertTrue(runner.current instanceof ClassSelectorNew);

		// Choose-all ticks every row at once, and the following check reads two of them.
		runner.current.findViewById(R.id.checkbox_common_choiceAll).performClick();
		runner.settle(300);
		assertTrue(ticked("一年级(1)班") && ticked("一年级(2)班"));
		// Unticking the first class leaves only the second chosen, so the message screen must list
		// the second and not the first.
		runner.row("一年级(1)班").findViewById(R.id.cb_common_check).performClick();
		runner.tap("确定");
		assertTrue(runner.current instanceof SmsUnityActivity);
		assertTrue(runner.screen(), runner.screen().contains("一年级(2)班"));
		assertFalse(runner.screen(), runner.screen().contains("一年级(1)班"));

		// Tapping the chosen class name reopens the picker, and the picker must show the saved
		// choice rather than all classes or none.
		runner.tap("一年级(2)班");
		assertTrue(runner.current instanceof ClassSelectorNew);
		assertTrue(ticked("一年级(2)班"));
		assertFalse(ticked("一年级(1)班"));
	}
}
