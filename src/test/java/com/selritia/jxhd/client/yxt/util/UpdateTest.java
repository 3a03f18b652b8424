package com.selritia.jxhd.client.yxt.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.app.Global;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * A newer version on the server, in a build that updates itself (uniform: the version comes from
 * version.json; alpha builds only report the number): UpdateService offers it, DownLoadService fetches it.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void newerVersionIsOfferedDownloadedAndHandedToTheInstaller() throws Exception {
		Global.initGlobal("uniform");
		synchronized (runner.server.state()) {
			runner.server.state().seed.getJSONObject("Version").put("Ver", 51).put("UpdateContent", "修正了若干问题");
		}
		runner.start();
		assertTrue(runner.dialog(), runner.dialog().contains("新版本V51"));
		runner.tap("马上更新");
		// not on wifi: asked once more
		assertTrue(runner.dialog(), runner.dialog().contains("非wifi"));
		runner.tap("马上更新");

		Intent install = runner.outside.get(runner.outside.size() - 1);
		assertEquals("application/vnd.android.package-archive", install.getType());
		byte[] served = runner.server.state().files.get("yxt.apk").data;
		assertArrayEquals(served, Files.readAllBytes(new File(install.getData().getPath()).toPath()));
	}
}
