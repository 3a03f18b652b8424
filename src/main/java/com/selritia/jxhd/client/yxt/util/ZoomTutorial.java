/*
 * Animates an expanded image view out of a thumbnail cell and back, with nineoldandroids animators
 * moving x and y while resizing width and height together. zoomImageFromThumb records the
 * thumbnail's size and parent, converts the thumbnail and container rectangles into container
 * coordinates and runs startZoomAnim; closeZoomAnim later reverses the move, optionally toward
 * another cell located by getScaleFinalBounds. zoomImageFromThumb must run first, because it sets
 * the thumbnail size, parent and image view that the close path reads. Only one animation runs at
 * a time: mCurrentAnimator holds it and each new start cancels it, and OnZoomListener hears when
 * either direction ends or is cancelled.
 */
package com.selritia.jxhd.client.yxt.util;

import android.graphics.Point;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.AdapterView;
import android.widget.ImageView;

import com.selritia.jxhd.ykt.R;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.nineoldandroids.view.ViewHelper;

public class ZoomTutorial {
    private ZoomTutorial.OnZoomListener listener;
    /**
     * 缩略图的初始位置
     */
    private Rect startBounds;
    /**
     * Set after each start and cleared on end or cancel, so a non-null value means an animation is
     * running and must be cancelled before another begins.
     */
    private Animator mCurrentAnimator;
    /**
     * 动画时长
     */
    private int mAnimationDuration = 300;
    /**
     * Ratios of thumbnail size to container size, computed in set_Center_crop.
     */
    private float startScaleX;
    private float startScaleY;
    private View mExpandedView;
    private ImageView mExpandedImageView;
    private View mContainView;
    /**
     * Thumbnail size taken at opening; closeZoomAnim shrinks back to these values even when it
     * returns to a different cell.
     */
    private int mThumbViewWidth;
    private int mThumbViewHeight;
    /**
     * Must be an AdapterView, because getScaleFinalBounds casts it to read the first visible
     * position.
     */
    private ViewGroup mThumbViewParent;

    public ZoomTutorial(View containerView, View expandedView) {
        this.mContainView = containerView;
        this.mExpandedView = expandedView;
    }

    /**
     * thumbView 图片缩略图
     */
    public void zoomImageFromThumb(View thumbView) {

        mThumbViewWidth = thumbView.getWidth();
        mThumbViewHeight = thumbView.getHeight();
        mThumbViewParent = (ViewGroup) thumbView.getParent();
        /**
         * 初始化控件
         */
        mExpandedImageView = (ImageView) mExpandedView.findViewById(R.id.image);

        //动画开始前做检查
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }
        //初始位置  缩略图的位置
        startBounds = new Rect();
        //放大后的  图片位置
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        //要将缩略图转化到屏幕绝对坐标中来
        thumbView.getGlobalVisibleRect(startBounds);
        // globalOffset receives the container's screen position; subtracting it from both
        // rectangles puts them in container coordinates, e.g. a thumbnail at screen (120, 300) in
        // a container at (0, 200) starts at (120, 100).
        mContainView.getGlobalVisibleRect(finalBounds, globalOffset);
        //globalOffset 全局偏移，重置成绝对坐标
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        //开始和最终位置，都同时偏移
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        set_Center_crop(finalBounds);
        //Sets the visibility of this view to VISIBLE.
        mExpandedView.setVisibility(View.VISIBLE);
        // A top-left pivot lets the x and y animations place the view's corner exactly on the
        // rectangle corners.
        ViewHelper.setPivotX(mExpandedView, 0f);
        ViewHelper.setPivotY(mExpandedView, 0f);
        // Alpha is reset to 1 because a close that cannot find its cell leaves the view faded to
        // 0.1.
        ViewHelper.setAlpha(mExpandedView, 1);
        startZoomAnim(mExpandedView, startBounds, finalBounds);
    }

    /**
     * 设置放大比例  中心裁剪
     *
     * @param finalBounds
     */
    private void set_Center_crop(Rect finalBounds) {
        // Example: a 100x80 thumbnail in a 400x800 container gives 0.25 and 0.1.
        startScaleX = (float) startBounds.width() / finalBounds.width();
        startScaleY = (float) startBounds.height() / finalBounds.height();

        //算出 startBounds 左右、上下两边各需扩展的距离
        float startWidth = startScaleX * finalBounds.width();
        float deltaWidth = (startWidth - startBounds.width()) / 2;
        float startHeight = startScaleY * finalBounds.height();
        float deltaHeight = (startHeight - startBounds.height()) / 2;

        startBounds.left -= deltaWidth;
        startBounds.right += deltaWidth;
        startBounds.top -= deltaHeight;
        startBounds.bottom += deltaHeight;
    }

    public void startZoomAnim(final View v, final Rect startBounds, final Rect finalBounds) {
        ObjectAnimator mWidthObjectAnimator = ObjectAnimator
                .ofInt(v, "width", mThumbViewWidth, ApplicationUtils.getScreenWidth());
        ObjectAnimator mHightObjectAnimator = ObjectAnimator
                .ofInt(v, "height", mThumbViewHeight, mContainView.getHeight());

        mHightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                // MATRIX is used only once the view exceeds the thumbnail by more than
                // Tools.dip2px(20f) in both dimensions, otherwise CENTER_CROP fills the small
                // frame; with a margin of 40 and a 100x100 thumbnail, MATRIX starts after both
                // sides pass 140.
                if (mExpandedView.getWidth() - Tools.dip2px(20f) > mThumbViewWidth
                        && mExpandedView.getHeight() - Tools.dip2px(20f) > mThumbViewHeight) {
                    mExpandedImageView.setScaleType(ImageView.ScaleType.MATRIX);
                } else {
                    mExpandedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        });
        //Play animations together Animator
        AnimatorSet set = new AnimatorSet();
        set.play(ObjectAnimator.ofFloat(v, "x", startBounds.left, finalBounds.left))
                .with(ObjectAnimator.ofFloat(v, "y", startBounds.top, finalBounds.top))
                .with(mWidthObjectAnimator)
                .with(mHightObjectAnimator);
        set.setDuration(mAnimationDuration);
        set.setInterpolator(new DecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {

            @Override
            public void onAnimationEnd(Animator animation) {
                mCurrentAnimator = null;
                if (listener != null) {
                    listener.onExpanded();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mExpandedView.setVisibility(View.GONE);
                mCurrentAnimator = null;
                if (listener != null) {
                    listener.onExpanded();
                }
            }
        });


        set.start();
        // Stored after start so closeZoomAnim or a new zoom can cancel it.
        mCurrentAnimator = set;
    }


    /**
     * 获取缩略图的位置
     *
     * @param position
     * @return
     */
    public boolean getScaleFinalBounds(int position) {
        int firstPosition = (((AdapterView) mThumbViewParent).getFirstVisiblePosition());
        // The adapter position becomes a child index, e.g. position 12 with first visible 10 is
        // child 2; a cell scrolled out of view gives null, and the caught exception returns false.
        View childView = mThumbViewParent.getChildAt(position - firstPosition);
        //初始位置  缩略图的位置
        startBounds = new Rect();
        //放大后的  图片位置
        final Rect finalBounds = new Rect();
        final Point globalOffset = new Point();
        // The new rectangle replaces the startBounds field, which closeZoomAnim then reads as its
        // target.
        try {
            //要将缩略图转化到屏幕绝对坐标中来
            childView.getGlobalVisibleRect(startBounds);
        } catch (Exception exception) {
            return false;
        }
        mContainView.getGlobalVisibleRect(finalBounds, globalOffset);
        //globalOffset 全局偏移，重置成绝对坐标
        startBounds.offset(-globalOffset.x, -globalOffset.y);
        //开始和最终位置，都同时偏移
        finalBounds.offset(-globalOffset.x, -globalOffset.y);
        set_Center_crop(finalBounds);
        return true;
    }


    /**
     * 关闭详情，恢复缩略图的样式
     *
     * @param position 缩略图位置，-1 时还原到打开时的缩略图位置
     */
    public void closeZoomAnim(int position) {
        //动画开始前做检查
        if (mCurrentAnimator != null) {
            mCurrentAnimator.cancel();
        }

        ObjectAnimator mWidthObjectAnimator = ObjectAnimator
                .ofInt(mExpandedView, "width", ApplicationUtils.getScreenWidth(), mThumbViewWidth);
        ObjectAnimator mHeightObjectAnimator = ObjectAnimator
                .ofInt(mExpandedView, "height", mContainView.getHeight(), mThumbViewHeight);

        mHeightObjectAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                if (mExpandedView.getWidth() - Tools.dip2px(40f) > mThumbViewWidth
                        && mExpandedView.getHeight() - Tools.dip2px(40f) > mThumbViewHeight) {
                    mExpandedImageView.setScaleType(ImageView.ScaleType.MATRIX);
                } else {
                    mExpandedImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                }
            }
        });

        AnimatorSet set = new AnimatorSet();
        //获取不到缩略图的位置时，直接淡出
        if (position != -1 && !getScaleFinalBounds(position)) {
            ObjectAnimator mAlphaObjectAnimator = ObjectAnimator
                    .ofFloat(mExpandedView, "alpha", 0.1f);
            set.play(mAlphaObjectAnimator);
        } else {
            // Single-value ofFloat animates from the view's current x and y to the thumbnail
            // corner.
            set.play(ObjectAnimator.ofFloat(mExpandedView, "x", startBounds.left))
                    .with(ObjectAnimator.ofFloat(mExpandedView, "y", startBounds.top))
                    .with(mWidthObjectAnimator)
                    .with(mHeightObjectAnimator);
        }
        set.setDuration(mAnimationDuration);
        set.setInterpolator(new AccelerateDecelerateInterpolator());
        set.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                mExpandedView.clearAnimation();
                // Hiding here is what removes the expanded view; a faded 0.1 alpha stays until the
                // next zoomImageFromThumb resets it.
                mExpandedView.setVisibility(View.GONE);
                mCurrentAnimator = null;
                if (listener != null) {
                    listener.onThumbed();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mExpandedView.clearAnimation();
                //动画消失了，图片还显示着
                mExpandedView.setVisibility(View.GONE);
                mCurrentAnimator = null;
                if (listener != null) {
                    listener.onThumbed();
                }
            }
        });
        set.start();
        mCurrentAnimator = set;
    }

    /**
     * 设置缩放监听器
     *
     * @param l
     */
    public void setOnZoomListener(OnZoomListener l) {
        // The listener is read only when an animation ends or is cancelled, so setting it while
        // one runs still takes effect for that animation.
        listener = l;
    }

    /**
     * 缩放监听器
     */
    public interface OnZoomListener {
        /**
         * 放大结束
         */
        void onExpanded();

        /**
         * 缩小结束
         */
        void onThumbed();
    }
}
