/*
 * Opens the parent-school web page from the menu. It checks that the loaded URL carries the
 * platform type and a request token, which the fake server maps to the teacher and an app key. It
 * then calls the page's script bridge directly to dial a number and to hide the top bar.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import java.lang.reflect.Method;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebviewTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** What the page's script reaches as android_interface; a real WebView lets it call annotated methods only. */
	private WebviewActivity page() throws Exception {
		WebView web = (WebView) runner.current.findViewById(R.id.wv_news_web);
		Object bridge = shadowOf(web).getJavascriptInterface("android_interface");
		for (Method m : WebviewActivity.class.getDeclaredMethods())
			if (m.getName().matches("callPhone|setToolbarGone"))
				assertTrue(m.getName(), m.isAnnotationPresent(JavascriptInterface.class));
		return (WebviewActivity) bridge;
	}

	@Test
	public void menuPageLoadsWithTheUsersTokenAndItsScriptReachesTheApp() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("家长学校");
		assertTrue(runner.current instanceof WebviewActivity);
		Uri url = Uri.parse(shadowOf((WebView) runner.current.findViewById(R.id.wv_news_web)).getLastLoadedUrl());
		assertEquals("/pages/parent-school.html", url.getPath());
		assertEquals("android", url.getQueryParameter("platformType"));
		// The requestToken value is a key into the server's token table. Its entry must name user
		// 1001 and the parentSchool app key.
		JSONObject token = runner.server.state().tokens.get(url.getQueryParameter("requestToken"));
		assertEquals(1001, token.getLong("UserId"));
		assertEquals("parentSchool", token.getString("AppKey"));

		page().callPhone("05918888000");
		page().setToolbarGone();
		runner.follow();
		assertEquals("tel://05918888000", runner.outside.get(0).getDataString());
		assertEquals(View.GONE, runner.current.findViewById(R.id.rl_topbar).getVisibility());
	}
}
