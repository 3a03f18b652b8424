/*
 * Pager adapter that shows one detail fragment per record of a PageDataSerializable and loads
 * records that are not yet in the list when their page is selected. The constructor clamps the
 * intent position into range, installs itself as adapter and page listener, dismisses the progress
 * dialog and runs onPageSelected for the starting page. getCount keeps returning the count last
 * reported to ViewPager and posts a notifyDataSetChanged when the record count changes, since
 * ViewPager throws on an unnotified count change. onPageSelected either calls refreshView at once
 * or fetches the record on a background thread, and blocks swiping through isNeedWait until the
 * result is posted back.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.ViewGroup;

import com.selritia.jxhd.client.yxt.activity.BaseFragmentActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.util.Utils;

/**
 * 详情页的ViewPager适配器：每条记录一页（NLDetailFragment），页数为记录总数，
 * 未加载的记录在滑到时通过 PageDataSerializable.get(position) 加载（LoadMordDataListener）。
 * <p>
 * 构造时绑定到ViewPager，并显示intent参数 position 指定的页；列表页打开详情前弹出的“数据加载中”对话框在此关闭。
 * 每次切换页面（包括第一页）在该页记录可用后调用 refreshView()。
 */
public abstract class ViewPageFragmentStatePageAdapter extends FragmentStatePagerAdapter
		implements ViewPager.OnPageChangeListener
{
	private static final String TAG = "ViewPageFragmentAdapter";

	private ViewPager pager;

	private PageDataSerializable pageData;

	private Fragment mCurrentFragment;

	/** 正在加载当前页的记录 */
	private volatile boolean isNeedWait = false;

	/** 已报告给ViewPager的页数，-1 表示尚未报告 */
	private int reportedCount = -1;

	/**
	 * Keeps at most one pending count sync posted at a time.
	 */
	private boolean isSyncPosted = false;

	private Handler mainHandler = new Handler(Looper.getMainLooper());

	public ViewPageFragmentStatePageAdapter(BaseFragmentActivity pagerActivity,
			ViewPager pager, PageDataSerializable pageData)
	{
		super(pagerActivity.getSupportFragmentManager());
		this.pager = pager;
		this.pageData = pageData;

		// Clamped to [0, count-1]; e.g. position 12 with 10 records becomes 9, and with 0 records
		// count-1 is -1, which the second check raises back to 0.
		int position = 0;
		if (pagerActivity.getIntent() != null)
		{
			position = pagerActivity.getIntent().getIntExtra("position", 0);
		}
		int count = getCount();
		if (position >= count)
		{
			position = count - 1;
		}
		if (position < 0)
		{
			position = 0;
		}

		pager.setAdapter(this);
		pager.setCurrentItem(position, false);
		// 替换之前的适配器（删除后重建）的监听
		pager.setOnPageChangeListener(this);

		// 列表页打开详情前显示的“数据加载中”
		Utils.dismissProgressDialog();

		// Runs the same load-or-refresh path for the start page that later page changes take.
		onPageSelected(pager.getCurrentItem());
	}

	/** 新建一页 */
	public abstract Fragment getFragment();

	/** 当前页切换后（该页的记录已可用）更新页面外的视图 */
	public abstract void refreshView();

	private int computeCount()
	{
		if (pageData == null)
		{
			return 0;
		}
		// The larger of the declared total and the loaded list size, so pages exist for records
		// not fetched yet.
		return Math.max(pageData.recordCount, NLDetailFragment.getListSize(pageData));
	}

	@Override
	public int getCount()
	{
		int count = computeCount();
		// The first call fixes the reported count; e.g. reported 20, list grows to 40: this still
		// returns 20 and posts one task whose notify makes 40 the reported count.
		if (reportedCount < 0)
		{
			reportedCount = count;
		}
		else if (count != reportedCount && !isSyncPosted)
		{
			// 加载更多后总数可能变化，ViewPager要求经过notifyDataSetChanged
			isSyncPosted = true;
			mainHandler.post(new Runnable()
			{
				@Override
				public void run()
				{
					isSyncPosted = false;
					// Checked again because a notify may already have run before this task.
					if (computeCount() != reportedCount)
					{
						notifyDataSetChanged();
					}
				}
			});
		}
		return reportedCount;
	}

	@Override
	public void notifyDataSetChanged()
	{
		// Updated before super, so the ViewPager's re-query during notification sees the new
		// count.
		reportedCount = computeCount();
		super.notifyDataSetChanged();
	}

	@Override
	public Fragment getItem(int position)
	{
		// Each new NLDetailFragment gets its position and the shared page data; other fragment
		// types are returned as they are.
		Fragment fragment = getFragment();
		if (fragment instanceof NLDetailFragment)
		{
			((NLDetailFragment) fragment).setPosition(position);
			((NLDetailFragment) fragment).setPageData(pageData);
		}
		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object)
	{
		if (object == mCurrentFragment)
		{
			// Cleared so getCurrentFragment does not return a fragment that is being destroyed.
			mCurrentFragment = null;
		}
		super.destroyItem(container, position, object);
	}

	@Override
	public void setPrimaryItem(ViewGroup container, int position, Object object)
	{
		super.setPrimaryItem(container, position, object);
		mCurrentFragment = (Fragment) object;
	}

	/**
	 * 当前显示的页
	 */
	public Fragment getCurrentFragment()
	{
		return mCurrentFragment;
	}

	/**
	 * 当前页是否加载出错
	 */
	public boolean isCurrentFragmentError()
	{
		return mCurrentFragment instanceof NLDetailFragment
				&& ((NLDetailFragment) mCurrentFragment).isError();
	}

	/**
	 * 是否正在加载当前页的记录（此时不允许滑动）
	 */
	public boolean isNeedWait()
	{
		return isNeedWait;
	}

	/**
	 * 从分页数据中删除当前记录
	 * 
	 * @return 删除后应显示的位置；没有记录时返回 -1
	 */
	public int getPositionForDelete()
	{
		// Changes the shared page data: removes the current record when it is loaded, decrements
		// recordCount, then keeps the index or clamps it to the new last page; e.g. deleting index
		// 4 of 5 returns 3. The pager itself is not notified here.
		int position = pager.getCurrentItem();
		if (pageData == null)
		{
			return -1;
		}
		if (pageData.list != null && position < pageData.list.size())
		{
			pageData.list.remove(position);
		}
		if (pageData.recordCount > 0)
		{
			pageData.recordCount--;
		}
		int count = computeCount();
		if (count <= 0)
		{
			return -1;
		}
		return Math.min(position, count - 1);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
	{
	}

	@Override
	public void onPageScrollStateChanged(int state)
	{
	}

	@Override
	public void onPageSelected(final int position)
	{
		// Ignores positions past the data, such as a selection left over from before a delete.
		if (position >= computeCount())
		{
			return;
		}
		// A record that is already loaded (or no page data) is refreshed at once on the calling
		// thread.
		if (position < NLDetailFragment.getListSize(pageData) || pageData == null)
		{
			doRefreshView();
			return;
		}
		// 记录尚未加载：后台加载，完成前不允许继续滑动
		isNeedWait = true;
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				boolean loaded = false;
				try
				{
					// Locks on the page data, so loads started by quick successive selections run
					// one after another.
					synchronized (pageData)
					{
						pageData.get(position);
					}
					loaded = true;
				}
				catch (Exception e)
				{
					Log.e(TAG, "load item " + position, e);
				}
				finally
				{
					final boolean isLoaded = loaded;
					// Posted to the main thread because isNeedWait, the pager and refreshView are
					// all used there.
					mainHandler.post(new Runnable()
					{
						@Override
						public void run()
						{
							isNeedWait = false;
							// 加载失败时只在isLoadMoreError下通知（refreshView可据此显示出错），
							// 否则refreshView会在主线程再次加载
							if (pager.getCurrentItem() == position && (isLoaded || pageData.isLoadMoreError))
							{
								doRefreshView();
							}
						}
					});
				}
			}
		}).start();
	}

	private void doRefreshView()
	{
		try
		{
			// Exceptions from the subclass are logged, so they do not escape onPageSelected or the
			// posted task.
			refreshView();
		}
		catch (Exception e)
		{
			Log.e(TAG, "refreshView", e);
		}
	}
}
