/*
 * Checks the blog's refusals in the running app. Empty titles or content stay on the write screen
 * with field errors. An empty comment only toasts. In both cases the server's seed keeps its
 * original counts. A comment the server rejects keeps its typed text.
 */
package com.selritia.jxhd.client.yxt.activity.blog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.service.BlogService;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The rules the blog jobs rest on: an empty title, content or comment is refused before anything is sent. */
@RunWith(RobolectricTestRunner.class)
public class BlogRulesTest {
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

	EditText field(int id) {
		// The views are NLEditText wrappers, so the inner EditText is taken to read and set the
		// text and the error that setError puts on it.
		return ((NLEditText) runner.current.findViewById(id)).getEditText();
	}

	@Test
	public void anEmptyTitleOrContentIsRefused() throws Exception {
		open("teacher1");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		field(R.id.etContent).setText("只有内容");
		runner.tap("发送");
		assertTrue(runner.screen(), runner.current instanceof BlogAddActivity);
		// With only content filled, the title field gets the error and the screen stays on
		// BlogAddActivity.
		assertEquals("请输入标题", String.valueOf(field(R.id.etTitle).getError()));

		field(R.id.etTitle).setText("只有标题");
		field(R.id.etContent).setText("");
		runner.settle(2000); // the submit button ignores a second tap within 1.5 s
		runner.tap("发送");
		assertTrue(runner.screen(), runner.current instanceof BlogAddActivity);
		assertEquals("请输入日志内容", String.valueOf(field(R.id.etContent).getError()));
		// The seed still holds its 3 articles, so neither refused submit reached the server.
		assertEquals(3, runner.server.state().seed.getJSONArray("BlogArticles").length());
	}

	@Test
	public void anEmptyCommentIsRefusedAndARejectedOneKeepsItsText() throws Exception {
		open("parent1");
		runner.tap("陪孩子读书的一个月");
		runner.tap("评论");
		runner.tap("发送");
		assertEquals(runner.app().getString(R.string.text_is_empty), ShadowToast.getTextOfLatestToast());
		// The comment list still has its single seeded entry after the empty send.
		assertEquals(1, runner.server.state().seed.getJSONArray("BlogComments").length());

		// From here on the add-comment command answers Success false, so the next send fails on
		// the server side.
		runner.server.on(String.valueOf(BlogService.addCommentCmd), r -> new JSONObject("{\"ResultState\":1,\"Success\":false}"));
		EditText word = (EditText) runner.current.findViewById(R.id.et_word_content);
		word.setText("老师辛苦了");
		runner.tap("发送");
		runner.settle(500);
		// After the rejection the input still shows the typed words instead of being cleared.
		assertEquals("老师辛苦了", word.getText().toString());
	}
}
