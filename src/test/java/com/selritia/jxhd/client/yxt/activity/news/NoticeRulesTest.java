/*
 * Checks what each role may see and do with notices, which input is refused, and paging. It uses
 * the runner and the tapPopup, fill and notice steps from NoticeSteps. Outcomes are read from the
 * screen text, the latest toast, and the server seed's Notices and NoticeComments arrays.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import com.selritia.jxhd.client.yxt.AppRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the notice jobs rest on: what each role sees and may do, refused input, paging. */
@RunWith(RobolectricTestRunner.class)
public class NoticeRulesTest extends NoticeSteps {

	@Test
	public void parentHasOneListOfTheNoticesForThem() throws Exception {
		runner.open("parent1", "通知公告");
		String list = runner.screen();
		// A parent has no class tab; one list holds their class's, school and epidemic notices.
		assertFalse(list, list.contains("班级公告"));
		for (String title : new String[] { "一年级(1)班春游安排", "开学典礼通知", "春季传染病预防提示" })
			assertTrue(list, list.contains(title));
		// a notice of another class
		assertFalse(list, list.contains("家长会通知"));
		// Parents get no write button.
		assertTrue(runner.current.findViewById(R.id.iv_topbar_write).getVisibility() != View.VISIBLE);

		runner.tap("一年级(1)班春游安排");
		tapPopup(R.id.rl_comment);
		runner.tap("发送");
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		// The empty comment is refused, and NoticeComments keeps only its two seeded entries.
		assertEquals(2, runner.server.state().seed.getJSONArray("NoticeComments").length());
	}

	@Test
	public void emptyTitleOrContentIsRefused() throws Exception {
		runner.open("teacher1", "通知公告");
		tapPopup(R.id.rl_classNotice);
		assertTrue(runner.screen(), runner.screen().contains("班级公告"));
		// First an empty title, then content of only a space; both are refused.
		fill("", "明天不上课。");
		runner.tap("提交");
		fill("停课通知", " ");
		runner.tap("提交");

		// The form stays open and Notices keeps its five seeded entries.
		assertTrue(runner.screen(), runner.screen().startsWith("NoticeAddActivity"));
		assertEquals(5, runner.server.state().seed.getJSONArray("Notices").length());
		fill("停课通知", "明天不上课。");
		runner.tap("提交");
		// A class notice is stored as Type 2 under the teacher's class department 101.
		assertEquals(2, notice("停课通知").getInt("Type"));
		assertEquals(101, notice("停课通知").getLong("DepartmentId"));
	}

	@Test
	public void aClassNoticeWithoutAClassIsRefused() throws Exception {
		// Empties teacher2's ClassIds in the server before the app starts, so the class notice
		// must be refused on permissions.
		runner.server.state().user(1002).put("ClassIds", new JSONArray());
		runner.start();
		runner.login("teacher2", "123456a");
		runner.tap("阳光实验小学家校平台");
		runner.tapMenu("通知公告");
		tapPopup(R.id.rl_classNotice);
		fill("停课通知", "明天不上课。");
		runner.tap("提交");
		assertEquals("您没有权限发布公告!", ShadowToast.getTextOfLatestToast());
		assertEquals(5, runner.server.state().seed.getJSONArray("Notices").length());
	}

	@Test
	public void listLoadsTheNextPageAtItsEnd() throws Exception {
		JSONArray notices = runner.server.state().seed.getJSONArray("Notices");
		// Adds 13 school notices, with i running from 10 to 22, on top of the seed, giving the
		// list more than one page.
		for (int i = 10; i < 23; i++)
			notices.put(new JSONObject("{Type:1,DepartmentId:1,AdderId:1001,Content:'内容'}").put("NoticeId", i)
					.put("Title", "校园公告" + i).put("AddTime", "2025-04-" + i + " 08:00:00"));
		runner.open("teacher1", "通知公告");
		ListView list = (ListView) ((ViewPager) runner.current.findViewById(R.id.vPager)).getChildAt(0);
		// Rows without headers and footers: 12 on the first page.
		assertEquals(12, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());

		runner.scrollToEnd(list);
		// Scrolling to the end loads more, reaching 14.
		assertEquals(14, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void noticeOpenedFromAMessageIsFetched() {
		runner.start();
		runner.login("teacher1", "123456a");
		ListView timeline = (ListView) runner.current.findViewById(R.id.listview);
		// Scrolls the row into view and lets the list settle for 200 ms, so the tap finds a
		// laid-out row.
		timeline.setSelection(AppRunner.rowOf(timeline, "本周五下午3点在一年级(2)班教室召开家长会。"));
		runner.settle(200);
		runner.tap("本周五下午3点在一年级(2)班教室召开家长会。");
		String page = runner.screen();
		assertTrue(page, page.startsWith("NoticeDetailActivity") && page.contains("家长会通知") && page.contains("王丽"));
	}
}
