/*
 * Two end-to-end tests of the photo detail screen against the stub server. A viewer saves,
 * unpraises and re-praises, comments, swipes and opens a photo full screen, and the owner edits,
 * shares, moves and deletes. Each step taps a view, follows the app until the screen or the
 * server's record shows the change, then asserts on both.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;

import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;

public class AlbumDetailTest extends AlbumTestBase {

	/** A fresh start: no tap of an earlier test counts as just made (the double-tap guard's static). */
	@Before
	public void forgetLastTap() throws Exception {
		Field last = Tools.class.getDeclaredField("lastClickTime");
		last.setAccessible(true);
		// The field is static, hence the null receiver.
		last.setLong(null, -1);
	}

	/** From the square, the detail of the photo with this name. */
	private AlbumImageDetailActivity detail(String account, String photo) {
		openAlbums(account);
		runner.tap(photo);
		// 赞(1) shows once the photo's praise count has loaded, so callers get a filled-in screen
		// and not one that has only just started.
		until(() -> runner.current instanceof AlbumImageDetailActivity && shows("赞(1)"));
		return (AlbumImageDetailActivity) runner.current;
	}

	/** The pager's page showing this photo name. */
	static View page(AlbumImageDetailActivity detail, String name) {
		for (TextView t : AppRunner.views(detail.findViewById(R.id.pager), TextView.class))
			if (name.equals(t.getText().toString()))
				for (View v = t; v.getParent() instanceof View; v = (View) v.getParent())
					if (v.getParent() instanceof ViewPager)
						return v;
		throw new AssertionError("no page " + name);
	}

	@Test
	public void detailSwipesPraisesUnpraisesCommentsAndOpensFullScreen() throws Exception {
		AlbumImageDetailActivity detail = detail("parent1", "升旗仪式");
		JSONObject photo = record("Photos", "升旗仪式");
		assertTrue(runner.screen(), shows("王丽") && shows("张伟：孩子们真精神！"));
		assertEquals(View.VISIBLE, detail.findViewById(R.id.album_download_but).getVisibility());

		detail.findViewById(R.id.album_download_but).performClick();
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("图片已保存到："));
		// The toast's prefix 图片已保存到： is 7 characters, so substring(7) leaves just the saved file's
		// path.
		File saved = new File(ShadowToast.getTextOfLatestToast().substring(7));
		assertTrue(saved.getName().endsWith(".png") && saved.length() > 0);

		detail.findViewById(R.id.album_praise_but).performClick();
		// The photo opens already praised, so the first tap takes the praise back: 赞(1) becomes
		// 赞(0) and the server's Praisers empties.
		until(() -> shows("赞(0)"));
		assertEquals(0, photo.getJSONArray("Praisers").length());
		// Two seconds pass between the taps on the same button; the second tap praises again, and
		// the server then lists one praiser, 2001.
		runner.settle(2000);
		detail.findViewById(R.id.album_praise_but).performClick();
		until(() -> shows("赞(1)"));
		assertEquals(2001, photo.getJSONArray("Praisers").getLong(0));

		detail.findViewById(R.id.album_comment_but).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof CommentActivity && shows("孩子们真精神！"));
		((EditText) runner.current.findViewById(R.id.et_content)).setText("谢谢王老师");
		runner.current.findViewById(R.id.btn_sure).performClick();
		until(() -> shows("谢谢王老师"));
		runner.current.onBackPressed();
		// Back returns to the same detail instance, which now shows the new comment with the
		// author's name in front.
		until(() -> runner.current == detail && shows("张伟：谢谢王老师"));
		assertTrue(runner.screen(), shows("张伟：谢谢王老师"));

		((ViewPager) detail.findViewById(R.id.pager)).setCurrentItem(1);
		until(() -> shows("张伟") && detail.findViewById(R.id.album_more_but).isShown());
		// The second page's photo gets the more button but no download button.
		assertEquals(View.GONE, detail.findViewById(R.id.album_download_but).getVisibility());

		page(detail, "运动会起跑").findViewById(R.id.album_show_image).performClick();
		runner.follow();
		assertTrue(runner.current instanceof TouchImageActivity);
		assertTrue(runner.current.getIntent().getStringExtra("imageUrl").endsWith("/files/photo_603.png"));
	}

	@Test
	public void ownerEditsSharesMovesAndDeletesPhotos() throws Exception {
		openAlbums("teacher1");
		tab("个人", "班级活动");
		runner.tap("班级活动");
		until(() -> shows("课间操"));
		runner.tap("课间操");
		until(() -> runner.current instanceof AlbumImageDetailActivity && shows("赞(0)"));
		AlbumImageDetailActivity detail = (AlbumImageDetailActivity) runner.current;
		JSONObject photo = record("Photos", "课间操");

		detail.findViewById(R.id.album_more_but).performClick();
		runner.tap("编辑");
		assertTrue(runner.current instanceof EditActivity);
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("课间操比赛");
		((NLEditText) runner.current.findViewById(R.id.etContent)).setText("全班动作整齐");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		until(() -> runner.current == detail && shows("课间操比赛"));
		// Editing returns to the same detail screen, and the new title reaches both the screen and
		// the server's Name.
		assertTrue(shows("全班动作整齐") && photo.optString("Name").equals("课间操比赛"));

		detail.findViewById(R.id.iv_topbar_write).performClick();
		until(() -> inDialog("一年级(2)班"));
		runner.tap("相册广场");
		runner.tap("一年级(2)班");
		runner.tap("确定");
		// Confirming with both 相册广场 and the class ticked sets Privacy to 64 and ClassIds to that
		// one class.
		until(() -> photo.optInt("Privacy") == 64);
		assertEquals("[102]", photo.get("ClassIds").toString());

		detail.findViewById(R.id.album_more_but).performClick();
		runner.tap("移动到其他相册");
		until(() -> inDialog("手机相册"));
		runner.tap("手机相册");
		// Once the photo moves out of 班级活动, the pager drops it and shows that album's next photo,
		// 升旗仪式.
		until(() -> photo.optLong("AlbumId") == 501);
		until(() -> !shows("课间操比赛"));
		assertTrue(runner.screen(), shows("升旗仪式"));

		detail.findViewById(R.id.album_more_but).performClick();
		runner.tap("删除");
		// The first 删除 is the menu item, the second the confirm dialog's button.
		runner.tap("删除");
		until(() -> detail.isFinishing());
		assertEquals(null, record("Photos", "升旗仪式"));
		// Deleting closes the detail and returns to the album's grid, which no longer lists the
		// photo.
		until(() -> runner.current instanceof AlbumGridViewActivity && !shows("升旗仪式"));
		assertTrue(runner.screen(), !shows("课间操比赛"));
	}
}
