/*
 * Runs the blog jobs end to end against the fake server. It checks the personal tab and the class
 * tab, writing an article, reading one, and adding a comment. Each test starts the app, logs in
 * and opens the blog menu through open. It then asserts on the screen text and on the last record
 * appended to the server's seed. page gathers the HTML the detail's web views were given, because
 * that text is not in the view tree.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.webkit.WebView;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The blog jobs, each from the app's start: personal and class tabs, writing one, reading one and its comments. */
@RunWith(RobolectricTestRunner.class)
public class BlogTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	void open(String user) {
		runner.start();
		runner.login(user, "123456a");
		runner.tapMenu("班级博客");
	}

	@Test
	public void personalAndClassTabsAndWriteOne() throws Exception {
		open("teacher1");
		// The first tab is the user's own, so the class article by someone else must not appear
		// until the class tab is chosen.
		assertTrue(runner.screen(), runner.screen().contains("开学第一周的小记"));
		assertFalse(runner.screen(), runner.screen().contains("陪孩子读书的一个月"));
		runner.tap("班级日志");
		assertTrue(runner.screen(), runner.screen().contains("陪孩子读书的一个月\n"));
		assertFalse(runner.screen(), runner.screen().contains("数学课上的小游戏")); // another class's

		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("春游记");
		((NLEditText) runner.current.findViewById(R.id.etContent)).setText("今天全班去植物园春游。");
		runner.tap("发送");

		assertTrue(runner.screen(), runner.current instanceof BlogListActivity);
		// After sending, the list returns with the pager on item 0, the personal tab, where the
		// new article shows with its content.
		assertEquals(0, ((ViewPager) runner.current.findViewById(R.id.vPager)).getCurrentItem());
		assertTrue(runner.screen(), runner.screen().contains("春游记\n  今天全班去植物园春游。"));
		JSONArray all = runner.server.state().seed.getJSONArray("BlogArticles");
		JSONObject last = all.getJSONObject(all.length() - 1);
		// Title, AdderId and ClassId are joined with bars so one assertion reports all three; here
		// "春游记|1001|101".
		assertEquals("春游记|1001|101", last.getString("Title") + "|" + last.getLong("AdderId") + "|" + last.getLong("ClassId"));
	}

	@Test
	public void readABlogAndItsComments() throws Exception {
		open("parent1");
		runner.tap("班级日志");
		runner.tap("开学第一周的小记");
		assertTrue(runner.screen(), runner.current instanceof BlogDetailActivity);
		// Article text is loaded as HTML into web views, so it is checked through page() rather
		// than runner.screen().
		assertTrue(page(), page().contains("孩子们很快适应了新的学习生活"));

		runner.tap("评论");
		assertTrue(runner.screen(), runner.current instanceof BlogLeaveWordActivity);
		assertTrue(runner.screen(), runner.screen().contains("王老师辛苦了！"));
		((EditText) runner.current.findViewById(R.id.et_word_content)).setText("孩子回家也说很开心。");
		runner.tap("发送");
		assertTrue(runner.screen(), runner.screen().contains("孩子回家也说很开心。"));
		// A successful send clears the input, unlike the rejected case in BlogRulesTest.
		assertEquals("", ((EditText) runner.current.findViewById(R.id.et_word_content)).getText().toString());
		JSONArray all = runner.server.state().seed.getJSONArray("BlogComments");
		JSONObject last = all.getJSONObject(all.length() - 1);
		// The stored comment must carry the typed content, article id 1 and the parent's id 2001.
		assertEquals("孩子回家也说很开心。|1|2001", last.getString("Content") + "|" + last.getLong("ArticleId") + "|" + last.getLong("AdderId"));
	}

	/** The HTML the detail's web views show. */
	String page() {
		StringBuilder out = new StringBuilder();
		// Only web views that received loadDataWithBaseURL add their HTML, each followed by a
		// newline. Pages not loaded yet are skipped.
		for (WebView web : AppRunner.views(runner.current.findViewById(R.id.pager), WebView.class))
			if (shadowOf(web).getLastLoadDataWithBaseURL() != null)
				out.append(shadowOf(web).getLastLoadDataWithBaseURL().data).append('\n');
		return out.toString();
	}
}
