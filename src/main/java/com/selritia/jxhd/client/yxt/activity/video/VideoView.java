/*
 * Wraps the platform view's prepared and completion callbacks with handlers, set once in init,
 * that first call the listener the app supplied and then auto-start the video or close the
 * activity. The public setters only store the app's listeners, so both platform slots keep the
 * wrappers. onMeasure chooses among a fixed pixel size, the superclass's ratio-keeping measure,
 * and filling the offered space.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;

/**
 * 应用自己的视频控件（android.widget.VideoView 的子类）：
 * <ul>
 * <li>准备好后自动播放（setAutoStart，默认是）；</li>
 * <li>播放完自动关闭所在界面（setAutoClose，默认是）；</li>
 * <li>可指定显示大小（setVideoScale），或选择按视频宽高比显示 / 铺满所给区域（setPlayeByVideoWH）。</li>
 * </ul>
 */
public class VideoView extends android.widget.VideoView {

	/**
	 * 是否已开始播放过。设为 true 后（如界面销毁时），之后才准备好的视频不再自动播放；
	 * 重新 setVideoPath / setVideoURI 时清零
	 */
	public boolean mHadStart = false;

	private boolean mAutoStart = true;
	private boolean mAutoClose = true;
	/** true：按视频宽高比显示；false：铺满所给区域 */
	private boolean mPlayByVideoWH = true;
	private int mVideoScaleWidth = 0;
	private int mVideoScaleHeight = 0;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoView(Context context) {
		super(context);
		init();
	}

	public VideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public VideoView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Calling super keeps the override below from storing the wrapper as the app's listener.
		super.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(mp);
				}
				// The app's listener runs first; if it already called start, mHadStart is true and
				// playback is not started twice.
				if (mAutoStart && !mHadStart) {
					start();
				}
			}
		});
		super.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mOnCompletionListener != null) {
					mOnCompletionListener.onCompletion(mp);
				}
				// Only an Activity context can be finished; with any other context nothing closes.
				if (mAutoClose && getContext() instanceof Activity) {
					((Activity) getContext()).finish();
				}
			}
		});
	}

	@Override
	public void setOnPreparedListener(MediaPlayer.OnPreparedListener l) {
		mOnPreparedListener = l;
	}

	@Override
	public void setOnCompletionListener(MediaPlayer.OnCompletionListener l) {
		mOnCompletionListener = l;
	}

	@Override
	public void setVideoPath(String path) {
		// A new source clears the flag, so the video auto-starts again once prepared.
		mHadStart = false;
		super.setVideoPath(path);
	}

	@Override
	public void setVideoURI(Uri uri) {
		mHadStart = false;
		super.setVideoURI(uri);
	}

	@Override
	public void start() {
		mHadStart = true;
		super.start();
	}

	/**
	 * 准备好后是否自动播放（默认是）
	 */
	public void setAutoStart(boolean autoStart) {
		mAutoStart = autoStart;
	}

	/**
	 * 播放完后是否关闭所在界面（默认是）
	 */
	public void setAutoClose(boolean autoClose) {
		mAutoClose = autoClose;
	}

	/**
	 * 固定显示大小（像素），如全屏播放时的屏幕宽高
	 */
	public void setVideoScale(int width, int height) {
		mVideoScaleWidth = width;
		mVideoScaleHeight = height;
		// setFixedSize also fixes the surface buffer size, whatever the layout.
		getHolder().setFixedSize(width, height);
		requestLayout();
	}

	/**
	 * @param playByVideoWH
	 *            true 按视频宽高比显示，false 铺满所给区域
	 */
	public void setPlayeByVideoWH(boolean playByVideoWH) {
		mPlayByVideoWH = playByVideoWH;
		// 让 setVideoScale 的固定大小不再生效
		mVideoScaleWidth = 0;
		mVideoScaleHeight = 0;
		// Lets the surface buffer follow the view size again.
		getHolder().setSizeFromLayout();
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		if (mVideoScaleWidth > 0 && mVideoScaleHeight > 0) {
			// resolveSize keeps the fixed size unless the parent limits it. Example: a fixed
			// 1920x1080 under an at-most limit of 1080 wide gives a width of 1080.
			setMeasuredDimension(resolveSize(mVideoScaleWidth, widthMeasureSpec),
					resolveSize(mVideoScaleHeight, heightMeasureSpec));
		} else if (mPlayByVideoWH) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		} else {
			// getDefaultSize with 0 takes the full offered size for exact and at-most specs, so
			// the video is stretched to fill the space.
			setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), getDefaultSize(0, heightMeasureSpec));
		}
	}
}
