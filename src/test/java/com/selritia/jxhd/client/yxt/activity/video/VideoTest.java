/*
 * Runs the video jobs end to end through AppRunner and reads results both from screen text and
 * from the server's JSON state. Class videos go to an installed player package as an intent
 * carrying the file URL and title. Personal videos are listed by category with counts, and an
 * added category becomes the fourth VideoCategories object. Sharing writes the ticked classes into
 * a video's ClassIds. With no player package installed, a picked file plays in the app's own
 * VideoPlayerActivity.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.album.AlbumVideoAddActivity;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

/** The video jobs, each from the app's start: class videos, personal videos and categories, sharing, the in-app player. */
@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/**
	 * Scans the server's Videos list for a matching VideoId. It returns null when none matches, so
	 * a wrong id shows up as a NullPointerException in the caller.
	 */
	JSONObject video(long id) throws Exception {
		for (JSONObject v : runner.server.state().objects("Videos"))
			if (v.optLong("VideoId") == id)
				return v;
		return null;
	}

	@Test
	public void classVideosPlayInThePlayer() throws Exception {
		runner.install("com.selritia.yxt.oplayer", 1);
		runner.open("parent1", "班级视频");
		assertTrue(runner.screen(), runner.screen().endsWith("\n  安全教育班会\n  识字课日月明\n"));

		// The play action is on the row's thumbnail image, not on the row itself.
		runner.row("识字课日月明").findViewById(R.id.ItemImage).performClick();
		runner.follow();
		Intent play = runner.outside.get(runner.outside.size() - 1);
		assertEquals("com.selritia.yxt.oplayer.ui.VideoPlayerActivity", play.getComponent().getClassName());
		// The path is the base URL with files/video_8101.mp4 appended directly, so the assertion
		// expects the base URL to end in a slash.
		assertEquals(runner.server.baseUrl() + "files/video_8101.mp4", play.getStringExtra("path"));
		assertEquals("识字课日月明", play.getStringExtra("title"));
	}

	@Test
	public void personalVideosByCategoryAndAddACategory() throws Exception {
		runner.open("teacher1", "班级视频");
		runner.tap("个人视频");
		// Each category row shows its name and, in brackets, its video count; 公开课 holds two
		// videos, which the next screen lists with a share button each.
		assertTrue(runner.screen(), runner.screen().endsWith("\n  公开课(2)\n  主题班会(1)\n"));
		runner.tapRow("公开课(2)");
		assertTrue(runner.screen(), runner.current instanceof VideoActivity && runner.screen().endsWith("\n  古诗朗读\n  分享\n  识字课日月明\n  分享\n"));
		// Finishing the video list returns to the category screen, whose write button opens the
		// add form.
		runner.current.finish();
		runner.follow();

		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.follow();
		((EditText) runner.current.findViewById(R.id.et_video_categoryname)).setText("期末复习");
		((EditText) runner.current.findViewById(R.id.et_video_categorydescn)).setText("复习课录像");
		runner.tap("添加");
		// The new category shows a count of 0 on the category screen.
		assertTrue(runner.screen(), runner.current instanceof VideoMainActivity && runner.screen().contains("\n  期末复习(0)\n"));
		// Index 3 is the fourth category, added after the three already present; the owner must be
		// 1001, the id this test expects for teacher1.
		JSONObject added = runner.server.state().objects("VideoCategories").get(3);
		assertEquals("期末复习|复习课录像|1001", added.getString("Name") + "|" + added.getString("Description") + "|" + added.getLong("OwnerId"));
	}

	@Test
	public void shareAVideoWithClasses() throws Exception {
		runner.open("teacher1", "班级视频");
		runner.tap("个人视频");
		runner.tapRow("公开课(2)");
		runner.tapInRow("古诗朗读", R.id.imageButton);
		assertTrue(runner.screen(), runner.current instanceof VideoShareActivity && runner.screen().endsWith("\n  一年级(1)班\n  一年级(2)班\n"));
		runner.tapCheckBox("一年级(1)班");
		runner.tapCheckBox("一年级(2)班");
		runner.tap("提交");
		assertTrue(runner.screen(), runner.current instanceof VideoActivity);
		assertEquals("视频分享成功！", ShadowToast.getTextOfLatestToast());
		// Ticking both classes for 古诗朗读 (video 8102) stores them in order as [101,102].
		assertEquals("[101,102]", video(8102).getJSONArray("ClassIds").toString());

		runner.tapInRow("识字课日月明", R.id.imageButton); // shared with class 1: unshare it
		// Unticking the one class it was shared with leaves ClassIds empty, printed as [].
		runner.tapCheckBox("一年级(1)班");
		runner.tap("提交");
		assertEquals("[]", video(8101).getJSONArray("ClassIds").toString());
	}

	@Test
	public void theAppsOwnPlayerPlaysAChosenVideoWhenNoPlayerIsInstalled() throws Exception {
		// A 4096-byte zero-filled file in the app's files directory is the video to pick; only its
		// path is checked later.
		File film = new File(runner.app().getFilesDir(), "film.mp4");
		Files.write(film.toPath(), new byte[4096]);
		runner.open("teacher1", "班级相册");
		// Waits until the screen shows the 最新 tab before tapping 个人, and again for 手机相册 before
		// opening the write menu.
		runner.followUntil(() -> runner.screen().contains("  最新\n"));
		runner.tap("个人");
		runner.followUntil(() -> runner.screen().contains("  手机相册\n"));
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.tap("上传照片");
		runner.tap("选择视频");
		// Answers the pending video-picker request with RESULT_OK and the file's URI, as a gallery
		// would.
		runner.answer(Activity.RESULT_OK, new Intent().setData(Uri.fromFile(film)));
		assertTrue(runner.screen(), runner.current instanceof AlbumVideoAddActivity);

		runner.current.findViewById(R.id.iv_full_screen).performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof VideoPlayerActivity);
		VideoView view = (VideoView) runner.current.findViewById(R.id.videoview);
		// Robolectric's VideoView shadow records the path it was given, which must be the picked
		// file's path.
		assertEquals(film.getPath(), shadowOf(view).getVideoPath());
		View small = runner.current.findViewById(R.id.iv_small_screen);
		assertEquals(View.VISIBLE, small.getVisibility());
		// The small-screen button leaves the player and returns to AlbumVideoAddActivity.
		small.performClick();
		runner.follow();
		assertTrue(runner.screen(), runner.current instanceof AlbumVideoAddActivity);
		// No intent to the oplayer package may appear, since no player was installed in this test.
		assertFalse(runner.outside.toString(), runner.outside.toString().contains("oplayer"));
	}
}
