/*
 * Keeps an outer container from taking over a swipe that starts on this pager: each touch passing
 * through dispatchTouchEvent first asks the parent to stop intercepting, and that request is
 * released when the finger lifts or the gesture is cancelled.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * 嵌在另一个ViewPager（mParnetViewPager）页面中的ViewPager：
 * 手指在本控件上滑动时父ViewPager不拦截触摸事件，松手后恢复。
 */
public class NLViewPager extends ViewPager
{
	/** 父视图（外层ViewPager），可以为null */
	public ViewPager mParnetViewPager;

	public NLViewPager(Context context)
	{
		super(context);
	}

	public NLViewPager(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev)
	{
		switch (ev.getActionMasked())
		{
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			disallowParentIntercept(true);
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			disallowParentIntercept(false);
			break;
		default:
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private void disallowParentIntercept(boolean disallow)
	{
		// When mParnetViewPager is set, it receives the request; otherwise the request goes to the
		// direct view parent.
		if (mParnetViewPager != null)
		{
			mParnetViewPager.requestDisallowInterceptTouchEvent(disallow);
		}
		else if (getParent() != null)
		{
			getParent().requestDisallowInterceptTouchEvent(disallow);
		}
	}
}
