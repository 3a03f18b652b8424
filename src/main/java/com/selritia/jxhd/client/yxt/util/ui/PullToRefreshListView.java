package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 下拉刷新列表：列表在顶部时向下拉出列表头，松开后刷新（OnRefreshListener.onRefresh），
 * 数据加载完后调用 onRefreshComplete() 收起列表头。
 * <p>
 * 列表头是列表的第一个header（位置0），另可在其下放一个占位高度（setPaddingTopForPlaceHolder），
 * 给盖在列表上方的浮动栏留出位置。继承 NLSlideExpandableListView，行可以展开操作区。
 */
public class PullToRefreshListView extends NLSlideExpandableListView
{
	private static final int STATE_DONE = 0;
	private static final int STATE_PULL_TO_REFRESH = 1;
	private static final int STATE_RELEASE_TO_REFRESH = 2;
	private static final int STATE_REFRESHING = 3;

	/** 手指移动距离与列表头拉出距离之比 */
	private static final int RATIO = 2;

	/** 刷新区高度（dp） */
	private static final int HEADER_HEIGHT_DP = 56;

	/** 整个列表头：刷新区 + 占位 */
	private LinearLayout headerView;

	/** 刷新区 */
	private LinearLayout refreshView;

	private ProgressBar progressBar;

	private TextView tipsText;

	private TextView lastUpdatedText;

	/** 占位 */
	private View placeHolderView;

	private int refreshHeight;

	private int state = STATE_DONE;

	private boolean isRefreshable = true;

	/** 正在记录下拉（手指按下时列表在顶部） */
	private boolean isRecording = false;

	/** 本次触摸是否拉出过列表头 */
	private boolean isPulled = false;

	private float startY;

	private OnRefreshListener refreshListener;

	public PullToRefreshListView(Context context)
	{
		super(context);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init(context);
	}

	public PullToRefreshListView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init(context);
	}

	private void init(Context context)
	{
		float density = getResources().getDisplayMetrics().density;
		refreshHeight = (int) (HEADER_HEIGHT_DP * density + 0.5f);

		refreshView = new LinearLayout(context);
		refreshView.setOrientation(LinearLayout.HORIZONTAL);
		refreshView.setGravity(Gravity.CENTER);

		progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleSmall);
		progressBar.setVisibility(View.GONE);
		LinearLayout.LayoutParams progressParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		progressParams.rightMargin = (int) (10 * density);
		refreshView.addView(progressBar, progressParams);

		LinearLayout texts = new LinearLayout(context);
		texts.setOrientation(LinearLayout.VERTICAL);
		texts.setGravity(Gravity.CENTER_HORIZONTAL);
		tipsText = new TextView(context);
		tipsText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
		tipsText.setTextColor(Color.GRAY);
		texts.addView(tipsText);
		lastUpdatedText = new TextView(context);
		lastUpdatedText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
		lastUpdatedText.setTextColor(Color.GRAY);
		lastUpdatedText.setVisibility(View.GONE);
		texts.addView(lastUpdatedText);
		refreshView.addView(texts);

		placeHolderView = new View(context);

		headerView = new LinearLayout(context);
		headerView.setOrientation(LinearLayout.VERTICAL);
		headerView.addView(refreshView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, refreshHeight));
		headerView.addView(placeHolderView, new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, 0));
		headerView.setLayoutParams(new AbsListView.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

		addHeaderView(headerView, null, false);
		setHeaderDividersEnabled(false);
		setState(STATE_DONE);
	}

	/**
	 * 下拉刷新的监听
	 */
	public void setOnRefreshListener(OnRefreshListener refreshListener)
	{
		this.refreshListener = refreshListener;
	}

	/**
	 * 是否允许下拉刷新；不允许时若正在下拉则收起
	 */
	public void setRefreshable(boolean isRefreshable)
	{
		this.isRefreshable = isRefreshable;
		if (!isRefreshable && state != STATE_REFRESHING)
		{
			isRecording = false;
			setState(STATE_DONE);
		}
	}

	public boolean isRefreshable()
	{
		return isRefreshable;
	}

	/**
	 * 在列表头下方留出 px 像素高的占位（浮动栏的高度）
	 */
	public void setPaddingTopForPlaceHolder(int px)
	{
		ViewGroup.LayoutParams params = placeHolderView.getLayoutParams();
		params.height = Math.max(0, px);
		placeHolderView.setLayoutParams(params);
	}

	/**
	 * 显示“正在刷新”并刷新（调用OnRefreshListener），如同用户下拉后松开：ListViewHelper.showPullToRefresh
	 * 以此重新加载列表
	 */
	public void showRefreshState()
	{
		setState(STATE_REFRESHING);
		setSelection(0);
		if (refreshListener != null)
		{
			refreshListener.onRefresh();
		}
	}

	/**
	 * 刷新完成，收起列表头
	 */
	public void onRefreshComplete()
	{
		onRefreshComplete(true);
	}

	/**
	 * 刷新完成，收起列表头
	 * 
	 * @param success
	 *            成功时更新“最近更新”时间
	 */
	public void onRefreshComplete(boolean success)
	{
		if (success)
		{
			lastUpdatedText.setText("最近更新: "
					+ new SimpleDateFormat("MM-dd HH:mm", Locale.getDefault()).format(new Date()));
			lastUpdatedText.setVisibility(View.VISIBLE);
		}
		setState(STATE_DONE);
	}

	public boolean isRefreshing()
	{
		return state == STATE_REFRESHING;
	}

	private void setState(int newState)
	{
		state = newState;
		switch (newState)
		{
		case STATE_PULL_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsText.setText("下拉刷新");
			break;
		case STATE_RELEASE_TO_REFRESH:
			progressBar.setVisibility(View.GONE);
			tipsText.setText("松开刷新");
			break;
		case STATE_REFRESHING:
			progressBar.setVisibility(View.VISIBLE);
			tipsText.setText("正在刷新...");
			setHeaderTopPadding(0);
			break;
		default:
			progressBar.setVisibility(View.GONE);
			tipsText.setText("下拉刷新");
			setHeaderTopPadding(-refreshHeight);
			break;
		}
	}

	private void setHeaderTopPadding(int top)
	{
		headerView.setPadding(headerView.getPaddingLeft(), top, headerView.getPaddingRight(),
				headerView.getPaddingBottom());
	}

	/**
	 * 列表是否在最顶部（列表头完整可见）
	 */
	private boolean isAtTop()
	{
		if (getFirstVisiblePosition() != 0)
		{
			return false;
		}
		View first = getChildAt(0);
		return first == null || first.getTop() >= getPaddingTop();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev)
	{
		if (!isRefreshable || refreshListener == null)
		{
			return super.onTouchEvent(ev);
		}
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
			isPulled = false;
			if (isAtTop())
			{
				isRecording = true;
				startY = ev.getY();
			}
			break;
		case MotionEvent.ACTION_MOVE:
		{
			if (!isRecording && isAtTop())
			{
				isRecording = true;
				startY = ev.getY();
			}
			if (isRecording && state != STATE_REFRESHING)
			{
				int pull = (int) ((ev.getY() - startY) / RATIO);
				if (pull > 0 && isAtTop())
				{
					isPulled = true;
					setState(pull >= refreshHeight ? STATE_RELEASE_TO_REFRESH : STATE_PULL_TO_REFRESH);
					setHeaderTopPadding(pull - refreshHeight);
					// 拉出列表头时不让列表滚动
					return true;
				}
				else if (state != STATE_DONE)
				{
					setState(STATE_DONE);
				}
			}
			break;
		}
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
		{
			isRecording = false;
			if (state == STATE_RELEASE_TO_REFRESH && ev.getActionMasked() == MotionEvent.ACTION_UP)
			{
				setState(STATE_REFRESHING);
				refreshListener.onRefresh();
			}
			else if (state == STATE_PULL_TO_REFRESH || state == STATE_RELEASE_TO_REFRESH)
			{
				setState(STATE_DONE);
			}
			if (isPulled)
			{
				isPulled = false;
				// 下拉后松手不是点击：列表收到的是取消
				MotionEvent cancel = MotionEvent.obtain(ev);
				cancel.setAction(MotionEvent.ACTION_CANCEL);
				super.onTouchEvent(cancel);
				cancel.recycle();
				return true;
			}
			break;
		}
		default:
			break;
		}
		return super.onTouchEvent(ev);
	}

	/**
	 * 下拉刷新的监听
	 */
	public interface OnRefreshListener
	{
		void onRefresh();
	}
}
