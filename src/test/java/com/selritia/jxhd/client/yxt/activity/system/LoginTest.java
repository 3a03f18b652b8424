/*
 * Covers logging in from the login screen to the main panel for the seeded accounts. It tests a
 * plain teacher and a parent, refused input, an account on two platforms and an SMS code step. It
 * also tests the silent login on the next start with and without a live server session, and the
 * update dialog. One test runs a throwaway local HttpServer to capture the raw platform-lookup
 * request. The state field shares the runner's fake-server state, so tests can change users,
 * sessions and seed data between app starts.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.app.Global;
import com.selritia.jxhd.client.yxt.service.system.LoginService;
import com.selritia.jxhd.client.yxt.util.SPUtil;
import com.selritia.jxhd.ykt.R;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.State;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final AppRunner runner = new AppRunner();
	/**
	 * Same object the runner's server serves from: the tests clear sessions, change a password and
	 * edit seed data through it.
	 */
	private final State state = runner.server.state();

	@After
	public void stop() {
		runner.stop();
	}

	@Test
	public void teacherLogsInToThePanel() {
		runner.start();
		runner.login("teacher1", "123456a");

		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("王丽班主任"));
		assertTrue(runner.screen(), runner.screen().contains("一年级(1)班"));
	}

	@Test
	public void parentLogsInToThePanelWithTheChild() {
		runner.start();
		runner.login("parent1", "123456a");

		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("一年级(1)班　张小明"));
		assertTrue(runner.screen(), runner.screen().contains("英语作业 03-05-听录音跟读第一单元的单词，家长签字。"));
	}

	@Test
	public void wrongPasswordOrEmptyFieldKeepsTheLoginScreen() {
		runner.start();
		// An empty password and a wrong one each get their own toast, and the wrong one leaves no
		// session on the server.
		runner.login("teacher1", "");
		assertTrue(ShadowToast.showedToast("请输入帐号和密码"));

		runner.login("teacher1", "wrong1");
		assertTrue(runner.screen(), runner.current instanceof LoginActivity);
		assertTrue(ShadowToast.showedToast("帐号或密码错误"));
		assertTrue(state.sessions.isEmpty());
	}

	@Test
	public void thePlatformLookupSendsThePasswordInTheBodyNotTheAddress() throws Exception {
		List<String> seen = new ArrayList<>();
		// Port 0 lets the system choose a free port. The handler records each request's path and
		// body and answers 404 with no body, since -1 means no response body.
		HttpServer sso = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		sso.createContext("/", ex -> {
			seen.add(ex.getRequestURI() + " " + new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			ex.sendResponseHeaders(404, -1);
			ex.close();
		});
		sso.start();
		// The ykt.server property points the service at this server; the finally block restores
		// the runner's address and stops the server even if the call throws.
		System.setProperty("ykt.server", "http://127.0.0.1:" + sso.getAddress().getPort() + "/");
		try {
			new LoginService().getPlatformListFromSSO("teacher1", "123456a");
		} finally {
			System.setProperty("ykt.server", runner.server.baseUrl());
			sso.stop(0);
		}
		// The credentials must arrive in the form body after the path, with nothing in the query
		// string.
		assertEquals("/v1/oauth/user/login username=teacher1&password=123456a", seen.get(0));
	}

	@Test
	public void accountOnTwoPlatformsChoosesOneAndGoesOn() {
		runner.start();
		runner.login("teacher2", "123456a");
		assertTrue(runner.screen(), runner.current instanceof SwitchPlatformActivity);

		((EditText) runner.current.findViewById(R.id.et_search)).setText("区教育");
		runner.settle(500);
		assertFalse(runner.screen(), runner.screen().contains("阳光实验小学家校平台"));
		runner.tap("区教育局家校平台");

		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("李强数学教师"));
		// Choosing a platform saves its server name and sets the app name shown in the title.
		assertEquals("tbeta", SPUtil.getEspecialValue("serverName", ""));
		assertEquals("区教育局家校平台", Global.appName);
	}

	@Test
	public void smsCodeStepRefusesAWrongCodeAndTakesTheRightOne() {
		runner.start();
		runner.login("parent3", "123456a");
		assertTrue(runner.screen(), runner.current instanceof ValidateTelecomCardActivity);

		// Picks a code certain to differ from the one the server last sent: 111111 when that was
		// 000000, otherwise 000000.
		submitCode("000000".equals(state.lastCode("parent3")) ? "111111" : "000000");
		assertEquals("验证码不正确", ((TextView) runner.current.findViewById(R.id.tv_message)).getText().toString());
		assertTrue(runner.current instanceof ValidateTelecomCardActivity);

		submitCode(state.lastCode("parent3"));
		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("陈军"));
	}

	private void submitCode(String code) {
		((EditText) runner.current.findViewById(R.id.et_validate)).setText(code);
		runner.tap("提交");
	}

	@Test
	public void nextStartLogsInAloneAndAnExpiredSessionLogsInAgain() {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.newProcess();
		// Clearing the sessions invalidates the saved one, so the start has to log in again with
		// the saved credentials, leaving exactly one new session.
		state.sessions.clear(); // the server forgot the session

		runner.start();

		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertTrue(runner.screen(), runner.screen().contains("王老师您好，孩子明天请假一天。"));
		assertEquals(1, state.sessions.size());
	}

	@Test
	public void expiredSessionWithAChangedPasswordTellsTheUser() throws Exception {
		runner.start();
		runner.login("teacher1", "123456a");
		runner.newProcess();
		state.sessions.clear();
		// With the stored password now different from the saved one, the silent re-login must fail
		// with a toast and create no session.
		state.userByAccount("teacher1").put("Password", "changed1");

		runner.start();

		assertTrue(ShadowToast.showedToast("登录已失效，请重新登录"));
		assertTrue(state.sessions.isEmpty());
	}

	/**
	 * The talpha build is an in-house one that never offers updates, so this runs the release build
	 * of the platform tbeta, installed over it (same data: the platform list from teacher2's login).
	 */
	@Test
	public void newerVersionOnTheServerShowsTheUpdateDialogAtLogin() throws Exception {
		runner.start();
		runner.login("teacher2", "123456a");
		runner.tap("区教育局家校平台");
		// Turning off autoLogin keeps the next start on the login screen, where the update dialog
		// is checked.
		runner.app().getSharedPreferences("UserInfo", 0).edit().putBoolean("autoLogin", false).commit();
		// The server now reports version 51 with a change note; the dialog shows it as V51 along
		// with that note.
		state.seed.getJSONObject("Version").put("Ver", 51).put("UpdateContent", "修正了若干问题");
		runner.newProcess();
		Global.initGlobal("tbeta"); // what the release build reads from its SERVER_NAME
		runner.start();

		assertTrue(runner.screen(), runner.current instanceof LoginActivity);
		assertTrue(runner.dialog(), runner.dialog().contains("新版本V51"));
		assertTrue(runner.dialog(), runner.dialog().contains("修正了若干问题"));
		// Dismisses the dialog so the test ends on the login screen.
		runner.tap("以后再说");
	}
}
