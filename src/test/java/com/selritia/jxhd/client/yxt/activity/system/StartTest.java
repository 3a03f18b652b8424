/*
 * Starts the app as a fresh install through AppRunner and checks three things: it lands on
 * LoginActivity with the account, password and login controls visible; Global.WebServerPath equals
 * the test server's base URL; and the connection-failure toast never appeared.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.ykt.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * JUnit makes a new instance for each test method, so each test gets its own runner and no
	 * state carries over.
	 */
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void freshInstallGoesFromSplashToLoginFields() {
		Activity shown = runner.start();

		// runner.screen() is the failure message, so a wrong screen reports what was actually
		// shown.
		assertTrue(runner.screen(), shown instanceof LoginActivity);
		for (int id : new int[] { R.id.et_login_uid, R.id.et_login_pwd, R.id.btn_login_login }) {
			assertEquals(View.VISIBLE, shown.findViewById(id).getVisibility());
		}
		// the platform comes from the login-free list, so the version check reaches the server
		assertEquals(runner.server.baseUrl(), Global.WebServerPath);
		assertFalse(ShadowToast.showedToast("连接平台失败,请检查网络配置."));
	}
}
