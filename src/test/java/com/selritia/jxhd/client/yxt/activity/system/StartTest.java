package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void freshInstallGoesFromSplashToLoginFields() {
		Activity shown = runner.start();

		assertTrue(runner.screen(), shown instanceof LoginActivity);
		for (int id : new int[] { R.id.et_login_uid, R.id.et_login_pwd, R.id.btn_login_login }) {
			assertEquals(View.VISIBLE, shown.findViewById(id).getVisibility());
		}
	}
}
