/*
 * Runs each notice job from the app's start: listing and refreshing tabs, reading and swiping,
 * sharing, comments, publishing with a gallery photo, read-only area notices and epidemic notices.
 * Steps come from NoticeSteps. Results are checked on screen text, the WebView's loaded HTML,
 * intents sent outside the app, and the server's seed arrays.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.ykt.R;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

/** The notice jobs, each from the app's start: list, read, comments, publish, area and epidemic notices. */
@RunWith(RobolectricTestRunner.class)
public class NoticeTest extends NoticeSteps {
	@Test
	public void listShowsSchoolAndClassTabsAndRefreshes() throws Exception {
		runner.open("teacher1", "通知公告");
		// The school tab shows school notices and hides the class one.
		assertTrue(runner.screen(), runner.screen().contains("开学典礼通知"));
		assertFalse(runner.screen().contains("一年级(1)班春游安排"));

		runner.tap("班级公告");
		assertTrue(runner.screen(), runner.screen().contains("一年级(1)班春游安排"));
		// The class tab shows only the teacher's own class, not another class's notice.
		assertFalse(runner.screen(), runner.screen().contains("家长会通知"));

		// Added to the server after the list loaded, so it can only appear through the pull-down
		// refresh below.
		runner.server.state().seed.getJSONArray("Notices").put(new JSONObject("{NoticeId:90,Type:1,DepartmentId:1,"
				+ "Title:'图书馆开放通知',Content:'周末开放',AdderId:1001,AddTime:'2025-03-07 08:00:00'}"));
		runner.tap("学校公告");
		runner.pullDown(((ViewPager) runner.current.findViewById(R.id.vPager)).getChildAt(0));
		assertTrue(runner.screen(), runner.screen().contains("图书馆开放通知"));
	}

	@Test
	public void readNoticeSwipeToNextAndShare() {
		runner.open("parent1", "通知公告");
		runner.tap("一年级(1)班春游安排");

		String page = runner.screen();
		assertTrue(page, page.startsWith("NoticeDetailActivity") && page.contains("一年级(1)班春游安排"));
		// The detail page shows adder, time and class; the body is not in plain view text.
		assertTrue(page, page.contains("王丽") && page.contains("2025-03-06 10:00:00") && page.contains("一年级(1)班\n"));
		WebView web = AppRunner.views(runner.current.getWindow().getDecorView(), WebView.class).get(0);
		// The body is checked in the HTML last handed to the WebView through loadDataWithBaseURL.
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("3月20日全班到植物园春游"));

		((ViewPager) runner.current.findViewById(R.id.pager)).setCurrentItem(1);
		runner.follow();
		assertTrue(runner.screen(), runner.screen().contains("春季传染病预防提示"));
		// After the activity is recreated, the detail page must still be shown; the recreate
		// result is only the failure message.
		assertTrue(runner.recreate() + "", runner.screen().startsWith("NoticeDetailActivity"));
		tapPopup(R.id.rl_share);
		// Sharing goes through a chooser: the last outside intent wraps the share intent in
		// EXTRA_INTENT, and its text begins with the bracketed title.
		Intent share = runner.outside.get(runner.outside.size() - 1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("【春季传染病预防提示】春季是流感"));
	}

	@Test
	public void readAndWriteComments() throws Exception {
		runner.open("teacher1", "通知公告");
		runner.tap("开学典礼通知");
		tapPopup(R.id.rl_comment);
		// The seeded comment on this notice is listed.
		assertTrue(runner.screen(), runner.screen().contains("收到，孩子会准时参加。"));

		((EditText) runner.current.findViewById(R.id.et_content)).setText("请大家按时到场。");
		runner.tap("发送");

		assertTrue(runner.screen(), runner.screen().contains("请大家按时到场。"));
		JSONArray comments = runner.server.state().seed.getJSONArray("NoticeComments");
		JSONObject last = comments.getJSONObject(comments.length() - 1);
		assertEquals("请大家按时到场。", last.getString("Content"));
		// The new comment is stored against notice 1 with adder 1001, the logged-in teacher.
		assertEquals(1, last.getLong("NoticeId"));
		assertEquals(1001, last.getLong("AdderId"));
	}

	@Test
	public void publishSchoolNoticeWithPhoto() throws Exception {
		// A 40 by 30 PNG is written to a temp file and added to the gallery before the app starts,
		// so the picker can list it.
		File photo = File.createTempFile("photo", ".png");
		try (FileOutputStream out = new FileOutputStream(photo)) {
			Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		AppRunner.addToGallery(photo);
		runner.open("teacher1", "通知公告");
		tapPopup(R.id.rl_schoolNotice);
		assertTrue(runner.screen(), runner.screen().contains("学校公告"));
		fill("运动会通知", "4月10日举行春季运动会。");
		runner.current.findViewById(R.id.iv_add).performClick();
		runner.tap("从相册选择");
		runner.tap("相机");
		// Item 0 of the grid is the picture added above.
		runner.tapItem((GridView) runner.current.findViewById(R.id.gridview), 0);
		runner.tap("完成");
		runner.tap("提交");

		assertTrue(runner.screen(), runner.screen().startsWith("NoticeActivity") && runner.screen().contains("运动会通知"));
		JSONObject added = notice("运动会通知");
		// School notices are stored as Type 1, here with one image.
		assertEquals(1, added.getInt("Type"));
		assertEquals(1, added.getJSONArray("Images").length());
	}

	@Test
	public void areaNoticesAreReadOnly() {
		runner.open("teacher1", "区域公告");
		assertTrue(runner.screen(), runner.screen().contains("区教育局关于做好春季开学工作的通知"));
		assertFalse(runner.screen().contains("开学典礼通知"));
		// Both write and submit are hidden, so area notices cannot be published.
		assertTrue(runner.current.findViewById(R.id.iv_topbar_write).getVisibility() != View.VISIBLE
				&& runner.current.findViewById(R.id.iv_topbar_submit).getVisibility() != View.VISIBLE);
		runner.tap("区教育局关于做好春季开学工作的通知");
		assertTrue(runner.screen(), runner.screen().contains("区教育局\n"));
	}

	@Test
	public void publishEpidemicNotice() throws Exception {
		runner.open("teacher1", "疫情公告");
		assertTrue(runner.screen(), runner.screen().contains("春季传染病预防提示"));
		runner.tap("发布");
		assertTrue(runner.screen(), runner.screen().contains("疫情公告"));
		fill("返校健康申报", "返校前请填写健康申报表。");
		runner.tap("提交");

		assertTrue(runner.screen(), runner.screen().startsWith("NoticeEpidemicActivity") && runner.screen().contains("返校健康申报"));
		// Epidemic notices are stored as Type 11.
		assertEquals(11, notice("返校健康申报").getInt("Type"));
	}
}
