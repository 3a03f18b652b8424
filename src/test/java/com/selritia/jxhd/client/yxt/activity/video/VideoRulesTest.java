/*
 * Checks two rules of the video screens, each from a fresh start and login. A category whose name
 * is only spaces is refused with a toast, the add screen stays open, and the server still holds
 * three categories. parent2's class video list shows only the two videos shared with that child's
 * class.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the video jobs rest on: a category needs a name, class videos are the user's class's. */
@RunWith(RobolectricTestRunner.class)
public class VideoRulesTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void aCategoryWithoutNameIsRefused() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("班级视频");
		// Each click here is followed by follow(), so the newly opened screen is runner.current
		// before its fields are filled.
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_video_categoryname)).setText("   ");
		((EditText) runner.current.findViewById(R.id.et_video_categorydescn)).setText("复习课录像");
		runner.tap("添加");
		assertEquals("请输入内容", ShadowToast.getTextOfLatestToast());
		assertTrue(runner.screen(), runner.current instanceof VideoCategoryAddActivity);
		// Three categories is the count before any add, so this confirms nothing was sent to the
		// server.
		assertEquals(3, runner.server.state().objects("VideoCategories").size());
	}

	@Test
	public void classVideosAreThoseSharedWithTheChildsClass() {
		runner.start();
		runner.login("parent2", "123456a");
		runner.tapMenu("班级视频");
		assertTrue(runner.screen(), runner.screen().endsWith("\n  认识钟表\n  安全教育班会\n"));
	}
}
