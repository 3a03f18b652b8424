/*
 * Runs the information screens as a teacher or a parent. The tests cover browsing articles by top
 * type and child tab, reading and swiping in the detail pager, and saving and unsaving with the
 * fake server's SavedBy list checked. They also open an article from a timeline message and check
 * that the saved list drops an article once it is unsaved. The static page helper collects the
 * HTML loaded into the pager's web views and is shared with the rules tests.
 */
package com.selritia.jxhd.client.yxt.activity.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The information jobs, each from the app's start: articles by type, read/save, saved articles. */
@RunWith(RobolectricTestRunner.class)
public class InformationTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	void open(String user) {
		runner.start();
		runner.login(user, "123456a");
		runner.tapMenu("校园资讯");
	}

	@Test
	public void articlesByTopTypeAndChildTab() {
		open("teacher1");
		String s = runner.screen();
		// The top types show as a row of names, then the first type's tabs.
		assertTrue(s, s.startsWith("InformationActivity") && s.contains("校园资讯\n  家教园地\n  安全教育\n"));
		assertTrue(s, s.contains("学校新闻\n  活动通知\n") && s.contains("我校在区朗诵比赛中获得一等奖"));

		runner.tap("活动通知");
		assertTrue(runner.screen(), runner.screen().contains("春季运动会"));

		runner.tap("家教园地");
		assertTrue(runner.screen(), runner.screen().contains("育儿知识\n  学习方法\n"));
		assertTrue(runner.screen(), runner.screen().contains("如何培养孩子的阅读习惯"));
	}

	@Test
	public void readSwipeSaveAndUnsave() throws Exception {
		open("parent1");
		runner.tap("我校在区朗诵比赛中获得一等奖");
		assertTrue(runner.screen(), runner.current instanceof InformationDetailActivity);
		assertTrue(page(), page().contains("张小明同学获得低年级组一等奖"));

		((ViewPager) runner.current.findViewById(R.id.pager)).setCurrentItem(1);
		runner.follow();
		assertTrue(page(), page().contains("图书馆每天中午12点至13点向学生开放"));

		// The write button toggles saving. The first press adds the parent's id 2001 to article
		// 3's SavedBy, and the second leaves it empty.
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		assertEquals("[2001]", savedBy(3));
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		assertEquals("[]", savedBy(3));
	}

	@Test
	public void openedFromAnInformationMessage() {
		runner.start();
		runner.login("teacher1", "123456a");
		ListView timeline = (ListView) runner.current.findViewById(R.id.listview);
		// rowOf gives the message's row, so the list can scroll there before tapping.
		timeline.setSelection(AppRunner.rowOf(timeline, "学校将于4月10日举行春季运动会，欢迎家长观看。"));
		runner.settle(500);
		runner.tap("学校将于4月10日举行春季运动会，欢迎家长观看。");
		assertTrue(runner.screen(), runner.current instanceof InformationDetailActivity);
		assertTrue(page(), page().contains("设有跑步、跳绳、拔河等项目"));
	}

	@Test
	public void savedArticlesFollowUnsaving() throws Exception {
		open("parent1");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof InformationSavedActivity);
		assertTrue(runner.screen(), runner.screen().contains("如何培养孩子的阅读习惯"));

		runner.tap("如何培养孩子的阅读习惯");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		// Back must return to the saved list, reloaded without the article just unsaved.
		runner.current.findViewById(R.id.iv_topbar_back).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof InformationSavedActivity);
		assertFalse(runner.screen(), runner.screen().contains("如何培养孩子的阅读习惯"));
		// The seeded saved article is id 4, and its SavedBy must now be empty on the server too.
		assertEquals("[]", savedBy(4));
	}

	/** The HTML the current page's web view shows. */
	String page() {
		return page(runner);
	}

	/**
	 * Joins, one per line, the HTML every WebView in the pager has loaded with a base URL.
	 * Neighbouring pages may be loaded as well, so callers check with contains.
	 */
	static String page(AppRunner runner) {
		ViewPager pager = (ViewPager) runner.current.findViewById(R.id.pager);
		StringBuilder out = new StringBuilder();
		for (WebView web : AppRunner.views(pager, WebView.class))
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null)
				out.append(shadowOf(web).getLastLoadDataWithBaseURL().data).append('\n');
		return out.toString();
	}

	/**
	 * Returns the SavedBy array of the article with this id as JSON text, or null if no article
	 * has that id.
	 */
	String savedBy(long id) throws Exception {
		JSONArray all = runner.server.state().seed.getJSONArray("Infors");
		for (int i = 0; i < all.length(); i++)
			if (all.getJSONObject(i).getLong("Id") == id)
				return all.getJSONObject(i).getJSONArray("SavedBy").toString();
		return null;
	}
}
