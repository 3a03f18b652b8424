package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selritia.jxhd.client.yxt.activity.system.MainPanelActivity;

import org.junit.Test;

public class SysMsgPhotoTest extends AlbumTestBase {

	@Test
	public void photoMessageOpensThePhoto() {
		runner.start();
		runner.login("teacher1", "123456a");
		until(() -> runner.current instanceof MainPanelActivity && shows("张伟评论了您的照片：孩子们真精神！"));
		runner.tap("张伟评论了您的照片：孩子们真精神！");
		until(() -> runner.current instanceof AlbumImageDetailActivity && shows("张伟：孩子们真精神！"));
		assertTrue(runner.screen(), shows("升旗仪式") && shows("开学第一天的升旗仪式") && shows("赞(1)"));
		assertEquals(-1, runner.current.getIntent().getIntExtra("type", 0));
	}
}
