/*
 * Plays one video full screen from the "URL" intent extra and closes itself when playback ends or
 * fails. The URI and media controller are attached half a second after initView, through a delayed
 * runnable. onStart and onResume start the VideoView, and onPause pauses it. A loading overlay is
 * hidden one second after the player is prepared and shown again on each pause. Touches on the
 * video are swallowed, and Back must be pressed twice within two seconds to leave.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.Toast;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

public class VideoMonitorActivity extends BaseActivity {
	private MediaController mMediaController;
	private View backView, videoLoadingDialog;
	private android.widget.VideoView mVideoView;
	/**
	 * Time of the last Back press that showed the exit toast; 0 means none yet.
	 */
	private long exitTime = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.video_monitor);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		initView();
		initViewEvent();
	}

	private void initView() {
		mMediaController = new MediaController(this);
		mVideoView = (android.widget.VideoView) findViewById(R.id.videoview);
		backView = findViewById(R.id.iv_topbar_back);
		videoLoadingDialog = findViewById(R.id.video_loading_dialog);
		// The source is set on a 500 delay through Utils.runOnUiThread, so it is not yet attached
		// when onCreate returns.
		Utils.runOnUiThread(new Runnable() {
			public void run() {
				mVideoView.setVideoURI(Uri.parse(getIntent().getStringExtra(
						"URL")));
				mVideoView.setMediaController(mMediaController);
				mVideoView.requestFocus();
			}
		}, 500);
	}

	private void initViewEvent() {
		backView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				VideoMonitorActivity.this.finish();
			}
		});
		mVideoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			public void onPrepared(MediaPlayer mp) {
				// Once the player knows the video's dimensions, the surface is fixed to that size.
				mVideoView.getHolder().setFixedSize(mp.getVideoWidth(),
						mp.getVideoHeight());
				Utils.runOnUiThread(new Runnable() {
					public void run() {
						videoLoadingDialog.setVisibility(View.GONE);
					}
				}, 1000);
			}
		});
		mVideoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			public void onCompletion(MediaPlayer mp) {
				VideoMonitorActivity.this.finish();
			}
		});
		mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			// Returning true marks the error as handled; the user is shown a toast and the screen
			// closes.
			public boolean onError(MediaPlayer mp, int what, int extra) {
				ApplicationUtils.toastMakeTextLong(R.string.video_file_error_upload);
				VideoMonitorActivity.this.finish();
				return true;
			}
		});
		// Returning true consumes every touch, so the VideoView's own touch handling never runs.
		mVideoView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
	}

	@Override
	public void onStart() {
		mVideoView.start();
		super.onStart();
	}

	@Override
	public void onPause() {
		mVideoView.pause();
		// Shows the loading overlay again while paused; the overlay is hidden again only by
		// onPrepared.
		videoLoadingDialog.setVisibility(View.VISIBLE);
		super.onPause();
	}

	@Override
	public void onResume() {
		mVideoView.start();
		super.onResume();
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getAction() == KeyEvent.ACTION_DOWN)) {
			// The first press, or any press more than 2000 ms after the last toast, shows a toast
			// and records the time. For example, presses at 10000 and 11500 are 1500 apart, so the
			// second finishes the activity. Because exitTime starts at 0, the first press always
			// shows the toast.
			if ((System.currentTimeMillis() - exitTime) > 2000) {
				Toast.makeText(VideoMonitorActivity.this, "\u518d\u6309\u4e00\u6b21\u9000\u51fa\uff01",
						Toast.LENGTH_SHORT).show();
				exitTime = System.currentTimeMillis();
			} else
				finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
