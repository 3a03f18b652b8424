/*
 * Landscape full-screen player for the intent's "URL" extra. It keeps the playback position across
 * pause and resume and can hand that position back to the caller. The extras "START_POSITION" and
 * "GO_SMALL_SCREEN" give the first seek target and whether a small-screen button is shown. When
 * small screen is allowed, leaving through that button or through Back returns the current
 * position in a RESULT_OK result. onStart sets the path each time, onPause records the position
 * and stops playback, and onResume seeks back to it.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

/** VideoView播放器 **/
public class VideoPlayerActivity extends BaseActivity {
	public static final String TAG = "VideoView";
	private VideoView mVideoView;
	private MediaController mMediaController;
	/**
	 * Position to seek to on the next resume; -1 means no seek.
	 */
	private int mPositionWhenPaused = -1;
	private Bundle mBundle;
	private long exitTime = 0;
	private boolean isCanGoToSmallScreen = false;// 是否能够转到小屏幕模式
	private ImageView ivSmallScreen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.videoplayer);
		mBundle = getIntent().getExtras();
		initView();
	}

	private void initView() {
		// 横屏模式
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		// 全屏模式
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		// 一直点亮屏幕
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 获取屏幕大小
		Display display = getWindowManager().getDefaultDisplay();
		mVideoView = (VideoView) findViewById(R.id.videoview);
		ivSmallScreen = (ImageView) findViewById(R.id.iv_small_screen);
		mMediaController = new MediaController(this);
		mVideoView.setMediaController(mMediaController);
		mVideoView.setVideoScale(display.getWidth(), display.getHeight());// 设置分辨率
		// Defaults to -1 when the extra is absent, so the first resume does not seek.
		mPositionWhenPaused = mBundle.getInt("START_POSITION", -1);
		isCanGoToSmallScreen = mBundle.getBoolean("GO_SMALL_SCREEN", false);
		if (isCanGoToSmallScreen) {
			ivSmallScreen.setVisibility(View.VISIBLE);
			ivSmallScreen.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					goSmallScreen();
					VideoPlayerActivity.this.finish();
				}
			});
		}
	}

	@Override
	public void onStart() {
		// The path is set on every start because onPause stops playback.
		mVideoView.setVideoPath(mBundle.getString("URL"));
		super.onStart();
	}

	@Override
	public void onPause() {
		// The position is recorded before stopPlayback so that onResume can seek back to it. Since
		// onCreate, onStart and onResume run in that order, the first resume still uses the
		// START_POSITION value.
		mPositionWhenPaused = mVideoView.getCurrentPosition();
		mVideoView.stopPlayback();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Seeks only when a position was recorded, then resets it to -1 so a later resume without
		// a pause does not seek again.
		if (mPositionWhenPaused >= 0) {
			mVideoView.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		mVideoView.mHadStart = true;
		super.onDestroy();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// With small screen allowed, Back leaves at once after setting the result. Otherwise a
			// second press within 2000 ms of the toast is needed, and the toast duration 0 is
			// Toast.LENGTH_SHORT.
			if (isCanGoToSmallScreen || !((System.currentTimeMillis() - exitTime) > 2000)) {
				if (isCanGoToSmallScreen)
					goSmallScreen();
				finish();
			} else {
				Toast.makeText(VideoPlayerActivity.this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\uff01", 0).show();
				exitTime = System.currentTimeMillis();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the current position under "START_POSITION", the same key this activity reads at
	 * start, so a caller can pass it back to resume there. If this throws, the exception is logged
	 * and no result is set.
	 */
	private void goSmallScreen() {
		try {
			Intent mIntent = new Intent();
			mIntent.putExtra("START_POSITION", mVideoView.getCurrentPosition());
			setResult(Activity.RESULT_OK, mIntent);
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}
}
