/*
 * Exercises pictures on the school notice form from start to end. A fake media provider serves
 * three PNG files written to the cache. The teacher picks two from an album, drops one in the
 * preview, takes a photo through the camera intent and crops it, then submits. The fake server's
 * state is then read to check that two images were stored and that the cropped one is at least as
 * tall as it is wide.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.GridView;

import com.selritia.jxhd.client.yxt.AppRunner;
import com.selritia.jxhd.client.yxt.activity.news.NoticeAddActivity;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import schoolserver.Http;

@RunWith(RobolectricTestRunner.class)
public class ImageTest {
	private final AppRunner runner = new AppRunner();

	@After
	public void stop() {
		runner.stop();
	}

	/** The phone's media store: the pictures of the camera folder. */
	public static class Media extends ContentProvider {
		/**
		 * Static because Robolectric builds the provider instance itself. The test fills it before
		 * the provider is created and the picker is opened.
		 */
		static MatrixCursor pictures;

		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
			return pictures;
		}

		public String getType(Uri uri) {
			return "image/png";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String where, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String where, String[] args) {
			return 0;
		}
	}

	/**
	 * Returns the first GridView inside the miv view. Its cells are the chosen pictures plus an
	 * add cell, which the child counts below rely on.
	 */
	private GridView pictures() {
		return AppRunner.views(runner.current.findViewById(R.id.miv), GridView.class).get(0);
	}

	@Test
	public void teacherPicksPreviewsAndCropsPicturesForANotice() throws Exception {
		File dir = new File(runner.app().getCacheDir(), "DCIM/Camera");
		dir.mkdirs();
		// The columns are the id, the file path, the bucket id and the bucket display name. All
		// three rows share one bucket, so tapping 相机 opens an album with three pictures.
		Media.pictures = new MatrixCursor(new String[] { MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME });
		for (int i = 1; i <= 3; i++) {
			File f = new File(dir, "p" + i + ".png");
			// Each picture is a real 40x60 PNG file, so the app can decode what the path points
			// to.
			Files.write(f.toPath(), Http.png("#3" + i + "66CC", 40, 60));
			Media.pictures.addRow(new Object[] { i, f.getAbsolutePath(), "camera", "相机" });
		}
		Robolectric.buildContentProvider(Media.class).create("media");

		runner.start();
		runner.login("teacher1", "123456a");
		runner.tapMenu("通知公告");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		runner.settle(300);
		runner.tap("发布学校公告");
		runner.current.findViewById(R.id.iv_add).performClick();
		runner.settle(300);
		runner.tap("从相册选择");
		runner.tap("相机");
		GridView grid = (GridView) runner.current.findViewById(R.id.gridview);
		// Picks the first and third pictures. Position and id are passed equal, so the grid's
		// listener sees the same index either way.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		grid.performItemClick(grid.getChildAt(2), 2, 2);
		runner.tap("完成");
		assertTrue(runner.current instanceof NoticeAddActivity);
		assertEquals(3, pictures().getChildCount()); // two pictures and the add cell

		pictures().getChildAt(0).findViewById(R.id.iv_add_grid_image).performClick();
		runner.follow();
		assertTrue(runner.current instanceof ImageMutilDetailActivity);
		// Clicking the selected mark in the preview unticks the shown picture. Back on the form,
		// one picture and the add cell remain, giving 2 cells.
		runner.current.findViewById(R.id.iv_selected).performClick();
		runner.tap("完成");
		assertEquals(2, pictures().getChildCount());

		pictures().getChildAt(1).findViewById(R.id.iv_add).performClick();
		runner.settle(300);
		runner.tap("拍照");
		// The newest recorded outside intent is the camera request. Its EXTRA_OUTPUT uri names the
		// file the app reads the photo from, so the photo is written there before the runner
		// answers RESULT_OK.
		Uri shot = runner.outside.get(runner.outside.size() - 1).getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Files.write(new File(shot.getPath()).toPath(), Http.png("#CC6633", 80, 60)); // a landscape photo
		runner.answer(Activity.RESULT_OK, null);
		assertTrue(runner.current instanceof ImageCrop);
		runner.tap("裁剪");
		// Cropping returns to the form with two pictures plus the add cell, which makes 3 cells.
		assertEquals(3, pictures().getChildCount());

		AppRunner.views(runner.current.findViewById(R.id.etTitle), EditText.class).get(0).setText("运动会照片");
		AppRunner.views(runner.current.findViewById(R.id.etContent), EditText.class).get(0).setText("运动会的照片。");
		runner.tap("提交");
		JSONObject notice = null;
		// Picks the notice by title. If several match, the last one wins. If none matches, notice
		// stays null and the next line throws instead of failing an assertion.
		for (JSONObject n : runner.server.state().objects("Notices"))
			if ("运动会照片".equals(n.optString("Title")))
				notice = n;
		assertEquals(2, notice.getJSONArray("Images").length());
		byte[] cropped = runner.server.state().files.get(notice.getJSONArray("Images").getJSONObject(1).getString("File")).data;
		BitmapFactory.Options size = new BitmapFactory.Options();
		// Only width and height are decoded, which is enough for the shape check without building
		// a bitmap.
		size.inJustDecodeBounds = true;
		BitmapFactory.decodeByteArray(cropped, 0, cropped.length, size);
		// The photo went in as 80 wide by 60 high. The stored crop must come out with height at
		// least equal to width, for example 60x80.
		assertTrue(size.outWidth + "x" + size.outHeight, size.outHeight >= size.outWidth); // turned upright
	}
}
