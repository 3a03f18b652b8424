/*
 * Exercises the main panel after a teacher logs in. It covers the timeline grouped by date,
 * long-press delete and row taps, and reloading after a restart or a class switch. It also covers
 * the menu grid with unread badges, the advert banner, the once-a-day notice dialog and switching
 * class from the title. Screen text from runner.screen() is matched against seeded server data,
 * and server records are checked after taps. badge() reads a menu cell's counter, and fromParent()
 * adds a message on the server between app starts.
 */
package com.selritia.jxhd.client.yxt.activity.system;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.common.WebviewActivity;
import com.selritia.jxhd.client.yxt.activity.information.InformationActivity;
import com.selritia.jxhd.client.yxt.util.ui.NLAdvertiseView;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import schoolserver.State;

@RunWith(RobolectricTestRunner.class)
public class MainPanelTest {
	private final AppRunner runner = new AppRunner();
	private final State state = runner.server.state();

	@After
	public void stop() {
		runner.stop();
	}

	private void teacherOnThePanel() {
		runner.start();
		runner.login("teacher1", "123456a");
		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
	}

	private State.Msg message(String id) {
		for (State.Msg m : state.messages) {
			if (m.id().equals(id)) {
				return m;
			}
		}
		throw new AssertionError(id);
	}

	@Test
	public void timelineGroupsByDateDeletesOnLongPressAndOpensAMessage() {
		teacherOnThePanel();
		// the messages of 2025-03-05 under one date, the type shown on each
		assertTrue(runner.screen(), runner.screen().contains("  5\n  2025.3\n  家校信息\n  王老师您好，孩子明天请假一天。\n  张伟\n  20:00\n"
				+ "  日常表现\n  陈小刚今天作业书写工整，继续加油！[王丽老师]\n  王丽\n  16:00\n"));

		runner.longPress("王老师您好，孩子明天请假一天。");
		runner.tap("删除");
		// The deletion is recorded on the server for user 1001, and the row leaves the screen.
		assertTrue(message("12").deleted.contains(1001L));
		assertFalse(runner.screen(), runner.screen().contains("王老师您好"));

		ListView timeline = (ListView) runner.current.findViewById(R.id.listview);
		// The row may be off screen, so the list is scrolled to it and given time to lay out
		// before the tap.
		timeline.setSelection(AppRunner.rowOf(timeline, "本周六晚22点至24点系统维护，期间暂停服务。"));
		runner.settle(500);
		runner.tap("本周六晚22点至24点系统维护，期间暂停服务。");
		assertTrue(runner.screen(), runner.current instanceof WebviewActivity);
		// The maintenance message opens its page, whose URL is built on the server's base address.
		assertEquals(state.base + "pages/maintenance.html", runner.current.getIntent().getStringExtra("url"));
	}

	@Test
	public void timelineShowsNewMessagesOnTheNextStartAndAfterAClassSwitch() throws Exception {
		teacherOnThePanel();
		// The messages are added while the app is closed, so only the fresh start can show them.
		runner.closeApp();
		fromParent("孩子今天发烧了，在家休息。");
		fromParent("谢谢老师的关心。");
		runner.newProcess();

		assertTrue(runner.start() instanceof MainPanelActivity); // the saved login
		runner.settle(2000); // the saved first page shows, then the list loads again
		String shown = runner.screen();
		assertTrue(shown, shown.contains("  家校信息\n  谢谢老师的关心。\n  张伟\n") && shown.contains("孩子今天发烧了，在家休息。"));
		// No loading placeholder may remain once the list has reloaded.
		assertFalse(shown, shown.contains("正在加载..."));

		fromParent("明天会按时到校。");
		// Tapping the class title opens the class choice. Choosing another class reloads the
		// timeline, which must then include the message added after the start.
		runner.tap("一年级(1)班");
		runner.tap("一年级(2)班");
		runner.settle(2000);
		assertTrue(runner.screen(), runner.screen().contains("明天会按时到校。"));
		assertFalse(runner.screen(), runner.screen().contains("正在加载..."));
	}

	/** parent1 sends teacher1 this message. */
	private void fromParent(String text) throws Exception {
		// Builds a school-message record with the class id and the parent as sender and teacher as
		// receiver, and stores it through the state's addMessage.
		state.addMessage(new JSONObject().put("MsgKey", "sms").put("Title", "家校信息").put("Content", text)
				.put("DepartmentId", "101").put("AdderId", "2001").put("ReceiverId", "1001"), java.util.Arrays.asList(1001L, 2001L));
	}

	@Test
	public void menuShowsUnreadBadgesAndAnItemOpensItsScreenAndMarksRead() throws Exception {
		// Copies the first menu entry under a new id and name with a component class the app
		// cannot open, so tapping it must show the not-found dialog.
		state.menu.add(new JSONObject(state.menu.get(0).toString()).put("AppId", "exam").put("AppName", "在线考试")
				.put("CompPKG", "exam.ExamActivity"));
		teacherOnThePanel();
		assertEquals("1", badge("校园资讯"));
		assertEquals("", badge("班级博客"));

		runner.tapMenu("校园资讯");
		assertTrue(runner.screen(), runner.current instanceof InformationActivity);
		// Opening the news screen marks message 9 read for the teacher, and the badge is empty on
		// return.
		assertTrue(message("9").read.contains(1001L));

		runner.current.finish();
		runner.follow();
		assertEquals("", badge("校园资讯"));
		runner.tapMenu("在线考试");
		assertTrue(runner.dialog(), runner.dialog().contains("找不到：在线考试功能，请确认已是最新版"));
	}

	/** The badge on the panel's menu item with this name ("" when none shows). */
	private String badge(String name) {
		// Checks every grid in the window, cell by cell, against the ItemText label. Only cells
		// currently laid out as children are seen, and a name not found fails the test.
		for (GridView grid : AppRunner.views(runner.current.getWindow().getDecorView(), GridView.class)) {
			for (int i = 0; i < grid.getChildCount(); i++) {
				View cell = grid.getChildAt(i);
				if (name.equals(((TextView) cell.findViewById(R.id.ItemText)).getText().toString())) {
					TextView badge = cell.findViewById(R.id.tv_new_msg);
					return badge.getVisibility() == View.VISIBLE ? badge.getText().toString() : "";
				}
			}
		}
		throw new AssertionError("no menu item " + name);
	}

	@Test
	public void adOpensItsPage() {
		teacherOnThePanel();
		// get(1) takes the second banner found in view-tree order; its first image with a click
		// listener is clicked, and the page it opens must be ad3.
		NLAdvertiseView ad = AppRunner.views(runner.current.getWindow().getDecorView(), NLAdvertiseView.class).get(1);
		for (ImageView image : AppRunner.views(ad, ImageView.class)) {
			if (image.hasOnClickListeners()) {
				image.performClick();
				break;
			}
		}
		runner.follow();

		assertTrue(runner.screen(), runner.current instanceof WebviewActivity);
		assertEquals(state.base + "pages/ad3.html", runner.current.getIntent().getStringExtra("url"));
	}

	@Test
	public void dailyNoticeShowsOnceADay() {
		teacherOnThePanel();
		assertTrue(runner.dialog(), runner.dialog().contains("欢迎使用家校互动平台！"));
		runner.tap("确定");

		// A second start on the same day must show the panel with no dialog, which runner.dialog()
		// reports as the empty string.
		runner.start(); // started again the same day: the saved login opens the panel
		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertEquals("", runner.dialog());
	}

	@Test
	public void teacherSwitchesClassFromTheTitle() {
		teacherOnThePanel();
		assertEquals("", badge("通知公告"));
		runner.tap("一年级(1)班");
		runner.tap("一年级(2)班");

		assertTrue(runner.screen(), runner.current instanceof MainPanelActivity);
		assertEquals("一年级(2)班", ((TextView) runner.current.findViewById(R.id.tv_className)).getText().toString());
		assertTrue(ShadowToast.showedToast("成功切换为：[阳光实验小学] 一年级(2)班"));
		assertEquals("1", badge("通知公告")); // the parents' meeting notice of class 102
	}
}
