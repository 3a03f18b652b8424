/*
 * Horizontal scroll bar for a row of tabs that draws small chevron arrows at an edge when more
 * content lies off-screen on that side. showOrHideArrow compares the visible width, the content
 * width and the scroll offset, stores two flags and invalidates only when a flag changes. onLayout
 * and onScrollChanged call it, so the flags follow both layout and scrolling, and dispatchDraw
 * paints the arrows over the children. Before layout, the widths fall back to the screen width
 * (from the activity given to setSomeParam, or from resources) and to an unconstrained measure of
 * the content.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.HorizontalScrollView;

/**
 * 横向滚动的栏目条（资讯栏目）。一屏显示 tabSize 个栏目，栏目更多时可横向滚动，
 * 并在还有未显示栏目的一侧画出箭头提示。
 */
public class SyncHorizontalScrollView extends HorizontalScrollView {

	/** 一屏显示的栏目数 */
	public int tabSize = 4;

	/** 栏目容器（滚动的内容） */
	private View mRadioContainer;
	/**
	 * Used only by getVisibleWidth, to read the screen width before this view has been laid out.
	 */
	private Activity mActivity;

	/**
	 * Written by showOrHideArrow and read by dispatchDraw; both start hidden.
	 */
	private boolean mShowLeftArrow = false;
	private boolean mShowRightArrow = false;

	/**
	 * One paint and one path are reused for both arrows, so drawing allocates nothing.
	 */
	private final Paint mArrowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path mArrowPath = new Path();

	public SyncHorizontalScrollView(Context context) {
		super(context);
		init();
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public SyncHorizontalScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// The built-in scrollbar is turned off, so the drawn arrows are the only hint that the row
		// scrolls.
		setHorizontalScrollBarEnabled(false);
		mArrowPaint.setStyle(Paint.Style.STROKE);
		mArrowPaint.setStrokeCap(Paint.Cap.ROUND);
		mArrowPaint.setStrokeJoin(Paint.Join.ROUND);
		mArrowPaint.setColor(Color.argb(160, 120, 120, 120));
		mArrowPaint.setStrokeWidth(dp(2));
	}

	/**
	 * @param radioContainer
	 *            栏目容器（本控件内滚动的内容）
	 * @param activity
	 *            所在界面，用于在布局完成前取屏幕宽度
	 */
	public void setSomeParam(View radioContainer, Activity activity) {
		mRadioContainer = radioContainer;
		mActivity = activity;
	}

	/**
	 * 按内容宽度和滚动位置决定左右箭头是否显示
	 */
	public void showOrHideArrow() {
		int visibleWidth = getVisibleWidth();
		int contentWidth = getContentWidth();
		boolean left = false;
		boolean right = false;
		// Arrows appear only when the content overflows; e.g. visible 720, content 1000, scrollX
		// 280 gives left true (280 > 0) and right false (280 + 720 is not below 1000).
		if (visibleWidth > 0 && contentWidth > visibleWidth) {
			left = getScrollX() > 0;
			right = getScrollX() + visibleWidth < contentWidth;
		}
		// Invalidates only on a change, because onScrollChanged calls this for every scroll step.
		if (left != mShowLeftArrow || right != mShowRightArrow) {
			mShowLeftArrow = left;
			mShowRightArrow = right;
			invalidate();
		}
	}

	private int getVisibleWidth() {
		// The real width wins once laid out; before that, the screen width stands in as the
		// visible width.
		if (getWidth() > 0) {
			return getWidth();
		}
		if (mActivity != null) {
			DisplayMetrics dm = new DisplayMetrics();
			mActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
			return dm.widthPixels;
		}
		return getResources().getDisplayMetrics().widthPixels;
	}

	private int getContentWidth() {
		// The attached scrolling child takes priority; mRadioContainer is used only while no child
		// is attached.
		View content = getChildCount() > 0 ? getChildAt(0) : mRadioContainer;
		if (content == null) {
			return 0;
		}
		if (content.getWidth() > 0) {
			return content.getWidth();
		}
		// 尚未布局：按内容自身所需宽度估算
		content.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
				MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
		return content.getMeasuredWidth();
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		super.onLayout(changed, l, t, r, b);
		// Runs after super has positioned the content, so both widths are real.
		showOrHideArrow();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		super.onScrollChanged(l, t, oldl, oldt);
		showOrHideArrow();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Children are drawn first, so the arrows sit on top of the tabs.
		super.dispatchDraw(canvas);
		if (!mShowLeftArrow && !mShowRightArrow) {
			return;
		}
		float size = dp(5);
		float centerY = getHeight() / 2f;
		float margin = dp(4);
		if (mShowLeftArrow) {
			// The canvas is in content coordinates here, so getScrollX is added to keep the arrow
			// at the visible left edge.
			float x = getScrollX() + margin;
			mArrowPath.reset();
			// Open chevron pointing left: tip at x, with arms size pixels above and below the
			// vertical centre.
			mArrowPath.moveTo(x + size, centerY - size);
			mArrowPath.lineTo(x, centerY);
			mArrowPath.lineTo(x + size, centerY + size);
			canvas.drawPath(mArrowPath, mArrowPaint);
		}
		if (mShowRightArrow) {
			// Same offset for the right edge: the tip is margin pixels inside the visible right
			// border.
			float x = getScrollX() + getWidth() - margin;
			mArrowPath.reset();
			mArrowPath.moveTo(x - size, centerY - size);
			mArrowPath.lineTo(x, centerY);
			mArrowPath.lineTo(x - size, centerY + size);
			canvas.drawPath(mArrowPath, mArrowPaint);
		}
	}

	/**
	 * Converts dp to pixels by display density; e.g. 2dp at density 3 gives a 6px stroke.
	 */
	private float dp(float value) {
		return value * getResources().getDisplayMetrics().density;
	}
}
