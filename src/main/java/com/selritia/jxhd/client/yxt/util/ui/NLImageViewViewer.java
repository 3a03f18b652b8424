/*
 * Overlays a full-screen image on a container. showZoomTutorial reads "imageUrl" from a bundle,
 * loads the image and animates the expanded view from the thumbnail's on-screen rectangle to the
 * container's. A local file goes straight into the ImageView with back, download and share
 * buttons; otherwise a progress view loads it, and its finish callback re-runs initImage, limited
 * by mErrorTime. closeZoomAnim either shrinks the view back to the thumbnail rectangle or fades
 * it, then hides it and the toolbar. mCurrentAnimator holds the running set so that a new
 * animation cancels the old one.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

import java.io.File;

/** 图片查看器 */
public class NLImageViewViewer extends LinearLayout implements View.OnClickListener {

	/** 容器 */
	private View mContainView;

	/** 比大小图片控件 */
	private ImageView mImage;
	/** 图片加载控件 */
	private ImageViewProgress mImageViewProgress;

	/** 返回 活着关闭放大功能 */
	private ImageView iv_goBack;
	/** 下载 */
	private ImageView iv_download;
	/** 分享 */
	private ImageView iv_share;
	/** 头部 */
	private View toolBarTop;
	/** 放大时间 */
	private int mAnimationDuration = 300;

	/** 当前动画 */
	private Animator mCurrentAnimator;
	/** 点击的view */
	private int mThumbViewWidth;
	/** 点击的view */
	private int mThumbViewHeight;
	/** 点击view的rect */
	private Rect startBounds;
	/** 点击view */
	private View mExpandedView;
	/** ratio */
	private float startScaleX, startScaleY;

	/**
	 * This is cast to Activity for the window height and to BaseActivity for sharing.
	 */
	private Context context;

	private String imageUrl;

	public NLImageViewViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		LayoutInflater layoutInflater = LayoutInflater.from(context);
		layoutInflater.inflate(R.layout.nl_image_viewer, this, true);
		toolBarTop = findViewById(R.id.photo_viewer_tool_bar_top);
		mImage = (ImageView) findViewById(R.id.image);
		mImageViewProgress = (ImageViewProgress) findViewById(R.id.image_progress);
		iv_download = (ImageView) findViewById(R.id.iv_download);
		iv_share = (ImageView) findViewById(R.id.iv_share);
		iv_goBack = (ImageView) findViewById(R.id.iv_back);
	}

	/** 显示放大动画 */
	public void showZoomTutorial(Bundle bundle, View containView, View expandedView, View thumbView) {
		// The views are stored even when the URL is empty, but loading and zooming run only for a
		// non-empty URL. thumbView must already be laid out, because its size and visible
		// rectangle become the animation start.
		mContainView = containView;
		mExpandedView = expandedView;
		imageUrl = bundle.getString("imageUrl");
		if (!TextUtils.isEmpty(imageUrl)) {
			initImage();
			zoomImageFromThumb(thumbView);
		}
	}

	/**
	 * Created on the first remote load and reused on later retries.
	 */
	private AsyncImageLoader.LoaderImageOptions options;

	private int mErrorTime = 0;

	/** 初始化图片 */
	private void initImage() {
		// Post-increment lets calls with the counter at 0, 1 and 2 proceed; at 3 the call returns.
		// A local hit resets the counter, and so does the end of a close animation.
		if (mErrorTime++ > 2)
			return;
		if (Utils.isFileLocalExist(imageUrl)) {
			mImageViewProgress.setVisibility(GONE);
			mImage.setVisibility(VISIBLE);

			iv_goBack.setVisibility(VISIBLE);
			iv_download.setVisibility(VISIBLE);
			iv_share.setVisibility(VISIBLE);

			// The back button is made visible only in this branch; the remote branch leaves it as
			// it was.
			AsyncImageLoader.loadDrawable(mImage, imageUrl);

			iv_download.setOnClickListener(this);
			iv_share.setOnClickListener(this);
			iv_goBack.setOnClickListener(this);
			mErrorTime = 0;
		} else {
			mImageViewProgress.setVisibility(VISIBLE);
			mImage.setVisibility(GONE);

			iv_download.setVisibility(GONE);
			iv_share.setVisibility(GONE);

			if (options == null) {
				options = new AsyncImageLoader.LoaderImageOptions();
				options.isClickable = false;
				options.progressTextColor = R.color.app_text;
				options.foregroundBitmapColor = R.color.title_transparent_bg;
				options.mOnLoadImageFinishListener = new AsyncImageLoader.OnLoadImageFinishListener() {
					@Override
					public void setImageBitmap(ImageView iv, String nid, Bitmap mBitmap) {
						// A finished remote load calls initImage again, which re-checks for the
						// local file and counts another attempt.
						initImage();
					}
				};
			}
			AsyncImageLoader.loadImageViewProgress(mImageViewProgress, imageUrl, options);
		}
	}

	public void closeZoomAnim() {
		// With no expanded view, the whole viewer is hidden at once without animation.
		if (mExpandedView != null)
			closeZoomAnim(-1);
		else {
			setVisibility(View.GONE);
		}
	}

	/**
	 * These setters match the "width" and "height" properties that ObjectAnimator.ofInt looks up
	 * by reflection on a target; they need layout params, so the view must be attached.
	 */
	public void setWidth(int width) {
		getLayoutParams().width = width;
		requestLayout();
	}

	public void setHeight(int height) {
		getLayoutParams().height = height;
		requestLayout();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.iv_back) {
			// The back button does nothing when no expanded view was given.
			if (mExpandedView != null)
				closeZoomAnim(-1);
		} else if (v.getId() == R.id.iv_download) {
			Utils.saveImageFile(context, imageUrl);
		} else if (v.getId() == R.id.iv_share && context instanceof BaseActivity) {
			BaseActivity mBaseActivity = (BaseActivity) context;
			mBaseActivity.initNLShareUtil();
			String path = imageUrl;
			// An http URL is mapped through Utils.getpath to a file path before being wrapped in a
			// File for sharing.
			if (Tools.isHttpUrl(imageUrl))
				path = Utils.getpath(imageUrl);

			File file = new File(path);
			mBaseActivity.mNLShareUtil.openShareImage(file);
		}
	}

	/** 点击图片放大页面 */
	public void zoomImageFromThumb(final View thumbView) {
		// The thumbnail size is both the start of the zoom-in size animators and the end of the
		// zoom-out ones.
		mThumbViewWidth = thumbView.getWidth();
		mThumbViewHeight = thumbView.getHeight();

		// 如果之前有动画，取消。
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}

		startBounds = new Rect();
		final Rect finalBounds = new Rect();
		final Point globalOffset = new Point();

		// The start bounds are the global visible rectangle of the thumbnail,
		// and the final bounds are the global visible rectangle of the container
		// view. Also set the container view's offset as the origin for the
		// bounds, since that's the origin for the positioning animation
		// properties (X, Y).
		thumbView.getGlobalVisibleRect(startBounds);
		mContainView.getGlobalVisibleRect(finalBounds, globalOffset);
		// For example, with the container offset at (0,75) and the thumbnail visible at (20,200),
		// startBounds moves to (20,125) in container coordinates, matching the x/y animation
		// properties.
		startBounds.offset(-globalOffset.x, -globalOffset.y);
		finalBounds.offset(-globalOffset.x, -globalOffset.y);

		// Rewrites startBounds in place, so this must run before startZoomAnim reads it; the float
		// deltas are truncated to int by the compound assignments.
		set_Center_crop(finalBounds);

		// Show the full-size image
		mExpandedView.setVisibility(View.VISIBLE);
		toolBarTop.setVisibility(View.VISIBLE);

		// Set the pivot point to the top-left corner of the zoomed-in view
		// (the default is the center of the view).
		ViewHelper.setPivotX(mExpandedView, 0f);
		ViewHelper.setPivotY(mExpandedView, 0f);

		// Alpha is reset because a non-(-1) close leaves the expanded view at 0.1.
		ViewHelper.setAlpha(mExpandedView, 1f);

		// The toolbar starts transparent and fades in during the zoom.
		ViewHelper.setAlpha(toolBarTop, 0);

		startZoomAnim(mExpandedView, startBounds, finalBounds);
	}

	/** 等比缩放图片至已铺满 */
	private void set_Center_crop(final Rect finalBounds) {
		// (finalBounds.width() / finalBounds.height())是屏幕长宽比。
		// (startBounds.width() / startBounds.height())是图片的长宽比。
		// 得到比例关系
		startScaleX = (float) startBounds.width() / finalBounds.width();
		startScaleY = (float) startBounds.height() / finalBounds.height();
		// 求小图按照纵向铺满平铺到大图时，左右两边超出的偏移量。
		float deltaWidth = (startScaleX * finalBounds.width() - startBounds.width()) / 2;
		// 求小图按照纵向铺满平铺到大图时，上下两边超出的偏移量。
		float deltaHeight = (startScaleY * finalBounds.height() - startBounds.height()) / 2;
		// 对stratBounds进行排布，以靠近finalBounds.
		startBounds.left -= deltaWidth;
		startBounds.right += deltaWidth;
		startBounds.top -= deltaHeight;
		startBounds.bottom += deltaHeight;
	}

	/**
	 * imageView从缩略图(小图)放大到大图的效果实现 pivotX=0，pivotY=0 注：动画前，由于pivotX=pivotY=0,移动ImageView,会以左上角为(0,0)开始移动
	 */
	public void startZoomAnim(final View view, final Rect startBounds, final Rect finalBounds) {

		// The expanded view grows from the thumbnail size to the screen width and to the window
		// height from getActivityWindowHeight.
		ObjectAnimator mWidthObjectAnimator = ObjectAnimator.ofInt(view, "width",
				new int[] { mThumbViewWidth, ApplicationUtils.getScreenWidth() });
		ObjectAnimator mHightObjectAnimator = ObjectAnimator.ofInt(view, "height", new int[] { mThumbViewHeight,
				getActivityWindowHeight() });
		mHightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// On each frame, FIT_CENTER is used once both sides exceed the thumbnail by more
				// than 20dp; until then CENTER_CROP makes early frames look like the cropped
				// thumbnail.
				if (mExpandedView.getWidth() - Tools.dip2px(20) > mThumbViewWidth
						&& mExpandedView.getHeight() - Tools.dip2px(20) > mThumbViewHeight) {
					mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		});

		AnimatorSet mAnimatorSet = new AnimatorSet();
		// Position, toolbar alpha, width and height all run together for mAnimationDuration
		// (300ms) with deceleration.
		mAnimatorSet
				.play(ObjectAnimator.ofFloat(view, "x", startBounds.left, finalBounds.left))
				.with(ObjectAnimator.ofFloat(view, "y", startBounds.top, finalBounds.top))
				.with(ObjectAnimator.ofFloat(toolBarTop, "alpha", 0f, 1f)).with(mWidthObjectAnimator)
				.with(mHightObjectAnimator);

		mAnimatorSet.setDuration(mAnimationDuration);
		mAnimatorSet.setInterpolator(new DecelerateInterpolator());
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mCurrentAnimator = null;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				// Cancelling, for example by closeZoomAnim, hides the expanded view and frees
				// mCurrentAnimator.
				mExpandedView.setVisibility(View.GONE);
				mCurrentAnimator = null;
			}
		});
		mAnimatorSet.start();
		mCurrentAnimator = mAnimatorSet;
	}

	/** 缩小并关闭大图 */
	public void closeZoomAnim(int position) {
		if (mCurrentAnimator != null) {
			mCurrentAnimator.cancel();
		}
		ObjectAnimator mWidthObjectAnimator = ObjectAnimator.ofInt(mExpandedView, "width", new int[] {
				ApplicationUtils.getScreenWidth(), mThumbViewWidth });
		ObjectAnimator mHeightObjectAnimator = ObjectAnimator.ofInt(mExpandedView, "height", new int[] {
				getActivityWindowHeight(), mThumbViewHeight });
		mHeightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// Same switch as zooming in, but with a 40dp margin, so CENTER_CROP returns sooner
				// while shrinking.
				if (mExpandedView.getWidth() - Tools.dip2px(40) > mThumbViewWidth
						&& mExpandedView.getHeight() - Tools.dip2px(40) > mThumbViewHeight) {
					mImage.setScaleType(ImageView.ScaleType.FIT_CENTER);
				} else {
					mImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
				}
			}
		});
		AnimatorSet mAnimatorSet = new AnimatorSet();
		// A position of -1 moves x/y from their current values back to startBounds, shrinks the
		// size and fades out the toolbar. Any other value only fades the expanded view to alpha
		// 0.1.
		if (position == -1) {
			mAnimatorSet.play(ObjectAnimator.ofFloat(mExpandedView, "x", startBounds.left))
					.with(ObjectAnimator.ofFloat(mExpandedView, "y", startBounds.top))
					.with(ObjectAnimator.ofFloat(toolBarTop, "alpha", 1f, 0f)).with(mWidthObjectAnimator)
					.with(mHeightObjectAnimator);
		} else {
			ObjectAnimator alphaAnimator = ObjectAnimator.ofFloat(mExpandedView, "alpha", 0.1f);
			mAnimatorSet.play(alphaAnimator);
		}
		mAnimatorSet.setDuration(mAnimationDuration);
		mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				mExpandedView.clearAnimation();
				mExpandedView.setVisibility(View.GONE);
				toolBarTop.setVisibility(View.GONE);
				mCurrentAnimator = null;
				// Only a completed close resets the retry counter, so the next open gets fresh
				// attempts; a cancelled close keeps it.
				mErrorTime = 0;
			}

			@Override
			public void onAnimationCancel(Animator animation) {
				mExpandedView.clearAnimation();
				mExpandedView.setVisibility(View.GONE);
				toolBarTop.setVisibility(View.GONE);
				mCurrentAnimator = null;
			}
		});
		mAnimatorSet.start();
		mCurrentAnimator = mAnimatorSet;
	}

	public int getActivityWindowHeight() {
		try {
			Rect localRect = new Rect();
			((Activity) context).getWindow().getDecorView().getWindowVisibleDisplayFrame(localRect);
			// For example, a 1920px screen with a visible frame top of 72 gives 1848. If context
			// is not an Activity, the cast throws and the container height is used.
			int k = ApplicationUtils.getScreenHeight() - localRect.top;
			return k;
		} catch (Exception e) {
			Tools.printStackTrace(context, e);
		}
		return mContainView.getHeight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Consumes every touch so that nothing reaches the views under the overlay.
		return true;
	}

}
