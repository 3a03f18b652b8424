/*
 * Shows a full-screen image browser that grows out of a tapped thumbnail, pages through a list of
 * images and shrinks back when closed. showZoomTutorial is the entry point: it stores the
 * container, animates this view from the thumbnail's rectangle to the container's, and then builds
 * one ItemImageView per URL inside a ViewPager. The selected page is kept in mItemImageView, which
 * page changes update and which the download and share buttons and the animations' scale-type
 * switch read. mCurrentAnimator lets only one open or close animation run at a time, because each
 * new one cancels the last. closeZoomAnim flies back to the thumbnail only when the page that was
 * first opened is still showing.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import java.util.ArrayList;

public class NLViewPageViewer extends LinearLayout implements android.view.View.OnClickListener{
	
	private Context context;
	private LayoutInflater mLayoutInflater;
	
	/** 动画效果播放 **/
	private Rect mStartBounds; // 开始动画时图片的坐标矩形
	/**
	 * Ratios of thumbnail size to final size, computed in set_Center_crop; for example, a
	 * 200px-wide thumbnail in a 1000px-wide container gives 0.2.
	 */
	private float mStartScaleX;
	private float mStartScaleY;
	/**
	 * Duration in milliseconds, shared by the open and close animation sets.
	 */
	private int mAnimationDuration = 300;
	private View mContainView;
	private View mToolBarTopView;
	
	/**
	 * Thumbnail size captured on open: the open animation starts from it and the same-page close
	 * animation shrinks back to it.
	 */
	private int mThumbViewWidth;
	private int mThumbViewHeight;
	/**
	 * The open or close set now running, or null; every new animation cancels it first, and both
	 * listeners clear it on end or cancel.
	 */
	private Animator mCurrentAnimator;
	
	private TextView tvIndex;
	
	/**
	 * The page now shown, set by initNLImageViewViewer; it stays null until the pager is built,
	 * which is why the animation listeners check it.
	 */
	private ItemImageView mItemImageView;
	
	public NLViewPageViewer(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		mLayoutInflater = LayoutInflater.from(context);
		mLayoutInflater.inflate(R.layout.nl_image_viewpager, this, true);
		
		mToolBarTopView = (View)findViewById(R.id.photo_viewer_tool_bar_top);
		tvIndex = (TextView)findViewById(R.id.tv_index);
		// All three buttons go to onClick, which tells them apart by view id.
		findViewById(R.id.iv_download).setOnClickListener(this);
		findViewById(R.id.iv_share).setOnClickListener(this);
		findViewById(R.id.iv_back).setOnClickListener(this);
	}
	
	/**
	 * Order matters: mContainView must be set before zoomImageFromThumb measures it. The pager is
	 * built right after the animation starts, so mItemImageView exists for the later frames. The
	 * bundle must carry a serializable URL list under "listImageUrl" and the starting page under
	 * "fromIndex".
	 */
	public void showZoomTutorial(Bundle bundle, View containView, View thumbView) {
		this.bundle = bundle;
		this.mContainView = containView;
		zoomImageFromThumb(thumbView);
		initViewPager();
	}
	
	private ArrayList<String> mListImageUrl;
	private ArrayList<View> mListViews = new ArrayList<View>();
	private Bundle bundle;
	private ViewPager mViewPager;
	
	/**
	 * Stays -1 until initViewPager reads the bundle; closeZoomAnim compares it with the current
	 * pager item.
	 */
	private int mFromIndex = -1;
	private void initViewPager() {
		mListViews.clear();
		mListImageUrl = (ArrayList<String>)bundle.getSerializable("listImageUrl");
		// Bundle.getInt gives 0 when the key is absent; the value must fall inside the URL list,
		// or mListViews.get throws.
		mFromIndex = bundle.getInt("fromIndex");
		// 初始化多张图片
		for (String imageUrl : mListImageUrl) {
			// Every URL gets its page view up front, but an image is fetched only when
			// initNLImageViewViewer selects its page.
			ItemImageView mItemImageView = new ItemImageView(context, imageUrl);
			mListViews.add(mItemImageView);
		}
		
		mViewPager = (ViewPager) findViewById(R.id.viewpager);
		// 通过Adapter来管理多张View
		ViewPagerAdapter mViewPagerAdapter = new ViewPagerAdapter(
				mListViews, mViewPager);
		
		mViewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int index) {
				// The modulo maps any pager position back into the list; for example, position 7
				// with 5 images gives index 2.
				initNLImageViewViewer(index % mListImageUrl.size());
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		mViewPagerAdapter.isCycle = false;
		// Called directly because setCurrentItem reports no onPageSelected when the page is
		// already current, such as index 0 on a fresh pager.
		initNLImageViewViewer(mFromIndex);
		mViewPager.setCurrentItem(mFromIndex);
	}
	
	private void initNLImageViewViewer(int index){
		// Makes this page the one that the buttons and scale-type updates act on, and starts its
		// load.
		mItemImageView = (ItemImageView)mListViews.get(index);
		mItemImageView.showImage();
		if(mListViews.size() > 1){
			// The counter is 1-based, so index 2 of 5 reads "3/5"; a single image hides it
			// instead.
			tvIndex.setText(String.format("%d/%d", index + 1, mListViews.size()));
		}else{
			tvIndex.setVisibility(GONE);
		}
	}
	
	/**
	 * The "width" ObjectAnimators in both animations call this setter by name; each frame rewrites
	 * the layout width and asks for a new layout pass.
	 */
	public void setWidth(final int width) {
        getLayoutParams().width = width;
        requestLayout();
    }
	
	/**
	 * The "height" animators call this setter by name, in the same way as setWidth.
	 */
	public void setHeight(final int height) {
		getLayoutParams().height = height;
        requestLayout();
    }

	/**
	 * One pager page: an ImageView for a local file, plus an ImageViewProgress shown while a
	 * remote image downloads.
	 */
	public static class ItemImageView extends LinearLayout{
		
		private ImageView mImageView;
		private ImageViewProgress mImageViewProgress;
		
		/**
		 * Counts download-finish callbacks; once it passes 2, showImage returns at once.
		 */
		int mErrorTime = 0;
		/**
		 * Set only once a local file has been shown; download and share check it before acting.
		 */
		private boolean hasLoadedImage = false;
		private AsyncImageLoader.LoaderImageOptions options;
		
		private String mImageUrl;
		public ItemImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			init(context);
		}
		
		public ItemImageView(Context context, String imageUrl) {
			super(context);
			mImageUrl = imageUrl;
			init(context);
		}
		
		private void init(Context context){
			LayoutInflater mLayoutInflater = LayoutInflater.from(context);
			mLayoutInflater.inflate(R.layout.nl_image_viewpage_item, this, true);
			mImageView = (ImageView)findViewById(R.id.image);
			mImageViewProgress = (ImageViewProgress)findViewById(R.id.image_progress);
		}
		
		/***
		 * 显示网络或者本地图片
		 */
		public void showImage(){
			if(TextUtils.isEmpty(mImageUrl)){
				return;
			}
			if(mErrorTime > 2){
				return;
			}
			// A local file is shown at once; otherwise the progress view downloads it, and the
			// finish callback re-enters showImage to reach this branch.
			if(Utils.isFileLocalExist(mImageUrl)){
				mImageViewProgress.setVisibility(View.GONE);
				mImageView.setVisibility(View.VISIBLE);
				AsyncImageLoader.loadDrawable(mImageView, mImageUrl);
				// The callback increments the counter right after this reset, so a successful
				// download leaves it at 1.
				mErrorTime = 0;
				hasLoadedImage = true;
			}else{
				// 需要加载图片显示进度
				mImageViewProgress.setVisibility(View.VISIBLE);
				mImageView.setVisibility(View.GONE);
				
				// Options are built once per page and reused on every retry; the colours are
				// passed as resource ids.
				if(options == null){
					options = new AsyncImageLoader.LoaderImageOptions();
					options.isClickable = false;
					options.progressTextColor = R.color.app_text;
					options.foregroundBitmapColor = R.color.title_transparent_bg;
					options.mOnLoadImageFinishListener = new AsyncImageLoader.OnLoadImageFinishListener() {
						
						@Override
						public void setImageBitmap(ImageView iv, String imageUrl, Bitmap mBitmap) {
							// If the file is still missing, this starts another download; the
							// increment after it is what eventually stops the retries.
							showImage(); // 下载完一张图片后再加载本地图片
							mErrorTime++;
						}
					};
				}
				
				// 异步加载自定义网络进度的网络图片
				AsyncImageLoader.loadImageViewProgress(mImageViewProgress, mImageUrl, options);
			}
		}
		
		public void setImageUrl(String imageUrl){
			// TextUtils.equals accepts nulls, so the image reloads only when the URL really
			// changes.
			if (!TextUtils.equals(mImageUrl, imageUrl)) {
				mImageUrl = imageUrl;
				showImage();
			}
		}
		
		public String getImageUrl(){
			return mImageUrl;
		}
		
		public void setScaleType(ImageView.ScaleType scaleType){
            mImageView.setScaleType(scaleType);
        }
		
        public void showZoomTutorial(Object startBounds, Object finalBounds, Object thumbWidth, Object thumbHeight){
			
		}
        
        public boolean hasLoadedImage(){
        	return hasLoadedImage;
        }
		
		public void closeZoomAnim(){
			
		}
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.iv_back){
			closeZoomAnim();
		} else if(v.getId() == R.id.iv_download){
			// Saving works only on a page whose local file has loaded; a page still downloading
			// ignores the tap.
			if(mItemImageView != null && mItemImageView.hasLoadedImage()){
				Utils.saveImageFile(context, mItemImageView.getImageUrl());
			}
		} else if(v.getId() == R.id.iv_share){
			// Sharing needs the BaseActivity's share helper, so nothing happens for any other
			// context.
			if(context instanceof BaseActivity){
				if(mItemImageView != null && mItemImageView.hasLoadedImage()){
					String mImageUrl = mItemImageView.getImageUrl();
					BaseActivity baseActivity = (BaseActivity)context;
					// initNLShareUtil runs before mNLShareUtil is used.
					baseActivity.initNLShareUtil();
					// Sharing takes a File, so http URLs are turned into a path through
					// Utils.getpath, while local paths are used unchanged.
					String tempImageUrl =Tools.isHttpUrl(mImageUrl) ? Utils.getpath(mImageUrl) : mImageUrl;
					File mFile = new File(tempImageUrl);
					baseActivity.mNLShareUtil.openShareImage(mFile);
				}
			}
		}
	}
	
	public void zoomImageFromThumb(final View thumbView) {
        // Show the zoomed-in view. When the animation begins, it will
        // position the zoomed-in view in the place of the thumbnail.

		mThumbViewWidth = thumbView.getWidth();
		mThumbViewHeight = thumbView.getHeight();

        // If there's an animation in progress, cancel it immediately and
        // proceed with this one.
        if (mCurrentAnimator != null) {
            // Cancelling fires the old set's cancel listener, which hides this view; that is why
            // the view is made visible only further down.
            mCurrentAnimator.cancel();
        }

        // Calculate the starting and ending bounds for the zoomed-in image.
        mStartBounds = new Rect();
        Rect finalBounds = new Rect();
        Point globalOffset = new Point();

        // The start bounds are the global visible rectangle of the thumbnail,
        // and the final bounds are the global visible rectangle of the container
        // view. Also set the container view's offset as the origin for the
        // bounds, since that's the origin for the positioning animation
        // properties (X, Y).
        thumbView.getGlobalVisibleRect(mStartBounds);
        mContainView.getGlobalVisibleRect(finalBounds, globalOffset);
        // Pushes the final top down by Tools.getInternalDimensionSize(), so the opened view sits
        // below that strip.
        finalBounds.top += Tools.getInternalDimensionSize();         
        mStartBounds.offset(-globalOffset.x, -globalOffset.y);
        finalBounds.offset(-globalOffset.x, -globalOffset.y);

        set_Center_crop(finalBounds);
        // Show the zoomed-in view and the top tool bar.
        setVisibility(View.VISIBLE);
        mToolBarTopView.setVisibility(View.VISIBLE);
        
        // Set the pivot point for
        // SCALE_X and SCALE_Y transformations to the top-left corner of
        // the zoomed-in view (the default is the center of the view).
        ViewHelper.setPivotX(NLViewPageViewer.this, 0F);
        ViewHelper.setPivotY(NLViewPageViewer.this, 0F);

        // Reset scale and alpha that a previous close animation may have changed.
        ViewHelper.setScaleX(NLViewPageViewer.this, 1F);
        ViewHelper.setScaleY(NLViewPageViewer.this, 1F);
        ViewHelper.setAlpha(NLViewPageViewer.this, 1F);
        
        startZoomAnim(mStartBounds, finalBounds);
    }
	
	/****
	 * 基于缩略图适当调整
	 * @param finalBounds
	 */
	private void set_Center_crop(Rect finalBounds) {
		// Stores the start ratios, then moves each edge of mStartBounds outward by half the gap
		// between scaled and current size, truncated into the int edges.
		mStartScaleX = (float) mStartBounds.width() / finalBounds.width();
		mStartScaleY = (float) mStartBounds.height() / finalBounds.height();
		
		// Adjust the starting view bounds to preserve aspect ratio
		float startWidth = mStartScaleX * finalBounds.width(); // adjusted width
		float deltaWidth = (startWidth - mStartBounds.width()) / 2;
		float startHeight = mStartScaleY * finalBounds.height(); // adjusted height
		float deltaHeight = (startHeight - mStartBounds.height()) / 2;
		mStartBounds.left -= deltaWidth;
		mStartBounds.right += deltaWidth;
		mStartBounds.top -= deltaHeight;
		mStartBounds.bottom += deltaHeight;
	}
	
	public void startZoomAnim(Rect startBounds, Rect finalBounds) {
		if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
		
		// Size runs from the thumbnail to the screen width and window height, applied frame by
		// frame through setWidth and setHeight.
		ObjectAnimator mWidthObjectAnimator = ObjectAnimator.ofInt(this, "width", mThumbViewWidth, ApplicationUtils.getScreenWidth());
		ObjectAnimator mHightObjectAnimator = ObjectAnimator.ofInt(this, "height", mThumbViewHeight, getActivityWindowHeight());

		// One listener is enough, because width and height run in step within the same set.
		mHightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// While the view is within 20dp of the thumbnail in either dimension, the page
				// crops like the thumbnail; once it is larger in both, FIT_CENTER shows the whole
				// image.
				if(NLViewPageViewer.this.getWidth() - Tools.dip2px(20) > mThumbViewWidth && NLViewPageViewer.this.getHeight() - Tools.dip2px(20) > mThumbViewHeight){
					if(mItemImageView != null){
						mItemImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					}
				}else{
					if(mItemImageView != null){
						mItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
					}
				}
			}
		});
		
		AnimatorSet mAnimatorSet = new AnimatorSet();
		mAnimatorSet.playTogether(
                ObjectAnimator.ofFloat(NLViewPageViewer.this, "x", startBounds.left, finalBounds.left),
                ObjectAnimator.ofFloat(NLViewPageViewer.this, "y", startBounds.top, finalBounds.top),
                ObjectAnimator.ofFloat(mToolBarTopView, "alpha", 0F, 1F),
                mWidthObjectAnimator, 
                mHightObjectAnimator
                );
		
		mAnimatorSet.setDuration(mAnimationDuration);
		mAnimatorSet.setInterpolator(new DecelerateInterpolator());
		mAnimatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                // A cancelled open leaves the viewer hidden.
                setVisibility(View.GONE);
                mCurrentAnimator = null;
            }
        });
		
		mAnimatorSet.start();
        // Stored so that the next open or close can cancel this set.
        mCurrentAnimator = mAnimatorSet;
	}
	
	/***
	 * 图片浏览关闭时图片动画返回至原始位置
	 */
	public void closeZoomAnim(){
		if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
		
		AnimatorSet mAnimatorSet = new AnimatorSet();
		
		// Only the page that was opened flies back to the thumbnail's rectangle; any other page
		// shrinks to half size around the screen centre and fades out.
		if(mFromIndex == mViewPager.getCurrentItem()){
			ObjectAnimator mWidthObjectAnimator = ObjectAnimator.ofInt(this, "width", ApplicationUtils.getScreenWidth(), mThumbViewWidth);
			ObjectAnimator mHeightObjectAnimator = ObjectAnimator.ofInt(this, "height", getActivityWindowHeight(), mThumbViewHeight);
			
			mHeightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
				
				@Override
				public void onAnimationUpdate(ValueAnimator animation) {
					// Same scale-type switch as on open, but with a 40dp margin, so cropping
					// begins earlier while shrinking.
					if(NLViewPageViewer.this.getWidth() - Tools.dip2px(40) > mThumbViewWidth && NLViewPageViewer.this.getHeight() - Tools.dip2px(40) > mThumbViewHeight){
						if(mItemImageView != null){
							mItemImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
						}
						}else{
						if(mItemImageView != null){
							mItemImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
						}
					}
				}
			});
			mAnimatorSet.playTogether(
	                ObjectAnimator.ofFloat(this, "x", mStartBounds.left), ObjectAnimator.ofFloat(this, "y", mStartBounds.top),
	                ObjectAnimator.ofFloat(mToolBarTopView, "alpha", 1F, 0F), 
	                mWidthObjectAnimator, mHeightObjectAnimator
	                );
		}else{
			ViewHelper.setPivotX(NLViewPageViewer.this, ApplicationUtils.getScreenWidth() * 0.5F);
	        ViewHelper.setPivotY(NLViewPageViewer.this, getActivityWindowHeight() * 0.5F);
	        
			mAnimatorSet.playTogether(
                    ObjectAnimator.ofFloat(this, "scaleX", 1F, 0.5F), 
                    ObjectAnimator.ofFloat(this, "scaleY", 1F, 0.5F),
                    ObjectAnimator.ofFloat(this, "alpha", 0F),
                    ObjectAnimator.ofFloat(mToolBarTopView, "alpha", 0F));
		}
		
        
        mAnimatorSet.setDuration(mAnimationDuration);
		mAnimatorSet.setInterpolator(new AccelerateDecelerateInterpolator());
		 mAnimatorSet.addListener(new AnimatorListenerAdapter() {
	            @Override
	            public void onAnimationEnd(Animator animation) {
	            	// Ending and cancelling both leave the viewer and toolbar hidden and free
	            	// mCurrentAnimator for the next open.
	            	clearAnimation();
	                setVisibility(View.GONE);
	                mToolBarTopView.setVisibility(View.GONE);
	                mCurrentAnimator = null;
	            }

	            @Override
	            public void onAnimationCancel(Animator animation) {
	            	clearAnimation();
	                setVisibility(View.GONE);
	                mToolBarTopView.setVisibility(View.GONE);
	                mCurrentAnimator = null;
	            }
	        });
		 mAnimatorSet.start();
        mCurrentAnimator = mAnimatorSet;
	}
	
	/**
	 * Returns screen height minus the status-bar top taken from the decor view's visible frame. If
	 * the context is not an Activity, the cast throws and the container's height is used instead,
	 * which needs showZoomTutorial to have run.
	 */
	public int getActivityWindowHeight(){
		int height = 0;
		try {
			Rect frame = new Rect();
			((Activity)context).getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
			int statusBarHeight = frame.top;
			height = ApplicationUtils.getScreenHeight() - statusBarHeight;
		} catch (Exception e) {
			Tools.printStackTrace(context, e);
			height = mContainView.getHeight();
		}
		return height; // 屏幕高度减去状态栏高度
	}
}
