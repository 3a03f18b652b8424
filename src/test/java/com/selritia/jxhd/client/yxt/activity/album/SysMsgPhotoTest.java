/*
 * Checks that tapping a timeline message about uploaded photos opens the photo detail with its
 * title, description, like count and comment.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;
import com.selritia.jxhd.ykt.R;

import org.junit.Test;

public class SysMsgPhotoTest extends AlbumTestBase {

	@Test
	public void photoMessageOpensThePhoto() {
		runner.start();
		runner.login("parent1", "123456a");
		until(() -> runner.current instanceof MainPanelActivity && shows("张伟"));
		ListView timeline = (ListView) runner.current.findViewById(R.id.listview);
		// The row is scrolled into view first, and settle(500) gives the list time to lay it out
		// before the tap looks for its text.
		timeline.setSelection(AppRunner.rowOf(timeline, "王丽上传了2张照片到《班级活动》。"));
		runner.settle(500);
		runner.tap("王丽上传了2张照片到《班级活动》。");
		until(() -> runner.current instanceof AlbumImageDetailActivity && shows("张伟：孩子们真精神！"));
		assertTrue(runner.screen(), shows("升旗仪式") && shows("开学第一天的升旗仪式") && shows("赞(1)"));
		// Expects the detail to be opened with type -1. The 0 default only shows up if the extra
		// is missing.
		assertEquals(-1, runner.current.getIntent().getIntExtra("type", 0));
	}
}
