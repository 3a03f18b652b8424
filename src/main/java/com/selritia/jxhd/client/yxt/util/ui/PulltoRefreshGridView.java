/*
 * Stacks the non-header, non-footer children in one overlapping area and shifts them by a single
 * offset field, together with a refresh header above and a load footer below.
 * onInterceptTouchEvent takes over a vertical drag once it passes the touch slop and
 * isRefreshViewScroll accepts its direction; onTouchEvent then turns finger movement into offset
 * changes and header or footer states. Lifting past the header or footer height starts a refresh
 * or a load and calls the matching listener. The caller ends it with onHeaderRefreshComplete or
 * onFooterRefreshComplete, which reset the offset to 0, and isLoading blocks further load drags
 * until it is cleared.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新 / 上拉加载更多的容器，内容（GridView、ListView或包含它们的布局）放在其中。
 * <p>
 * 内容在顶部时向下拉出刷新头，松开后 OnHeaderRefreshListener.onHeaderRefresh，完成后 onHeaderRefreshComplete()；
 * 内容在底部且允许加载更多（setIsLoadMore）时向上拉出加载尾，松开后 OnFooterRefreshListener.onFooterRefresh，
 * 完成后 onFooterRefreshComplete()。内容子视图叠放在同一区域（像FrameLayout），刷新头在其上方，加载尾在其下方。
 */
public class PulltoRefreshGridView extends LinearLayout
{
	private static final int STATE_NORMAL = 0;
	private static final int STATE_PULL = 1;
	private static final int STATE_RELEASE = 2;
	private static final int STATE_REFRESHING = 3;

	/** 拉出距离与手指移动距离之比 */
	private static final float PULL_RATIO = 0.5f;

	private static final int HEADER_HEIGHT_DP = 56;
	private static final int FOOTER_HEIGHT_DP = 48;

	private LinearLayout headerView;
	private ProgressBar headerProgress;
	private TextView headerText;
	private TextView headerTimeText;

	private LinearLayout footerView;
	private ProgressBar footerProgress;
	private TextView footerText;

	private int headerHeight;
	private int footerHeight;

	/** 内容区的纵向偏移：&gt;0 露出刷新头，&lt;0 露出加载尾 */
	private int offset = 0;

	private int headerState = STATE_NORMAL;
	private int footerState = STATE_NORMAL;

	/** 是否还有更多数据可加载 */
	private boolean isLoadMore = true;

	/** 是否正在加载数据（加载时不再上拉加载） */
	private volatile boolean isLoading = false;

	private int touchSlop;

	private float downY;
	private float lastY;

	/** 本次拖动的方向：1 下拉刷新，-1 上拉加载，0 无 */
	private int pullDirection = 0;

	private OnHeaderRefreshListener mOnHeaderRefreshListener;
	private OnFooterRefreshListener mOnFooterRefreshListener;

	public PulltoRefreshGridView(Context context)
	{
		super(context);
		init(context);
	}

	public PulltoRefreshGridView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	private void init(Context context)
	{
		setOrientation(VERTICAL);
		float density = getResources().getDisplayMetrics().density;
		// The header is 56 dp and the footer 48 dp in pixels, for example 168 and 144 at density
		// 3; the same values serve as the release thresholds.
		headerHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);
		footerHeight = (int) (FOOTER_HEIGHT_DP * density + 0.5f);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		headerView = new LinearLayout(context);
		headerView.setOrientation(HORIZONTAL);
		headerView.setGravity(Gravity.CENTER);
		headerProgress = newProgressBar(context, density);
		headerView.addView(headerProgress, progressParams(density));
		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		headerText = newText(context, 15);
		texts.addView(headerText);
		headerTimeText = newText(context, 12);
		headerTimeText.setVisibility(View.GONE);
		texts.addView(headerTimeText);
		headerView.addView(texts);
		// The header is inserted at index 0 during construction, ahead of any inflated children.
		addView(headerView, 0, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, headerHeight));

		footerView = new LinearLayout(context);
		footerView.setOrientation(HORIZONTAL);
		footerView.setGravity(Gravity.CENTER);
		footerProgress = newProgressBar(context, density);
		footerView.addView(footerProgress, progressParams(density));
		footerText = newText(context, 15);
		footerView.addView(footerText);

		// The states are applied once so that the texts are set before the first draw.
		setHeaderState(STATE_NORMAL);
		setFooterState(STATE_NORMAL);
	}

	private static ProgressBar newProgressBar(Context context, float density)
	{
		ProgressBar progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		return progressBar;
	}

	private static LinearLayout.LayoutParams progressParams(float density)
	{
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		params.rightMargin = (int) (10 * density);
		return params;
	}

	private static TextView newText(Context context, int sp)
	{
		TextView textView = new TextView(context);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
		textView.setTextColor(Color.GRAY);
		return textView;
	}

	@Override
	protected void onFinishInflate()
	{
		super.onFinishInflate();
		// The footer is added after inflation so that it comes after the inflated content;
		// onAttachedToWindow covers a view built in code.
		addFooterIfNeeded();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		addFooterIfNeeded();
	}

	private void addFooterIfNeeded()
	{
		// Both callbacks can run, so the parent check keeps the footer from being added twice.
		if (footerView.getParent() == null)
		{
			addView(footerView, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, footerHeight));
		}
	}

	private boolean isContent(View child)
	{
		// Every other visible child counts as content; gone children are neither measured nor laid
		// out.
		return child != headerView && child != footerView && child.getVisibility() != GONE;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// With an exact height, each content child is offered the full height exactly; otherwise
		// the parent's spec is passed through.
		int contentHeightSpec = heightMode == MeasureSpec.EXACTLY ? MeasureSpec.makeMeasureSpec(height,
				MeasureSpec.EXACTLY) : heightMeasureSpec;
		int maxContentHeight = 0;
		int maxContentWidth = 0;
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (isContent(child))
			{
				measureChildWithMargins(child, widthMeasureSpec, 0, contentHeightSpec, 0);
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				maxContentHeight = Math.max(maxContentHeight, child.getMeasuredHeight() + params.topMargin
						+ params.bottomMargin);
				maxContentWidth = Math.max(maxContentWidth, child.getMeasuredWidth() + params.leftMargin
						+ params.rightMargin);
			}
		}
		// Without an exact width, the widest content child including margins decides the width,
		// capped by any at-most limit.
		if (MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.EXACTLY)
		{
			width = MeasureSpec.getMode(widthMeasureSpec) == MeasureSpec.AT_MOST ? Math.min(width,
					maxContentWidth) : maxContentWidth;
		}
		// The height follows the tallest content child in the same way; the header and footer
		// heights never count toward it.
		if (heightMode == MeasureSpec.AT_MOST)
		{
			height = Math.min(height, maxContentHeight);
		}
		else if (heightMode == MeasureSpec.UNSPECIFIED)
		{
			height = maxContentHeight;
		}
		int exactWidth = MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY);
		headerView.measure(exactWidth, MeasureSpec.makeMeasureSpec(headerHeight, MeasureSpec.EXACTLY));
		// The footer is measured and laid out only once it has been added to this view.
		if (footerView.getParent() == this)
		{
			footerView.measure(exactWidth, MeasureSpec.makeMeasureSpec(footerHeight, MeasureSpec.EXACTLY));
		}
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		int width = r - l;
		int height = b - t;
		// The header sits just above the content. At offset 0 it spans -headerHeight to 0 and is
		// out of view; at offset headerHeight it fills the top.
		headerView.layout(0, offset - headerHeight, width, offset);
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (isContent(child))
			{
				MarginLayoutParams params = (MarginLayoutParams) child.getLayoutParams();
				int left = getPaddingLeft() + params.leftMargin;
				// All content children share the same top, shifted by offset, so they overlap as
				// in a FrameLayout.
				int top = offset + getPaddingTop() + params.topMargin;
				child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			}
		}
		if (footerView.getParent() == this)
		{
			// The footer starts at the bottom edge, and a negative offset pulls it up; for
			// example, an offset of -144 shows all of a 144 px footer.
			footerView.layout(0, offset + height, width, offset + height + footerHeight);
		}
	}

	private void setOffset(int newOffset)
	{
		// Only a real change triggers a new layout pass, and that pass repositions everything from
		// offset.
		if (offset != newOffset)
		{
			offset = newOffset;
			requestLayout();
			invalidate();
		}
	}

	/**
	 * 内容中的AdapterView或ScrollView（广度优先）
	 */
	private View findScrollableView()
	{
		// The edge checks use only the first content child that holds an AdapterView or
		// ScrollView.
		for (int i = 0; i < getChildCount(); i++)
		{
			View child = getChildAt(i);
			if (isContent(child))
			{
				View found = findScrollable(child);
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private static View findScrollable(View view)
	{
		// The view itself is checked first, and then each child is searched to its full depth
		// before the next sibling is tried.
		if (view instanceof AdapterView || view instanceof ScrollView)
		{
			return view;
		}
		if (view instanceof ViewGroup)
		{
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++)
			{
				View found = findScrollable(group.getChildAt(i));
				if (found != null)
				{
					return found;
				}
			}
		}
		return null;
	}

	private boolean isContentAtTop()
	{
		View view = findScrollableView();
		if (view instanceof AdapterView)
		{
			AdapterView<?> adapterView = (AdapterView<?>) view;
			// An empty adapter, or one with no rows laid out, counts as at top, so an empty list
			// can still be refreshed.
			if (adapterView.getCount() == 0 || adapterView.getChildCount() == 0)
			{
				return true;
			}
			View first = adapterView.getChildAt(0);
			// Half the touch slop is allowed as tolerance on the first row's top.
			return adapterView.getFirstVisiblePosition() == 0
					&& first.getTop() >= adapterView.getPaddingTop() - touchSlop / 2;
		}
		if (view instanceof ScrollView)
		{
			return view.getScrollY() <= 0;
		}
		// Content with no AdapterView or ScrollView can always be pulled down.
		return true;
	}

	private boolean isContentAtBottom()
	{
		View view = findScrollableView();
		if (view instanceof AdapterView)
		{
			AdapterView<?> adapterView = (AdapterView<?>) view;
			int count = adapterView.getCount();
			if (count == 0 || adapterView.getChildCount() == 0)
			{
				// 没有数据时不加载更多
				return false;
			}
			// The last laid-out row must be the last item and must reach the bottom padding, again
			// within half the touch slop.
			View last = adapterView.getChildAt(adapterView.getChildCount() - 1);
			return adapterView.getLastVisiblePosition() == count - 1
					&& last.getBottom() <= adapterView.getHeight() - adapterView.getPaddingBottom()
							+ touchSlop / 2;
		}
		if (view instanceof ScrollView)
		{
			ScrollView scrollView = (ScrollView) view;
			View child = scrollView.getChildAt(0);
			// A ScrollView is at bottom when its first child's height fits within the scroll
			// position plus the visible height.
			return child != null && child.getMeasuredHeight() <= scrollView.getScrollY() + scrollView.getHeight();
		}
		// Content with no AdapterView or ScrollView never offers load more.
		return false;
	}

	/**
	 * dy方向的拖动是否由本控件处理
	 */
	private boolean isRefreshViewScroll(float dy)
	{
		// No new pull is accepted while either end is refreshing.
		if (headerState == STATE_REFRESHING || footerState == STATE_REFRESHING)
		{
			return false;
		}
		// Besides answering, this records the chosen direction in pullDirection, which
		// onTouchEvent relies on; each direction requires its own listener.
		if (dy > 0 && mOnHeaderRefreshListener != null && isContentAtTop())
		{
			pullDirection = 1;
			return true;
		}
		// Pulling up also requires more data (isLoadMore) and no load already under way.
		if (dy < 0 && mOnFooterRefreshListener != null && isLoadMore && !isLoading && isContentAtBottom())
		{
			pullDirection = -1;
			return true;
		}
		return false;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			pullDirection = 0;
			break;
		case MotionEvent.ACTION_MOVE:
			// dy is measured from the down point, so even a slow drag is taken over once its total
			// travel exceeds the slop.
			float dy = ev.getY() - downY;
			if (Math.abs(dy) > touchSlop && isRefreshViewScroll(dy))
			{
				// lastY is moved here so that the first offset change in onTouchEvent counts only
				// the movement after the takeover.
				lastY = ev.getY();
				return true;
			}
			break;
		default:
			break;
		}
		// Returning false leaves every other event, including taps, to the children.
		return false;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			downY = ev.getY();
			lastY = downY;
			pullDirection = 0;
			// Consuming the down event keeps the following moves coming here when no child took
			// the gesture.
			return true;
		case MotionEvent.ACTION_MOVE:
		{
			float y = ev.getY();
			// When no child took the drag, the direction is decided here using the same slop and
			// edge tests as onInterceptTouchEvent.
			if (pullDirection == 0)
			{
				float dy = y - downY;
				if (Math.abs(dy) <= touchSlop || !isRefreshViewScroll(dy))
				{
					return true;
				}
				lastY = y;
			}
			// Half the finger movement since the last event moves the content; for example, 20 px
			// down adds 10 to offset.
			int delta = (int) ((y - lastY) * PULL_RATIO);
			lastY = y;
			if (pullDirection == 1)
			{
				// Clamped at 0, so pushing a header pull back up stops at closed instead of
				// revealing the footer.
				setOffset(Math.max(0, offset + delta));
				setHeaderState(offset >= headerHeight ? STATE_RELEASE : STATE_PULL);
			}
			else if (pullDirection == -1)
			{
				setOffset(Math.min(0, offset + delta));
				// offset is negative here, so its magnitude is compared; at density 3 the finger
				// must travel about 288 px to reach release.
				setFooterState(-offset >= footerHeight ? STATE_RELEASE : STATE_PULL);
			}
			return true;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			boolean isUp = ev.getActionMasked() == MotionEvent.ACTION_UP;
			if (pullDirection == 1)
			{
				if (isUp && headerState == STATE_RELEASE)
				{
					// headerRefreshing calls the header listener itself.
					headerRefreshing();
				}
				else
				{
					// A cancel, or a lift before the release point, snaps the content back.
					setHeaderState(STATE_NORMAL);
					setOffset(0);
				}
			}
			else if (pullDirection == -1)
			{
				if (isUp && footerState == STATE_RELEASE)
				{
					// footerRefreshing does not call the listener, so the listener is called here.
					footerRefreshing();
					if (mOnFooterRefreshListener != null)
					{
						mOnFooterRefreshListener.onFooterRefresh(this);
					}
				}
				else
				{
					setFooterState(STATE_NORMAL);
					setOffset(0);
				}
			}
			// Reset so the next gesture decides its direction again.
			pullDirection = 0;
			return true;
		}
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	private void setHeaderState(int state)
	{
		headerState = state;
		// The spinner shows only while refreshing. The release and refreshing states have their
		// own texts, and every other state shows the pull text.
		headerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		switch (state)
		{
		case STATE_RELEASE:
			headerText.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			headerText.setText("正在刷新...");
			break;
		default:
			headerText.setText("下拉刷新");
			break;
		}
	}

	private void setFooterState(int state)
	{
		footerState = state;
		footerProgress.setVisibility(state == STATE_REFRESHING ? View.VISIBLE : View.GONE);
		switch (state)
		{
		case STATE_RELEASE:
			footerText.setText("松开加载更多");
			break;
		case STATE_REFRESHING:
			footerText.setText("正在加载...");
			break;
		default:
			footerText.setText("上拉加载更多");
			break;
		}
	}

	/**
	 * 显示“正在刷新”的刷新头并开始刷新（调用OnHeaderRefreshListener）
	 */
	public void headerRefreshing()
	{
		setHeaderState(STATE_REFRESHING);
		// Holding offset at headerHeight keeps the whole header visible while refreshing; callers
		// can use this method to start a refresh without a drag.
		setOffset(headerHeight);
		if (mOnHeaderRefreshListener != null)
		{
			mOnHeaderRefreshListener.onHeaderRefresh(this);
		}
	}

	/**
	 * 显示“正在加载”的加载尾（不调用监听）
	 */
	public void footerRefreshing()
	{
		// isLoading blocks further pull-up loads until onFooterRefreshComplete or
		// setIsLoading(false) clears it.
		isLoading = true;
		setFooterState(STATE_REFRESHING);
		setOffset(-footerHeight);
	}

	/**
	 * 刷新完成，收起刷新头
	 */
	public void onHeaderRefreshComplete()
	{
		onHeaderRefreshComplete(true);
	}

	/**
	 * 刷新完成，收起刷新头
	 * 
	 * @param success
	 *            成功时更新“最近更新”时间
	 */
	public void onHeaderRefreshComplete(boolean success)
	{
		if (success)
		{
			// Formats the time as month-day hour:minute in the default locale.
			headerTimeText.setText("最近更新: "
					+ new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
			headerTimeText.setVisibility(View.VISIBLE);
		}
		setHeaderState(STATE_NORMAL);
		setOffset(0);
	}

	/**
	 * 加载更多完成，收起加载尾
	 */
	public void onFooterRefreshComplete()
	{
		isLoading = false;
		setFooterState(STATE_NORMAL);
		setOffset(0);
	}

	/**
	 * 是否还有更多数据（false时不能上拉加载）
	 */
	public void setIsLoadMore(boolean isLoadMore)
	{
		// This is checked only when a new pull-up starts; a load that is already showing is not
		// hidden.
		this.isLoadMore = isLoadMore;
	}

	/**
	 * 是否正在加载数据（可以在任意线程调用）
	 */
	public void setIsLoading(boolean isLoading)
	{
		this.isLoading = isLoading;
	}

	public void setOnHeaderRefreshListener(OnHeaderRefreshListener listener)
	{
		this.mOnHeaderRefreshListener = listener;
	}

	public void setOnFooterRefreshListener(OnFooterRefreshListener listener)
	{
		this.mOnFooterRefreshListener = listener;
	}

	/**
	 * 下拉刷新的监听
	 */
	public interface OnHeaderRefreshListener
	{
		void onHeaderRefresh(PulltoRefreshGridView view);
	}

	/**
	 * 上拉加载更多的监听
	 */
	public interface OnFooterRefreshListener
	{
		void onFooterRefresh(PulltoRefreshGridView view);
	}
}
