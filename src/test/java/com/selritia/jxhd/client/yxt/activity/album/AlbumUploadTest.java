/*
 * Uploads photos and videos through the app's own screens against the stub server. Gallery picks
 * arrive as the picker's result. Videos come from FilmingRecorder, which writes its static film
 * bytes to the recorder's output file, with a back camera registered and the preview's surface
 * callbacks fired by hand. Each test then reads the server's Photos records and stored files to
 * check where each upload went and that its bytes match.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.selritia.jxhd.client.yxt.activity.common.ImageMutilSelectAlbumActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.ykt.R;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import schoolserver.Http;

public class AlbumUploadTest extends AlbumTestBase {

	/** A picture on the phone. */
	File picture(String name, String colour) throws Exception {
		File file = new File(runner.app().getFilesDir(), name);
		// Writes a 64 by 48 PNG filled with the colour into the app's files directory, so the
		// upload screen can read it from its path.
		Files.write(file.toPath(), Http.png(colour, 64, 48));
		return file;
	}

	@Test
	public void photosPickedInTheGalleryUploadIntoTheChosenAlbum() throws Exception {
		openAlbums("teacher1");
		tab("个人", "班级活动");
		more("上传照片");
		runner.tap("从相册选择");
		assertTrue(runner.current instanceof ImageMutilSelectAlbumActivity);
		ArrayList<ImageItem> picked = new ArrayList<>();
		for (File f : new File[] { picture("a.png", "#FF0000"), picture("b.png", "#00FF00") }) {
			ImageItem item = new ImageItem();
			item.imageId = f.getName();
			item.imagePath = item.thumbnailPath = f.getPath();
			picked.add(item);
		}
		// Hands back the two pictures under IMAGE_SELECTED, as a pick in the gallery would.
		runner.current.setResult(Activity.RESULT_OK, new Intent().putExtra("IMAGE_SELECTED", picked));
		runner.current.finish(); // the user leaves it
		runner.follow();

		assertTrue(runner.current instanceof AlbumAddPhotoActivity);
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("拔河比赛");
		((NLEditText) runner.current.findViewById(R.id.etPosition)).getEditText().performClick();
		// Tapping the position field opens a dialog that lists the owner's albums.
		until(() -> inDialog("班级活动"));
		runner.tap("班级活动");
		runner.settle(500);
		assertTrue(runner.screen(), shows("存放在“班级活动”"));
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		// Waits for the album screen to show 共4个, a count that includes the two new photos.
		until(() -> runner.current instanceof AlbumActivity && shows("共4个"));

		List<String> stored = new ArrayList<>();
		synchronized (runner.server.state()) {
			for (JSONObject p : runner.server.state().objects("Photos"))
				if (p.optString("Name").equals("拔河比赛") && p.optLong("AlbumId") == 502)
					stored.add(Arrays.toString(runner.server.state().files.get(p.optString("File")).data));
		}
		assertEquals(2, stored.size());
		for (ImageItem item : picked)
			assertTrue(stored.contains(Arrays.toString(Files.readAllBytes(new File(item.imagePath).toPath()))));
	}

	/** The phone's recorder: what it films (film bytes) goes into the file it is given. */
	@Implements(MediaRecorder.class)
	public static class FilmingRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so a value set by one test stays for the next; each video test assigns it before
		 * recording.
		 */
		static byte[] film = new byte[4096];

		@Implementation
		@Override
		protected void start() {
			super.start();
			try {
				// The file gets its bytes as soon as recording starts, so they are there once
				// recording stops.
				Files.write(new File(getOutputPath()).toPath(), film);
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
	}

	/** From the upload dialog: records a video with the phone's back camera, on to the video upload screen. */
	void recordVideo() {
		runner.tap("录制视频");
		assertTrue(runner.current instanceof AlbumVideoRecordActivity);
		Camera.CameraInfo info = new Camera.CameraInfo();
		info.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
		info.orientation = 90;
		// Registers one back camera, id 0, turned 90 degrees, for the record screen to open.
		ShadowCamera.addCameraInfo(0, info);
		SurfaceView preview = (SurfaceView) runner.current.findViewById(R.id.videoView);
		// Tells each callback on the preview's fake holder that its surface exists, through
		// surfaceCreated.
		for (SurfaceHolder.Callback callback : shadowOf(preview).getFakeSurfaceHolder().getCallbacks())
			callback.surfaceCreated(preview.getHolder());
		runner.current.findViewById(R.id.btn_recordVideo).performClick();
		// The first tap starts recording; the second, 2000 ms later, stops it and moves on to the
		// video upload screen.
		runner.settle(2000);
		runner.current.findViewById(R.id.btn_recordVideo).performClick();
		runner.follow();
		assertTrue(runner.current instanceof AlbumVideoAddActivity);
	}

	@Test
	@Config(shadows = FilmingRecorder.class)
	public void recordedVideoUploadsToThePhoneAlbum() throws Exception {
		openAlbums("teacher1");
		tab("个人", "手机相册");
		more("上传照片");
		FilmingRecorder.film = new byte[4096];
		recordVideo();
		// 4096 bytes is 4096 / 1024 = 4 KB; the three forms cover how the size may be formatted.
		assertTrue(runner.screen(), shows("4.00KB") || shows("4KB") || shows("4.0KB"));
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("早操视频");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		until(() -> runner.current instanceof AlbumActivity && shows("共2个"));
		JSONObject video = record("Photos", "早操视频");
		// The server marks the upload with FileType 2 and files it under album 501.
		assertEquals(2, video.optInt("FileType"));
		assertEquals(501, video.optLong("AlbumId"));
		synchronized (runner.server.state()) {
			assertArrayEquals(FilmingRecorder.film, runner.server.state().files.get(video.optString("File")).data);
		}
	}

	@Test
	@Config(shadows = FilmingRecorder.class)
	public void videoRecordedInAnActivityAlbumGoesToThatActivityAndTooShortOnesAreRefused() throws Exception {
		openAlbums("parent1");
		tab("活动", "春季运动会摄影展");
		runner.tap("春季运动会摄影展");
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		FilmingRecorder.film = new byte[500];
		recordVideo();
		// Started from the activity album, the upload screen names that album as the share target.
		assertTrue(runner.screen(), shows("分享到\"春季运动会摄影展\""));
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("接力跑");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		// A 500-byte film is refused with this toast on submit.
		assertEquals("视频文件有误，无法上传", ShadowToast.getTextOfLatestToast());

		runner.current.finish(); // the user leaves it
		runner.follow();
		// A 2048-byte film passes, so the cut-off lies above 500 bytes and at most at 2048.
		FilmingRecorder.film = new byte[2048];
		runner.current.findViewById(R.id.iv_topbar_write).performClick();
		recordVideo();
		((NLEditText) runner.current.findViewById(R.id.etTitle)).setText("接力跑");
		runner.current.findViewById(R.id.iv_topbar_submit).performClick();
		until(() -> runner.current instanceof AlbumThemeActivity);
		JSONObject video = record("Photos", "接力跑");
		// The video lands in the activity it was recorded from.
		assertEquals("[401]", video.get("ActivityIds").toString());
		assertEquals(503, video.optLong("AlbumId"));
	}
}
