/*
 * Checks pages and logins that start outside the main panel. These are the web pages opened from
 * the login screen, and the forgot-password screen that texts a password to a registered mobile.
 * They also include the login a partner app requests by activity intent or by broadcast. The
 * loggedOut and closedAfterALogin helpers set up the state each test starts from. page() reads
 * back what the web view loaded, and result() reports the last login-result broadcast as code and
 * message. Results are checked against the runner's fake server and Robolectric shadows.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.util.LoginBroadcastReceiver;
import com.selritia.jxhd.ykt.R;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What the login screen and partner apps open: the forgot-password and register pages, ForgetPwdActivity, the unite login. */
@RunWith(RobolectricTestRunner.class)
public class LoginPagesTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Takes the URL the shadowed WebView last loaded and downloads it again to get the page's HTML
	 * as UTF-8; the current screen must contain wv_news_web.
	 */
	private String page() throws Exception {
		String url = shadowOf((WebView) runner.current.findViewById(R.id.wv_news_web)).getLastLoadedUrl();
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	/**
	 * Logs in as parent1, opens settings, chooses the switch-account entry and confirms, which
	 * leaves the login screen on top.
	 */
	private void loggedOut() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.current.findViewById(R.id.iv_setting).performClick();
		runner.follow();
		runner.current.findViewById(R.id.change).performClick();
		runner.follow();
		runner.tap("切换");
	}

	@Test
	public void forgotPasswordAndRegisterPagesFromTheLoginScreen() throws Exception {
		loggedOut();

		assertTrue(runner.tap("找回密码") instanceof WebviewActivity);
		assertTrue(page().contains("找回密码"));
		runner.current.finish();
		runner.follow();

		assertTrue(runner.tap("注册") instanceof WebviewActivity);
		assertTrue(page().contains("注册"));
		// the page's script hands the new account back (android_interface.login), and the login screen logs it in
		((WebviewActivity) runner.current).login("parent2", "123456a");
		assertTrue(runner.follow() instanceof MainPanelActivity);
		assertTrue(runner.screen().contains("刘芳"));
	}

	private void forgetPwd(String mobile) {
		((EditText) runner.current.findViewById(R.id.et_phonenumber)).setText(mobile);
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
	}

	/**
	 * Returns the text only while the view is visible, so a hidden message or hotline button reads
	 * as the empty string.
	 */
	private String text(int id) {
		TextView v = runner.current.findViewById(id);
		return v.getVisibility() == View.VISIBLE ? v.getText().toString() : "";
	}

	@Test
	public void forgetPwdSendsThePasswordToARegisteredMobile() throws Exception {
		loggedOut(); // on the login screen of a device that knows its platform
		// nothing in the code starts ForgetPwdActivity: opened here from the login screen
		runner.current.startActivity(new Intent(runner.current, ForgetPwdActivity.class).putExtra("title", "找回密码"));
		runner.follow();
		// Three numbers in turn: a seven-digit one is refused by the field's error, an unknown
		// eleven-digit one gets the not-registered message, and the registered one gets a masked
		// confirmation plus the hotline.
		forgetPwd("1390000");
		assertEquals("手机号码输入有误", String.valueOf(((EditText) runner.current.findViewById(R.id.et_phonenumber)).getError()));
		forgetPwd("13900000077");
		assertTrue(text(R.id.tv_message), text(R.id.tv_message).startsWith("该手机号码没有登记"));
		forgetPwd("13900000001");
		assertEquals("密码已通过短信发送到 139****0001，请注意查收。", text(R.id.tv_message));
		assertEquals("客服热线: 0591-88880000", text(R.id.btn_server_phone));
		// The text message is the newest entry of the server's outbox, so earlier sends do not
		// affect the check.
		JSONObject sms = runner.server.state().outbox.get(runner.server.state().outbox.size() - 1);
		assertEquals("您的帐号 parent1 的密码是 123456a", sms.getString("Content"));
	}

	/**
	 * Builds the extras a partner app sends: teacher1's account, the given password and the caller
	 * name, which the refusal test varies to make the platform lookup fail.
	 */
	private Intent unite(String password, String caller) {
		return new Intent().putExtra("account", "teacher1").putExtra("password", password).putExtra("caller", caller);
	}

	/**
	 * Scans every broadcast the app sent and keeps the last one with the login-result action, so
	 * the newest outcome wins. It returns null when none was sent, otherwise ret_code and ret_msg
	 * joined by a space, as in "0 登录成功".
	 */
	private String result() {
		Intent last = null;
		for (Intent b : shadowOf(runner.app()).getBroadcastIntents())
			if ("yxt.login.nl.result".equals(b.getAction()))
				last = b;
		return last == null ? null : last.getStringExtra("ret_code") + " " + last.getStringExtra("ret_msg");
	}

	/** A device where teacher1 logged in before, the app closed; a partner app asks for a login. */
	private void closedAfterALogin() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.closeApp();
		runner.newProcess();
	}

	@Test
	public void partnerAppLoginByActivityAndByBroadcast() {
		closedAfterALogin();
		// FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the application
		// context rather than from an activity.
		runner.app().startActivity(unite("123456a", "eshore_talpha").setClass(runner.app(), LoginForUniteActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		assertTrue(runner.follow() instanceof MainPanelActivity);
		assertEquals("0 登录成功", result());

		runner.closeApp();
		runner.newProcess();
		// The receiver is called directly with the same extras, which carry no action, to run the
		// broadcast path in a fresh process.
		new LoginBroadcastReceiver().onReceive(runner.app(), unite("123456a", "eshore_talpha"));
		assertTrue(runner.follow() instanceof MainPanelActivity);
		assertEquals("0 登录成功", result());
	}

	@Test
	public void partnerAppLoginRefusedForAWrongPasswordOrPlatform() {
		closedAfterALogin();
		runner.app().startActivity(unite("654321a", "eshore_talpha").setClass(runner.app(), LoginForUniteActivity.class)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		runner.follow();
		assertEquals("1 用户名或密码错误", result());
		// The password is right this time but the caller has no platform, so the refusal comes
		// from the platform lookup instead.
		new LoginBroadcastReceiver().onReceive(runner.app(), unite("123456a", "eshore_none"));
		runner.follow();
		assertEquals("1 获取平台地址失败", result());
	}
}
