/*
 * Checks the rules behind the campus information screens against the fake server's seed, which
 * each test changes before the app starts. A single top type shows as a plain title, while four
 * show as a dropdown. A type list loads more rows when scrolled to its end, and the saved-article
 * pager loads more past its first page. A pushed article opens with the list under it, and an
 * empty type list shows the no-data image. The static helpers read rows straight from a list
 * adapter, and InformationTest's page helper is used here too.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.android.api.JPushInterface;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.system.JPushActivity;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the information jobs rest on: how the top types show by their number, paging, an empty type list. */
@RunWith(RobolectricTestRunner.class)
public class InformationRulesTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Starts the app, logs in as the parent and opens 校园资讯. Seed changes must be made before this
	 * call.
	 */
	void open() {
		runner.start();
		runner.login("parent1", "123456a");
		runner.tapMenu("校园资讯");
	}

	/**
	 * Returns the live seed array, so edits to it change what the server answers.
	 */
	JSONArray types() throws Exception {
		return runner.server.state().seed.getJSONArray("InforTypes");
	}

	@Test
	public void oneTopTypeIsTheTitle() throws Exception {
		// Removing index 2 before index 1 keeps both indexes valid. Three types A, B, C become A,
		// B and then A.
		types().remove(2);
		types().remove(1);
		open();
		// With one top type, its name becomes the title and its children become tabs.
		assertTrue(runner.screen(), runner.screen().contains("校园资讯\n  学校新闻\n  活动通知\n"));
		assertFalse(runner.screen(), runner.screen().contains("家教园地"));
	}

	@Test
	public void fourTopTypesAreADropdown() throws Exception {
		// Adds a fourth top type with one child, and an article in that child so the chosen type
		// has something to list.
		types().put(new JSONObject("{Id:4,Name:'心理健康',Children:[{Id:41,Name:'心理常识'}]}"));
		runner.server.state().seed.getJSONArray("Infors").put(new JSONObject(
				"{Id:40,TypeId:41,Title:'帮孩子认识情绪',Date:'2025-03-05 09:00:00',Image:'',DisplayPosition:3,SavedBy:[]}"));
		open();
		assertEquals("校园资讯", ((TextView) runner.current.findViewById(R.id.tv_spinner)).getText().toString());

		runner.current.findViewById(R.id.rl_spinner).performClick();
		runner.follow();
		// The dialog lists all four top types. Its two-space indents are stripped before
		// comparing.
		assertEquals("校园资讯\n家教园地\n安全教育\n心理健康\n", runner.dialog().replace("  ", ""));
		runner.tap("心理健康");
		assertEquals("心理健康", ((TextView) runner.current.findViewById(R.id.tv_spinner)).getText().toString());
		assertTrue(runner.screen(), runner.screen().contains("心理常识\n") && runner.screen().contains("帮孩子认识情绪"));
	}

	@Test
	public void aTypeListPagesOnScrolling() throws Exception {
		JSONArray infors = runner.server.state().seed.getJSONArray("Infors");
		// Adds 13 articles to type 31, with day numbers running from 26 down to 14 as i grows. The
		// seeded article shows first, and 安全提示13 is not in the first load.
		for (int i = 1; i <= 13; i++)
			infors.put(new JSONObject().put("Id", 100 + i).put("TypeId", 31).put("Title", "安全提示" + i)
					.put("Date", String.format("2025-02-%02d 08:00:00", 27 - i)).put("DisplayPosition", 3));
		open();
		runner.tap("安全教育");
		ListView list = (ListView) ((ViewPager) runner.current.findViewById(R.id.vPager)).getChildAt(0);
		assertEquals("上下学交通安全提示", title(list, 0));
		assertFalse(runner.screen(), hasTitle(list, "安全提示13"));

		runner.scrollToEnd(list);
		assertTrue(hasTitle(list, "安全提示13"));
		// 14 data rows are the one seeded article of the type plus the 13 added ones. Header and
		// footer rows are left out.
		assertEquals(14, list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount());
	}

	@Test
	public void swipingPastTheSavedListsFirstPageLoadsMoreSavedArticles() throws Exception {
		JSONArray infors = runner.server.state().seed.getJSONArray("Infors");
		// The same 13 articles, each with its own content and saved by the parent, id 2001.
		for (int i = 1; i <= 13; i++)
			infors.put(new JSONObject().put("Id", 100 + i).put("TypeId", 31).put("Title", "安全提示" + i)
					.put("Date", String.format("2025-02-%02d 08:00:00", 27 - i)).put("DisplayPosition", 3)
					.put("Content", "第" + i + "条安全提示").put("SavedBy", new JSONArray("[2001]")));
		open();
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		runner.tap("如何培养孩子的阅读习惯");
		((ViewPager) runner.current.findViewById(R.id.pager)).setCurrentItem(12);
		runner.follow();
		((ViewPager) runner.current.findViewById(R.id.pager)).setCurrentItem(13);
		runner.follow();
		assertTrue(InformationTest.page(runner), InformationTest.page(runner).contains("第13条安全提示"));
	}

	@Test
	public void aPushedArticleOpensAndBackLandsOnTheList() {
		runner.start();
		runner.login("parent1", "123456a");
		// Starts the push activity the way a notification would, with a JSON extra of type
		// information_item for article 6.
		runner.app().startActivity(new Intent(runner.app(), JPushActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
				.putExtra(JPushInterface.EXTRA_EXTRA, "{\"Type\":\"information_item\",\"ReferenceId\":\"6\"}"));
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof InformationDetailActivity);
		assertTrue(InformationTest.page(runner), InformationTest.page(runner).contains("过马路走人行横道并看清信号灯"));

		// Back from the pushed article must land on the information list.
		runner.current.findViewById(R.id.iv_topbar_back).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof InformationActivity);
	}

	@Test
	public void noTypesShowsNoData() throws Exception {
		types().remove(2);
		types().remove(1);
		types().remove(0);
		// the answer comes after the screen is drawn (a slow network): the views change on the main thread
		runner.server.on("21301", r -> {
			Thread.sleep(800);
			return new JSONObject().put("ResultState", 1).put("List", types());
		});
		open();
		// With no types, the pager is hidden and the no-data image is shown.
		assertEquals(View.GONE, runner.current.findViewById(R.id.vPager).getVisibility());
		assertEquals(View.VISIBLE, runner.current.findViewById(R.id.iv_nodata).getVisibility());
	}

	/** The title the list's row at this position shows. */
	static String title(ListView list, int position) {
		View row = list.getAdapter().getView(position + list.getHeaderViewsCount(), null, list);
		for (TextView t : AppRunner.views(row, TextView.class))
			if (shown(t, row) && t.getId() != R.id.tv_addTime && t.getText().length() > 0)
				return t.getText().toString();
		return null;
	}

	/**
	 * Walks up from v to row, and any parent that is not VISIBLE hides it. v must lie inside row.
	 */
	static boolean shown(View v, View row) {
		for (; v != row; v = (View) v.getParent())
			if (v.getVisibility() != View.VISIBLE)
				return false;
		return true;
	}

	static boolean hasTitle(ListView list, String title) {
		// Counts only data rows, so the positions passed to title skip headers and footers.
		for (int i = 0; i < list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount(); i++)
			if (title.equals(title(list, i)))
				return true;
		return false;
	}
}
