/*
 * Records a video clip into a fresh file and returns that file's path to the caller. A tap on the
 * record button starts VideoRecordingManager on a worker thread. A second tap, or a max-duration
 * or max-size event arriving in onInfo, stops recording and returns the path as the result. While
 * recording, a Timer posts a tick every 200 ms to mHandler, which shows the current file size and
 * advances the progress bar. Going through onPause stops recording and the timer but sets no
 * result.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.video.AdaptiveSurfaceView;
import com.selritia.jxhd.client.yxt.activity.album.video.VideoRecordingManager;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NumberProgressBar;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;

import org.bunny.myqq.R;

public class AlbumVideoRecordActivity extends BaseActivity implements
		View.OnClickListener, MediaRecorder.OnInfoListener {

	public static String FileNameArg = "arg_filename";
	/**
	 * Progress bar maximum. With INCREMENT added on each 200 ms tick, the bar gains 1 per second,
	 * so 300 ticks (60 s) fill it.
	 */
	public static final int MAX = 60;
	private static final float INCREMENT = 0.2F;

	private AdaptiveSurfaceView videoView;
	private TextView mTvVideoSize;
	private VideoRecordingManager recordingManager;

	private ImageButton btnRecord;
	private NumberProgressBar mNumberProgressBar;
	private File mVideoFile;
	private long exitTime = 0;
	private float counter;
	private Timer mTimer;

	/**
	 * Created on the UI thread while the activity is constructed, so messages sent from the worker
	 * thread and the Timer are handled there. Message 0 swaps the record button image once
	 * recording has started; message 1 is a progress tick.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			if (msg.what == 0) {
				btnRecord
						.setImageResource(R.drawable.abc_menu_hardkey_panel_holo_dark);
			} else if (msg.what == 1) {
				mTvVideoSize.setVisibility(View.VISIBLE);
				// The file length is re-read on every tick, so the label follows the file as the
				// recorder writes to it.
				mTvVideoSize
						.setText(Tools.formatFileSize(mVideoFile.length()));
				counter += INCREMENT;
				mNumberProgressBar.setProgress(counter);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.listview_user);
		final Window curWindow = getWindow();
		curWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		curWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		initWidget();
	}

	private void initWidget() {
		
		videoView = (AdaptiveSurfaceView) findViewById(com.selritia.jxhd.ykt.R.id.videoView);
		mTvVideoSize = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.tv_size);
		btnRecord = (ImageButton) findViewById(com.selritia.jxhd.ykt.R.id.btn_recordVideo);
		mNumberProgressBar = (NumberProgressBar) findViewById(com.selritia.jxhd.ykt.R.id.progress);
		mNumberProgressBar.setMax(MAX);

		// recordingHandler is set by a field initializer when the activity is constructed, so it
		// is already non-null here even though it is declared further down.
		recordingManager = new VideoRecordingManager(this, videoView,
				recordingHandler);
		recordingManager.setCameraOrientationEventListener(btnRecord);
	}

	private void startRecord() {

		Utils.showProgressDialog(this, false);
		// The recorder is started off the UI thread behind a progress dialog. The dialog is
		// dismissed one second later whether the start succeeded, failed or threw.
		new Thread(new Runnable() {
			@Override
			public void run() {

				try {

					mVideoFile = Tools.getBlankVideoFile();
					// This activity is passed as the OnInfoListener, so duration and size limits
					// arrive in onInfo.
					if (recordingManager.startRecording(
							mVideoFile.getAbsolutePath(),
							AlbumVideoRecordActivity.this)) {
						mHandler.sendEmptyMessage(0);
						showRecordProgress();
					} else {
						ApplicationUtils
								.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.noExtStorageAvailable);
					}

				} catch (Exception e) {
					Tools.printStackTrace(AlbumVideoRecordActivity.this, e);
				} finally {
					Utils.dismissProgressDialog(1000L);
				}
			}
		}).start();
	}

	private void finishRecord() {

		// The timer is cancelled and queued ticks are dropped before stopping, so no size update
		// reads the file after recording ends.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mHandler.removeMessages(1);
		recordingManager.stopRecording();
		Intent mIntent = new Intent();
		// mVideoFile is assigned in startRecord before recording begins. This path is reached from
		// the button only while recording, or from onInfo.
		mIntent.putExtra(FileNameArg, mVideoFile.getAbsolutePath());
		setResult(RESULT_OK, mIntent);
		finish();
	}

	private void showRecordProgress() {

		// The counter restarts at zero for each recording. The first tick fires 200 ms after the
		// start.
		counter = 0;
		mTimer = new Timer();
		mTimer.schedule(new TimerTask() {
			public void run() {
				mHandler.sendEmptyMessage(1);
			}
		}, 200, 200);
	}

	/**
	 * Unlike finishRecord, this sets no result and leaves the activity open; it also hides and
	 * clears the size label.
	 */
	private void pauseRecord() {

		if (mTimer != null) {
			mTimer.cancel();
		}
		mHandler.removeMessages(1);
		if (recordingManager != null) {
			recordingManager.stopRecording();
		}
		mTvVideoSize.setVisibility(View.GONE);
		mTvVideoSize.setText("");
	}

	@Override
	public void onClick(View v) {

		if (v.getId() == com.selritia.jxhd.ykt.R.id.btn_recordVideo) {
			if (recordingManager.isRecording()) {
				finishRecord();
			} else {
				startRecord();
			}
		}
	}

	public void onPause() {
		// Leaving the foreground stops any recording, so the screen comes back idle.
		pauseRecord();
		super.onPause();
	}

	

	@Override
	public void onResume() {
		// Resets the bar and the button image for a new take.
		mNumberProgressBar.setProgress(0);
		btnRecord.setImageResource(R.drawable.abc_search_dropdown_light);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		if (mTimer != null) {
			mTimer.cancel();
		}
		recordingManager.dispose();
		recordingHandler = null;
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean bool = false;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// While recording, the first Back press only warns and stamps exitTime; a second press
			// within 2000 ms finishes. Example: a press at t=10000 with exitTime 0 gives 10000 >
			// 2000, so a toast; a press at t=11500 gives 1500, so finish. When not recording, Back
			// finishes at once, without setting a result path.
			if ((System.currentTimeMillis() - exitTime) > 2000
					&& recordingManager.isRecording()) {
				ApplicationUtils.toastMakeText("再按一次退出拍摄");
				exitTime = System.currentTimeMillis();
			} else {
				finish();
			}
			bool = true;
		} else {
			bool = super.onKeyDown(keyCode, event);
		}
		return bool;
	}

	/**
	 * Callbacks the recording manager queries. getDisplayRotation hands it the current rotation
	 * constant of the default display.
	 */
	private VideoRecordingManager.VideoRecordingHandler recordingHandler = new VideoRecordingManager.VideoRecordingHandler() {
		@Override
		public boolean onPrepareRecording() {
			return false;
		}

		@SuppressLint("NewApi")
		@Override
		public int getDisplayRotation() {
			return getWindowManager().getDefaultDisplay().getRotation();
		}
	};

	@Override
	public void onInfo(MediaRecorder mr, int what, int extra) {
		// Hitting the recorder's max duration or max file size ends the take normally and returns
		// the file. An unknown info event shows an error toast and stops without returning it.
		if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
				|| what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) {
			finishRecord();
		} else if (what == MediaRecorder.MEDIA_RECORDER_INFO_UNKNOWN) {
			ApplicationUtils.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.video_file_error_upload);
			pauseRecord();
		}
	}
}
