/*
 * Previews a just-recorded local video file and uploads it along with a title, a description,
 * share targets and a target album. onCreate reads the intent extras into fields and wires the
 * player controls. Once the VideoView is prepared, a Timer posts message 1 to mHandler every 100
 * ms, and the handler keeps the time label, seek bar and play icons in step with playback. The two
 * NLShareDialog fields are created lazily, on first tap or on state restore; when present they
 * supply the ids that TbSubmit puts into the upload map, and otherwise the intent's activityId and
 * albumId are used. Full-screen either resizes the video frame in place (REQUEST_CODE 7) or hands
 * playback to VideoPlayerActivity, whose returned position resumes playback here.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.activity.video.VideoPlayerActivity;
import com.selritia.jxhd.client.yxt.activity.video.VideoView;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.NLShareDialog;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.io.FileUploadProgressAsyncTask;
import com.selritia.jxhd.client.yxt.util.ui.NLEditText;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Timer;
import java.util.TimerTask;
import java.util.TimeZone;

import org.bunny.myqq.R;

/**
 * 添加视频记录
 *
 */
@SuppressLint("NewApi")
public class AlbumVideoAddActivity extends BaseActivity implements NLTopbar.OnSubmitListener, View.OnClickListener,NLTopbar.OnFinishConfiremListener, BaseActivity.SaveInstance {

	private NLEditText etTitle;
	private NLEditText etContent;
	private NLEditText etPermission;
	private NLEditText etPosition;
	private TextView mTvVideoSize;
	private View llInput;
	private VideoView mVideo;
	private TextView mPlayTime;
	private TextView mDurationTime;
	private ImageView mPlay;
	private ImageView mImagePlayer;
	private ImageView mImageFullScreen;
	private SeekBar mSeekBar;

	private NLShareDialog mNLShareDialog;
	private NLShareDialog mNLShareDialogPosition;
	/**
	 * Defaults to -1 when the extra is absent; it is only read when type is 5, to preselect the
	 * share dialog or to fill ActivityIds at submit.
	 */
	private long activityId;
	/**
	 * Defaults to 0; it is sent as AlbumId when the position dialog was never created, and
	 * preselected in that dialog when type is 3.
	 */
	private long albumId;
	private String videoUrl;
	private String shareName;
	private String albumName;
	/**
	 * Defaults to -1; only the values 3 (album label and preselection) and 5 (share label and
	 * preselection) change behaviour here.
	 */
	private int type;
	
	/**
	 * formatTime clamps every value to this, so neither label ever shows more than 01:00.
	 */
	private int MAX_LONG = 60 * 1000;
	/**
	 * The default 7 selects in-place full screen; any other value opens the separate player.
	 */
	private int mRequestCode;
	/**
	 * -1 means there is no position to restore; onResume and onActivityResult set it back to -1
	 * after seeking.
	 */
	private int mPositionWhenPaused;//视频暂停时播放的位置
	private boolean isVideoFullScreen =false;
	/**
	 * Only the first entry into full screen hides and reshows the video view.
	 */
	private boolean isFirstVideoFullScreen = true;
	/**
	 * Replaced on each prepare and cancelled in onDestroy.
	 */
	private Timer mTimer;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);
		setContentView(R.layout.listview_message);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		mNLTopbar.setSubmitListener("提交", this);
		// Views must be looked up before listeners and text are set, and initVideo runs after
		// initData because it needs videoUrl.
		initWidget();
		initWidgetEvent();
		initData();
		initVideo();
	}

	private void initWidget() {
		etTitle = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etTitle);
		etContent = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etContent);
		etPermission = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etPermission);
		etPosition = (NLEditText) findViewById(com.selritia.jxhd.ykt.R.id.etPosition);
		mTvVideoSize = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.tv_size);
		llInput = findViewById(com.selritia.jxhd.ykt.R.id.ll_input);
		mVideo = (VideoView) findViewById(com.selritia.jxhd.ykt.R.id.videoview);
		mPlayTime = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.play_time);
		mDurationTime = (TextView) findViewById(com.selritia.jxhd.ykt.R.id.total_time);
		mPlay = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.play_btn);
		mImagePlayer = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.iv_player);
		mImageFullScreen = (ImageView) findViewById(com.selritia.jxhd.ykt.R.id.iv_full_screen);
		mSeekBar = (SeekBar) findViewById(com.selritia.jxhd.ykt.R.id.seekbar);
	}
	
	private void initWidgetEvent() {
		etPermission.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The first tap builds the dialog, which may preselect activityId; a later tap
				// after the field was cleared resets the dialog's selection to empty so it matches
				// the field.
				if (mNLShareDialog == null) {
					initNLShareDialog();
				} else if (Tools.isEmpty(etPermission)) {
					mNLShareDialog.setInitId("");
				}
				mNLShareDialog.show();
			}
		});
		
		
		etPosition.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mNLShareDialogPosition == null) {
					initNLShareDialogPosition();
				}
				mNLShareDialogPosition.show();
			}
		});
		
		mPlay.setOnClickListener(this);
		mImagePlayer.setOnClickListener(this);
		mImageFullScreen.setOnClickListener(this);
		mSeekBar.setOnSeekBarChangeListener(mSeekBarChangeListener);
		
		View mMainView = findViewById(com.selritia.jxhd.ykt.R.id.fl_video_main);
		ViewGroup.LayoutParams mLayoutParams = mMainView.getLayoutParams();
		// The video frame takes a third of the screen height, e.g. 1920 px gives 640 px; leaving
		// full screen restores the same value.
		mLayoutParams.height = ApplicationUtils.getScreenHeight()/3;
		mMainView.setLayoutParams(mLayoutParams);
		
	}

	@SuppressWarnings("deprecation")
	private void initData() {
		Bundle mBundle = getIntent().getExtras();
		// Local file path, later used for the size label, setVideoPath and the uploaded File.
		videoUrl = mBundle.getString(AlbumVideoRecordActivity.FileNameArg);
		type = mBundle.getInt("type", -1);
		activityId = mBundle.getLong("activityId", -1);
		shareName = mBundle.getString("shareName");
		albumId = mBundle.getLong("albumId", 0);
		albumName = mBundle.getString("albumName");
		mRequestCode = mBundle.getInt("REQUEST_CODE", 7);
		// The title is prefilled with the local date, so the submit check passes unless the user
		// clears it.
		etTitle.setText(Tools.getLocalDate());
		etPosition.isShowClear = false;
		if (type == 3) {
			etPosition.setText("存放在\"" + albumName + "\"");
		} else {
			etPosition.setText("存放在\"手机相册\"");
		}
		if (type == 5 && !TextUtils.isEmpty(shareName)) {
			etPermission.setText("分享到\"" + shareName + "\"");
		}
		
		// The size label stays hidden unless the reported size is positive.
		long mVideoSize = Tools.getFileSize(videoUrl);
		if (mVideoSize > 0) {
			mTvVideoSize.setVisibility(View.VISIBLE);
			mTvVideoSize.setText(Tools.formatFileSize(mVideoSize));
		}
	}

	
	private void initNLShareDialog() {
		// This dialog writes its choice into the permission field; the position dialog uses the
		// same constructor with 3 instead of 1.
		mNLShareDialog = new NLShareDialog(this, etPermission.getEditText(), 0, 1);
		if (type == 5) {
			mNLShareDialog.setInitId(String.valueOf(activityId));
		}
		mNLShareDialog.setOnResultListener(new NLShareDialog.OnResultListener() {
			@Override
			public void doResult() {
				// Wraps the text the dialog left in the field in corner quotes, e.g. X becomes
				// 分享到“X”.
				etPermission.setText("分享到“" + etPermission.getText() + "”");
			}
		});
	}
	
	private void initNLShareDialogPosition() {
		mNLShareDialogPosition = new NLShareDialog(this, etPosition.getEditText(), 0, 3);
		// The album from the intent is preselected only for type 3.
		if (type == 3) {
			mNLShareDialogPosition.setInitId(String.valueOf(albumId));
		} 
		mNLShareDialogPosition.setOnResultListener(new NLShareDialog.OnResultListener() {
			@Override
			public void doResult() {
				etPosition.setText("存放在“" + etPosition.getText() + "”");
			}
		});
	}
	
	
	private void initVideo() {
		// Playback waits for a tap on the overlay or play button.
		mVideo.setAutoClose(false);
		mVideo.setAutoStart(false);
		mVideo.setVideoPath(videoUrl);
		mVideo.requestFocus();
		//监听视频准备就绪
		mVideo.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				// Rewinds to the start and shows the clamped duration; any earlier timer is
				// cancelled first, so a repeated prepare leaves only one running.
				mVideo.seekTo(0);
				mDurationTime.setText(formatTime(mVideo.getDuration()));
				if (mTimer != null) {
					mTimer.cancel();
				}
				mTimer = new Timer();
				mTimer.schedule(new TimerTask() {
					@Override
					public void run() {
						// Runs on the Timer's thread; posting to mHandler, created on the main
						// thread, moves the view updates there.
						mHandler.sendEmptyMessage(1);
					}
				}, 0, 100);
			}
		});

		mVideo.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				// Resets the labels and seek bar, then shows the overlay play image again.
				mPlay.setImageResource(com.selritia.jxhd.ykt.R.drawable.video_btn_down);
				mPlayTime.setText("00:00");
				mSeekBar.setProgress(0);
				switchPlayerState();
			}
		});
	}
	
	private void startPlayer() {
		// The Runnable opens VideoPlayerActivity with request code 1 at the current position;
		// onActivityResult reads the position it returns.
		ItemClickListener.startNLPlayer(this, videoUrl, "视频预览", new Runnable() {
			@Override
			public void run() {
				Bundle mBundle = new Bundle();
				mBundle.putString("URL", videoUrl);
				mBundle.putInt("START_POSITION", mVideo.getCurrentPosition());
				mBundle.putBoolean("GO_SMALL_SCREEN", true);
				Utils.startActivityForResult(AlbumVideoAddActivity.this, VideoPlayerActivity.class, mBundle, 1);
			}
		});
	}
	
	//全屏播放
	private void playFullScreen() {
		// A second tap within 500 ms is ignored so the layout isn't toggled twice.
		if(Tools.isFastDoubleClick(500)) {
			return ;
		}
		if (isVideoFullScreen) {// 退出全屏播放
			isVideoFullScreen = false;
			
			// Leaving full screen: the flag is cleared, the inputs and top bar come back, and the
			// frame returns to a third of the screen.
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
			mVideo.setPlayeByVideoWH(true);
			llInput.setVisibility(View.VISIBLE);
			mNLTopbar.setVisibility(View.VISIBLE);
			mImageFullScreen.setImageResource(R.drawable.abc_list_selector_holo_light);
			
			View mMainView =  findViewById(com.selritia.jxhd.ykt.R.id.fl_video_main);
			ViewGroup.LayoutParams mLayoutParams = mMainView.getLayoutParams();
			mLayoutParams.height = ApplicationUtils.getScreenHeight()/3;
			mMainView.setLayoutParams(mLayoutParams);
		} else {
			isVideoFullScreen = true;
			//添加Flag,并显示全屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			mVideo.setPlayeByVideoWH(false);
			llInput.setVisibility(View.GONE);
			mNLTopbar.setVisibility(View.GONE);
			
			mImageFullScreen.setImageResource(R.drawable.abc_spinner_ab_disabled_holo_dark);
			View mMainView =  findViewById(com.selritia.jxhd.ykt.R.id.fl_video_main);
			ViewGroup.LayoutParams mLayoutParams = mMainView.getLayoutParams();
			// Entering full screen: the frame takes the whole screen height while the inputs and
			// top bar are hidden.
			mLayoutParams.height = ApplicationUtils.getScreenHeight();
			mMainView.setLayoutParams(mLayoutParams);
			//布局重新布局,重新渲染视频
			if (isFirstVideoFullScreen) {
				isFirstVideoFullScreen = false;
				// Hiding and then reshowing the view makes it lay out and render again at the new
				// size.
				mVideo.setVisibility(View.GONE);
				Tools.setVisible(mVideo);
			}
			
		}
	}
	
	private void switchPlayerState() {
		// While playing, the small button shows its playing image and the large overlay is hidden;
		// otherwise the overlay is shown.
		if (mVideo.isPlaying()) {
			mPlay.setImageResource(com.selritia.jxhd.ykt.R.drawable.video_btn_on);
			mImagePlayer.setVisibility(View.GONE);
		} else {
			mPlay.setImageResource(com.selritia.jxhd.ykt.R.drawable.video_btn_down);
			mImagePlayer.setVisibility(View.VISIBLE);
		}
	}

	@SuppressLint("SimpleDateFormat")
	private String formatTime(int time) {
		// Clamps the value, then formats it in GMT so the millisecond count isn't shifted by the
		// local zone; for example 45 500 gives 00:45, and 75 000 is clamped to 60 000 and gives
		// 01:00.
		time = Math.min(time, MAX_LONG);
		DateFormat formatter = new SimpleDateFormat("mm:ss");
		formatter.setTimeZone(TimeZone.getTimeZone("GMT"));
		return formatter.format(new Date(time));
	}

	//SeekBar监听事件
	private SeekBar.OnSeekBarChangeListener mSeekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress,boolean fromUser) {
			if (fromUser) {
				// The progress is treated as a percentage of the duration; for example 25 on a 40
				// 000 ms video seeks to 10 000 ms. Updates made by code are ignored, so the
				// handler's setProgress calls don't cause seeks.
				int time = mVideo.getDuration() * progress / 100;
				mVideo.seekTo(time);
			}
		}
	};

	@SuppressLint("HandlerLeak")
	private Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 1:
				// A position of 0 means not started or stopped, so the labels show 00:00.
				if (mVideo.getCurrentPosition() > 0) {
					mPlayTime.setText(formatTime(mVideo.getCurrentPosition()));
					// For example 12 000 ms into 40 000 ms gives 12 000*100/40 000 = 30.
					int progress = mVideo.getCurrentPosition() * 100/ mVideo.getDuration();
					mSeekBar.setProgress(progress);
					// Inside the last 100 ms (one timer tick), the video counts as finished and
					// the display resets.
					if (mVideo.getCurrentPosition() > mVideo.getDuration() - 100) {
						mPlayTime.setText("00:00");
						mSeekBar.setProgress(0);
					}
					switchPlayerState();
				} else {
					mPlayTime.setText("00:00");
					mSeekBar.setProgress(0);
					switchPlayerState();
				}
				break;
			default:
				break;
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The overlay image only starts playback; the small button toggles between play and pause.
		case com.selritia.jxhd.ykt.R.id.iv_player:
			mVideo.start();
			switchPlayerState();
			break;
		case com.selritia.jxhd.ykt.R.id.play_btn:
			if (mVideo.isPlaying()) {
				mVideo.pause();
				switchPlayerState();
			} else {
				mVideo.start();
				switchPlayerState();
			}
			break;
		case com.selritia.jxhd.ykt.R.id.iv_full_screen:
			// In-place full screen only for request code 7; otherwise playback moves to the
			// separate player.
			if (mRequestCode == 7) {
				playFullScreen();
			} else {
				startPlayer();
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void TbSubmit() {
		if (TextUtils.isEmpty(videoUrl)) {
			ApplicationUtils.toastMakeTextLong("请添加视频文件");
			return;
		}
		File mVideoFile = new File(videoUrl);
		// Continues only when the title is filled in and ObtainPicturesCall.checkVideoSize accepts
		// the file.
		if (!Tools.isEmptyShowHint(etTitle) && ObtainPicturesCall.checkVideoSize(mVideoFile)) {
			if (mVideo.isPlaying()) {
				//停止播放
				mPlay.performClick();
				mVideo.seekTo(0);
			}
			mNLTopbar.setProgressBarVisibility(true);
			HashSet<File> fileSet = new HashSet<File>();
			fileSet.add(mVideoFile);

			HashMap<String, Object> map;
			// The map starts from the share dialog's values; the dialog may still be null here.
			map = NLShareDialog.getValue(mNLShareDialog);
			// id合并
			if (type == 5 && mNLShareDialog == null && activityId != -1) {
				map.put("ActivityIds", String.valueOf(activityId));
			}
			
			if (mNLShareDialogPosition != null) {
				// An opened position dialog overrides the album id from the intent.
				map.put("AlbumId", mNLShareDialogPosition.getShareIdByType(5));
			} else {
				map.put("AlbumId", albumId);
			}

			map.put("FileType", 2);
			map.put("CMD", "30405");
			map.put("PhotoId", 0);
			map.put("Name", etTitle.getText());
			map.put("Description", etContent.getText());
			map.put("Data", fileSet);
			map.put("FileType", 2);
			FileUploadProgressAsyncTask mFileUploadProgressAsyncTask = new FileUploadProgressAsyncTask(this) {
				@Override
				protected void onComplition(boolean result) {
					// 如果分组分享班级，则刷新
					if (result) {
						// On success the album cache is cleared and RESULT_OK is returned, with
						// refreshClass set only when the dialog shared to a class.
						AlbumService.clearCacheData();
						ApplicationUtils.toastMakeTextLong("操作成功！");
						Intent mIntent = new Intent();
						if (mNLShareDialog != null && mNLShareDialog.isShareToClass()) {
							mIntent.putExtra("refreshClass", true);
						}
						setResult(RESULT_OK, mIntent);
						finish();
					} else {
						ApplicationUtils.toastMakeTextLong(com.selritia.jxhd.ykt.R.string.yxt_bad);
						// On failure the progress bar is hidden so the user can submit again.
						mNLTopbar.setProgressBarVisibility(false);
					}
				}
			};
			mFileUploadProgressAsyncTask.execute(map);
		}
	}

	@Override
	public void onPause() {
		// The position is read before stopPlayback releases the player.
		mPositionWhenPaused = mVideo.getCurrentPosition();
		//执行mVideo.stopPlayback方法释放MediaPlayer
		mVideo.stopPlayback();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		// Seeks back only when a position was saved, then clears the marker.
		if (mPositionWhenPaused >= 0) {
			mVideo.seekTo(mPositionWhenPaused);
			mPositionWhenPaused = -1;
		}
		super.onResume();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Answer from the player started in startPlayer: a returned position greater than 0
		// resumes playback from it; no data rewinds and pauses.
		if (requestCode == 1 && resultCode == RESULT_OK) {
			if (data != null) {
				mPositionWhenPaused = data.getIntExtra("START_POSITION", 0);
				mVideo.seekTo(mPositionWhenPaused);
				if (mPositionWhenPaused > 0) {
					mVideo.start();
					switchPlayerState();
				}
				mPositionWhenPaused = -1;
			} else {
				mPositionWhenPaused = -1;
				mVideo.seekTo(0);
				mVideo.pause();
				switchPlayerState();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks and drops queued messages so the handler doesn't touch views after
		// destroy.
		if (mTimer != null) {
			mTimer.cancel();
		}
		mHandler.removeCallbacksAndMessages(null);
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		// Dialog ids are saved only for dialogs that exist; restoreInstanceState rebuilds the
		// dialogs from these keys.
		savedInstanceState.putString("title",etTitle.getText());
		savedInstanceState.putString("content", etContent.getText());
		if (mNLShareDialog != null) {
			savedInstanceState.putString("allSharedIds", mNLShareDialog.getShareIdByType(-1));
		}
		if (mNLShareDialogPosition != null) {
			savedInstanceState.putString("albumId", mNLShareDialogPosition.getShareIdByType(5));
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		etTitle.setText(savedInstanceState.getString("title"));
		etContent.setText(savedInstanceState.getString("content"));
		
		final String sharedIds = savedInstanceState.getString("allSharedIds");
		// The dialog is rebuilt at once, but the saved ids are applied 500 ms later.
		if (!TextUtils.isEmpty(sharedIds)) {
			initNLShareDialog();
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNLShareDialog.setInitId(sharedIds);
				}
			}, 500);
		}
		
		final String albumId = savedInstanceState.getString("albumId");
		if (!TextUtils.isEmpty(albumId)) {
			initNLShareDialogPosition();
			Utils.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mNLShareDialogPosition.setInitId(albumId);
				}
			}, 500);
		
		} else if (type == 3) {
			etPosition.isShowClear = false;
			initNLShareDialogPosition();
		} else {
			etPosition.isShowClear = false;
			etPosition.setText("存放在\"手机相册\"");
		}
	}

	@Override
	public boolean isFinishConfirem() {
		// Always true, whatever the state of the form.
		return true;
		
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// 在全屏模式下按返回键优先退出全屏模式
		if (keyCode == KeyEvent.KEYCODE_BACK 
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// In full screen, Back goes through the full-screen button and is consumed, so it
			// leaves full screen instead of the screen.
			if (isVideoFullScreen) {
				mImageFullScreen.performClick();
				return true;
			}
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
}
