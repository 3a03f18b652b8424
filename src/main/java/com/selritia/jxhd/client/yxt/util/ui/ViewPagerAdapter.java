/*
 * Pager adapter that shows a list of views and, when cycling is on with at least three views,
 * fakes endless swiping by reporting size × 1000 pages and mapping page p to view p % size.
 * getCount returns the count last reported and posts syncCount to the main thread when isCycle or
 * the list size changes, and notifyDataSetChanged refreshes the reported value. A view can sit on
 * only one page, so instantiateItem moves it out of its old parent and records its newest page;
 * destroyItem then leaves it in place when that page is a newer one. The class also selects pages
 * by view index, re-sends onPageSelected, and replaces ViewPager's scroller through reflection.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * 以View列表为页面的PagerAdapter，构造时绑定到ViewPager。
 * <p>
 * isCycle（默认true）时页面可以无限循环滑动：页码为 视图个数 × CYCLE_TIMES，页码 % 视图个数 即视图下标，
 * 所以调用者在 onPageSelected 中用 position % size 取下标。一个视图同一时刻只能在一个页面上，
 * 所以至少3个视图才循环（两条公告时 NLAdvertiseView 复制成4条）。
 * isCycle 可以在构造之后修改：页数的变化在下一次使用前（或主线程下一个消息）通过 notifyDataSetChanged 生效。
 */
public class ViewPagerAdapter extends PagerAdapter
{
	private static final String TAG = "ViewPagerAdapter";

	/** 循环时页数为视图个数的倍数 */
	private static final int CYCLE_TIMES = 1000;

	/** 页面切换的固定滚动时间（毫秒） */
	private static final int SCROLL_DURATION = 400;

	/** 是否循环滑动 */
	public boolean isCycle = true;

	/** 当前页面对应的视图下标（标签页下标） */
	public int cureentRadioButtontIndex = 0;

	private List<View> views;

	private ViewPager viewPager;

	/** 已报告给ViewPager的页数，-1 表示尚未报告 */
	private int reportedCount = -1;

	private boolean isSyncPosted = false;

	/** 视图 -> 当前所在的页码 */
	private IdentityHashMap<View, Integer> attachedPositions = new IdentityHashMap<View, Integer>();

	private Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * Clears the flag first so a later change can post again, then syncs.
	 */
	private Runnable syncRunnable = new Runnable()
	{
		@Override
		public void run()
		{
			isSyncPosted = false;
			syncCount();
		}
	};

	public ViewPagerAdapter(List<View> views, ViewPager viewPager)
	{
		this.views = views;
		this.viewPager = viewPager;
		if (viewPager != null)
		{
			viewPager.setAdapter(this);
		}
		// 调用者常在构造后修改isCycle，在首次布局前同步页数
		postSync();
	}

	/**
	 * 是否真正循环：需要isCycle且至少3个视图
	 */
	private boolean isCycleEnabled()
	{
		return isCycle && views != null && views.size() > 2;
	}

	private int computeCount()
	{
		int size = views == null ? 0 : views.size();
		// E.g. 5 views with cycling report 5000 pages; 2 views always report 2.
		return isCycleEnabled() ? size * CYCLE_TIMES : size;
	}

	private void postSync()
	{
		if (!isSyncPosted)
		{
			isSyncPosted = true;
			handler.post(syncRunnable);
		}
	}

	/**
	 * 页数（isCycle或视图个数）变化后通知ViewPager
	 */
	private void syncCount()
	{
		// Does nothing before the first getCount, since no value has been reported to correct.
		if (reportedCount >= 0 && computeCount() != reportedCount)
		{
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount()
	{
		int count = computeCount();
		if (reportedCount < 0)
		{
			reportedCount = count;
		}
		else if (count != reportedCount)
		{
			// ViewPager要求页数变化必须经过notifyDataSetChanged，这里先返回旧值，随后再通知
			postSync();
		}
		return reportedCount;
	}

	@Override
	public void notifyDataSetChanged()
	{
		reportedCount = computeCount();
		super.notifyDataSetChanged();
	}

	@Override
	public boolean isViewFromObject(View view, Object object)
	{
		// Each page object is the view itself.
		return view == object;
	}

	/**
	 * POSITION_NONE makes ViewPager re-instantiate every page on notify, so each view is placed
	 * again under the new count.
	 */
	@Override
	public int getItemPosition(Object object)
	{
		// 页数变化时重新放置所有视图
		return POSITION_NONE;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position)
	{
		int size = views.size();
		// An empty list yields no page object.
		if (size == 0)
		{
			return null;
		}
		// E.g. with 3 views, page 3001 shows view 1; detaching the view from its current parent
		// first lets it move when the page window shifts.
		View view = views.get(position % size);
		ViewParent parent = view.getParent();
		if (parent instanceof ViewGroup)
		{
			((ViewGroup) parent).removeView(view);
		}
		container.addView(view);
		// Replaces any older page number for this view; destroyItem compares against it.
		attachedPositions.put(view, position);
		return view;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (!(object instanceof View))
		{
			return;
		}
		View view = (View) object;
		Integer attachedPosition = attachedPositions.get(view);
		// 循环时同一视图可能已被放到新页码上，此时不移除
		if (attachedPosition == null || attachedPosition == position)
		{
			container.removeView(view);
			attachedPositions.remove(view);
		}
	}

	/**
	 * 记录当前标签页下标
	 */
	public void setCureentRadioButtontIndex(int index)
	{
		this.cureentRadioButtontIndex = index;
	}

	/**
	 * 切换到第index个视图（平滑滚动）
	 */
	public void setViewPagesetCurrentItem(int index)
	{
		setViewPagesetCurrentItem(false, index);
	}

	/**
	 * 切换到第index个视图
	 * 
	 * @param isDirect
	 *            true：直接跳转，不滚动经过中间的页面
	 * @param index
	 *            视图下标
	 */
	public void setViewPagesetCurrentItem(boolean isDirect, int index)
	{
		if (viewPager == null || views == null || views.size() == 0)
		{
			return;
		}
		// Synced first, so reportedCount matches the cycle setting before a target is computed.
		syncCount();
		int size = views.size();
		if (index < 0 || index >= size)
		{
			return;
		}
		int target = index;
		if (isCycleEnabled())
		{
			// 循环时走最近的方向，例如4个视图从下标3到下标0是向后一页
			int current = viewPager.getCurrentItem();
			// E.g. size 4, current 2003 (index 3), index 0: delta -3 is below -1, so adding 4
			// gives 1 and the target is 2004.
			int delta = index - current % size;
			// For even sizes a tie goes forward: with size 4, delta 2 stays 2 and delta -2 becomes
			// 2.
			if (delta > size / 2)
			{
				delta -= size;
			}
			else if (delta < -((size - 1) / 2))
			{
				delta += size;
			}
			target = current + delta;
			// Falls back to the raw index when the step would leave the reported page range.
			if (target < 0 || target >= reportedCount)
			{
				target = index;
			}
		}
		cureentRadioButtontIndex = index;
		// isDirect true turns smooth scrolling off.
		viewPager.setCurrentItem(target, !isDirect);
	}

	/**
	 * 显示第一个视图
	 * 
	 * @param isNotify
	 *            true：即使已经在该页，也通知ViewPager的OnPageChangeListener.onPageSelected，
	 *            调用者据此加载第一页的数据
	 */
	public void setFirstViewPage(boolean isNotify)
	{
		if (viewPager == null || views == null || views.size() == 0)
		{
			return;
		}
		syncCount();
		// 循环时从中间开始，两个方向都能滑动；起始页码是视图个数的倍数，即下标0
		int first = isCycleEnabled() ? views.size() * (CYCLE_TIMES / 2) : 0;
		cureentRadioButtontIndex = 0;
		if (viewPager.getCurrentItem() != first)
		{
			// 页码改变时ViewPager自己通知onPageSelected
			viewPager.setCurrentItem(first, false);
		}
		else if (isNotify)
		{
			dispatchPageSelected(first);
		}
	}

	/**
	 * ViewPager在当前页上不会再通知onPageSelected，这里直接通知它的监听器
	 */
	@SuppressWarnings("unchecked")
	private void dispatchPageSelected(int position)
	{
		// Reads ViewPager's private single listener and listener list by field name; a missing
		// field or access failure is logged and stops the dispatch.
		try
		{
			Field single = ViewPager.class.getDeclaredField("mOnPageChangeListener");
			single.setAccessible(true);
			ViewPager.OnPageChangeListener listener = (ViewPager.OnPageChangeListener) single.get(viewPager);
			if (listener != null)
			{
				listener.onPageSelected(position);
			}
			Field multi = ViewPager.class.getDeclaredField("mOnPageChangeListeners");
			multi.setAccessible(true);
			List<ViewPager.OnPageChangeListener> listeners = (List<ViewPager.OnPageChangeListener>) multi.get(viewPager);
			if (listeners != null)
			{
				for (int i = 0; i < listeners.size(); i++)
				{
					ViewPager.OnPageChangeListener l = listeners.get(i);
					// Skips the single listener if it is also in the list, so it is not told
					// twice.
					if (l != null && l != listener)
					{
						l.onPageSelected(position);
					}
				}
			}
		}
		catch (Exception e)
		{
			Log.e(TAG, "dispatchPageSelected", e);
		}
	}

	/**
	 * 修改ViewPager的滚动速度：整页滚动使用固定时间
	 */
	public void setViewPagerScrollSpeed()
	{
		if (viewPager == null)
		{
			return;
		}
		try
		{
			// Replaces the private mScroller with a FixedSpeedScroller that uses ViewPager's own
			// static interpolator, so only the duration changes and the easing stays the same.
			Field mScroller = ViewPager.class.getDeclaredField("mScroller");
			mScroller.setAccessible(true);
			Field mInterpolator = ViewPager.class.getDeclaredField("sInterpolator");
			mInterpolator.setAccessible(true);
			Interpolator interpolator = (Interpolator) mInterpolator.get(null);
			mScroller.set(viewPager, new FixedSpeedScroller(viewPager.getContext(), interpolator));
		}
		catch (Exception e)
		{
			Log.e(TAG, "setViewPagerScrollSpeed", e);
		}
	}

	/**
	 * 固定滚动时间的Scroller
	 */
	private static class FixedSpeedScroller extends Scroller
	{
		/**
		 * Built with the caller's interpolator and used only through setViewPagerScrollSpeed.
		 */
		public FixedSpeedScroller(Context context, Interpolator interpolator)
		{
			super(context, interpolator);
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy, int duration)
		{
			// Raised to at least SCROLL_DURATION: a 250 ms request runs 400 ms, while longer
			// requests keep their length.
			super.startScroll(startX, startY, dx, dy, Math.max(duration, SCROLL_DURATION));
		}

		@Override
		public void startScroll(int startX, int startY, int dx, int dy)
		{
			// The four-argument form would use Scroller's default duration; here it is fixed at
			// SCROLL_DURATION.
			super.startScroll(startX, startY, dx, dy, SCROLL_DURATION);
		}
	}
}
