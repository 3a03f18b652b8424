/*
 * Loads paged data into a ListView. Each page is fetched from a ListViewListener on a background
 * thread and posted to a Handler on the creating thread. That Handler builds or extends the inner
 * ListViewAdapter, advances pageNum, and swaps footer rows: a "loading more" row, or an empty or
 * error row. Flags such as isPullToRefresh, isLoadingMoreData, isShowNoDataBackgroup and
 * isShowLoadingMoreData are shared between the workers, the Handler and the footer helpers. The
 * expected order is to set the list, listener and layout (plus any header or action ids), then
 * call bindData; scrolling to the footer then triggers loadMoreData, and refreshData restarts from
 * page 1.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.NLSlideExpandableListView.OnActionClickListener;
import com.selritia.jxhd.client.yxt.util.ui.PullToRefreshListView.OnRefreshListener;
import com.selritia.jxhd.client.yxt.util.ui.PulltoRefreshGridView.OnHeaderRefreshListener;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListHeadersAdapter;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListHeadersListView;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

/**
 * ListView操作
 */
public class ListViewHelper implements OnItemClickListener, OnScrollListener
{

	/**
	 * setListView installs the pull-to-refresh callbacks on this list, and most methods
	 * dereference it without a null check, so it must be set before bindData.
	 */
	protected ListView listView;

	protected Activity activity;

	/**
	 * Supplies each page through getPageData(pageSize, pageNum) on a worker thread and fills row
	 * views. It also receives clicks with header-adjusted positions, and may additionally
	 * implement OnActionClickListener or StickyListViewListener.
	 */
	protected ListViewListener listener;

	// 设置pagedata
	protected ListViewAdapter adapter;

	/**
	 * Layout resource inflated by ListViewAdapter.getView whenever no recycled row view is passed
	 * in.
	 */
	protected int layoutItemId;

	/**
	 * Footer rows built lazily, loadingLayout by initSearchControl and noDataLayout by
	 * initNodataBackground, then reused. addFooterView and removeFooterView tell them apart by
	 * identity.
	 */
	protected LinearLayout loadingLayout, noDataLayout;

	/**
	 * Image inside the empty footer; addClickListener switches its drawable and its tap handler
	 * between the reloadable error state and the plain empty state.
	 */
	protected ImageView noDataRefresh;

	protected ProgressBar progressBar;

	protected View viewPageBar;

	/**
	 * Set only when the list's parent is a PulltoRefreshGridView; refresh completion is then
	 * reported to this parent instead of to the list.
	 */
	private PulltoRefreshGridView parentPullToRefresh;

	/**
	 * When false, a bound page never attaches the loading footer and scrolling to the end never
	 * fetches another page.
	 */
	private boolean isloadmore = true;

	/**
	 * getPageSize raises this to 24 on non-phone devices, but only while it still equals 12, so
	 * any other value passed to setPageSize is kept.
	 */
	protected int pageSize = 12;
	/**
	 * Next page to request, starting at 1. refreshData resets it, and the Handler increments it
	 * after each bound page, so a value of 2 after binding marks a first-page result.
	 */
	protected int pageNum = 1;

	/**
	 * Index computed in onScroll from the visible range after subtracting header and footer rows;
	 * it equals the adapter count when the footer is the last visible row.
	 */
	protected int lastItem = 0;
	protected boolean divider = true;
	/**
	 * Together with isShowPullToRefreshAppMsg, decides whether an empty first page also shows a
	 * toast.
	 */
	public boolean isShowNoData = true;
	/**
	 * Tracks whether noDataLayout is attached as a footer; addFooterView and removeFooterView skip
	 * the add or remove based on it, so it must match the real footer state.
	 */
	public boolean isShowNoDataBackgroup = false;

	// 列表高度 = 总数据高度
	public boolean isBasedOnChildren = false;

	/**
	 * Tracks whether loadingLayout is attached; it stops the same footer from being added twice or
	 * removed when absent.
	 */
	protected boolean isShowLoadingMoreData = false;

	// 加载异常
	protected boolean isLoadMoreDataException = false;

	// 正在加载更多数据
	protected boolean isLoadingMoreData = false;

	// 下拉
	protected boolean isPullToRefresh = false;
	/**
	 * Controls whether the success message and the empty toast appear; reset to true after each
	 * pull refresh completes successfully.
	 */
	public boolean isShowPullToRefreshAppMsg = true;

	/**
	 * Once set, every position reported by the ListView is shifted down one extra row before it is
	 * used as a data index.
	 */
	public boolean isAddHeader = false;
	public boolean goBottom = false;

	/**
	 * Stores only the activity; the list, item layout and listener must be given through setters
	 * before bindData is called.
	 */
	public ListViewHelper(Activity activity)
	{
		this.activity = activity;
	}

	public ListViewHelper(Activity activity, int layoutItemId,
			ListView listView, ListViewListener listener)
	{
		this.activity = activity;
		this.layoutItemId = layoutItemId;
		this.listener = listener;
		setListView(listView);
	}

	public boolean isIsloadmore()
	{
		return isloadmore;
	}

	public void setIsloadmore(boolean isloadmore)
	{
		this.isloadmore = isloadmore;
	}

	public boolean isDivider()
	{
		return divider;
	}

	public void setDivider(boolean divider)
	{
		this.divider = divider;
	}

	public void refreshList()
	{
		refreshList(goBottom);
	}

	/**
	 * For in-place data changes. An adapter left empty posts 100, so the Handler shows the empty
	 * footer and drops the adapter; a non-empty one removes an empty footer still on display.
	 */
	public void refreshList(boolean goBottom)
	{
		if (adapter != null)
		{
			adapter.notifyDataSetChanged();

			if (adapter.isEmpty())
			{
				updateHandler.sendEmptyMessage(100);
			}
		}

		if (goBottom && listView != null)
			listView.setSelection(listView.getBottom());

		if (isShowNoDataBackgroup && listView != null
				&& adapter != null && !adapter.isEmpty())
		{
			// removeFooterView clears the flag only when the list's adapter is a
			// HeaderViewListAdapter, so it is also cleared here unconditionally.
			removeFooterView(noDataLayout);

			isShowNoDataBackgroup = false;
		}
	}

	public void showPullToRefresh(boolean isShowPullToRefreshAppMsg)
	{
		// Shows the refreshing header programmatically. The message flag is stored only when a
		// pull-to-refresh widget exists, and it governs the messages shown when that refresh
		// finishes.
		if (isPullToRefreshListView())
		{
			((PullToRefreshListView) listView).showRefreshState();
			this.isShowPullToRefreshAppMsg = isShowPullToRefreshAppMsg;
		}
		else if (isParentPullToRefresh() && parentPullToRefresh != null)
		{
			parentPullToRefresh.headerRefreshing();
			this.isShowPullToRefreshAppMsg = isShowPullToRefreshAppMsg;
		}
	}

	public void showProgressDialog()
	{
		Utils.showProgressDialog(activity);
	}

	public void setListView(ListView listView)
	{
		this.listView = listView;

		// Both refresh callbacks go through pullToRefreshData(false), which reloads page 1 without
		// the progress dialog.
		if (isPullToRefreshListView())// 下拉刷新
		{
			((PullToRefreshListView) this.listView)
					.setOnRefreshListener(new OnRefreshListener()
					{
						public void onRefresh()
						{
							pullToRefreshData(false);
						}
					});
		}

		if (isParentPullToRefresh())// 父下拉刷新
		{
			// The cast relies on the isParentPullToRefresh check just above.
			parentPullToRefresh = (PulltoRefreshGridView) listView.getParent();
			parentPullToRefresh
					.setOnHeaderRefreshListener(new OnHeaderRefreshListener()
					{

						@Override
						public void onHeaderRefresh(PulltoRefreshGridView view)
						{
							pullToRefreshData(false);
						}
					});
		}
	}

	public void addListViewHeader(View headerView)
	{
		// Setting isAddHeader makes getItemLocation, onItemClick, onActionClick and onScroll
		// subtract one more row.
		if (headerView != null && listView != null)
		{
			listView.addHeaderView(headerView);
			isAddHeader = true;
		}
	}

	/**
	 * Read by the ListViewAdapter constructor. If the listener is an OnActionClickListener and
	 * both toggle and expandable ids are nonzero, the list is cast to NLSlideExpandableListView,
	 * so set these before bindData and only for such lists.
	 */
	public int toggleViewId, expandableViewId, stateViewId;

	/**
	 * 操作
	 * 
	 * @param itemToggleviewId
	 * @param itemExpandableviewId
	 * @param itemStateviewId
	 */
	public void addOnActionClickListener(int itemToggleviewId,
			int itemExpandableviewId, int itemStateviewId)
	{
		toggleViewId = itemToggleviewId;
		expandableViewId = itemExpandableviewId;
		stateViewId = itemStateviewId;
	}

	public void setItemActionListener(int... buttonIds)
	{
		// Does nothing unless both the list and the listener have the required types.
		if (listView != null && listener != null
				&& listView instanceof NLSlideExpandableListView
				&& listener instanceof OnActionClickListener)
		{
			((NLSlideExpandableListView) listView)
					.setItemActionListener((OnActionClickListener) listener,
							buttonIds);
		}
	}

	/**
	 * The helper stays registered as the list's scroll listener, runs its own load-more check
	 * first, then forwards each event here and logs any exception it throws.
	 */
	protected OnScrollListener mOnScrollListener;

	public void setOnScrollListener(OnScrollListener l)
	{
		mOnScrollListener = l;
		if (listView != null)
		{
			listView.setOnScrollListener(this);
		}
	}

	public ListView getListView()
	{
		return this.listView;
	}

	/**
	 * @param layoutItemId
	 *            the layoutItemId to set
	 */
	public void setLayoutItemId(int layoutItemId)
	{
		this.layoutItemId = layoutItemId;
	}

	public PageData getPageData()
	{
		return adapter == null ? null : adapter.getPageData();
	}

	public Object getPageDataItem(int location)
	{
		return adapter == null ? null : adapter.getPageDataItem(location);
	}

	public int getItemLocation(int position)
	{
		// Maps a ListView position to a data index. Example: a pull-to-refresh list with an added
		// header turns position 5 into 5-1-1 = 3.
		if (isPullToRefreshListView())
			position -= 1;

		return isAddHeader ? position - 1 : position;
	}

	public boolean removePageDataItem(Object obj)
	{
		// Removes the item and lowers the record count so isCanLoadMore compares against the
		// smaller total; the adapter is not notified here, so callers follow with refreshList.
		boolean flag = false;
		try
		{
			PageData mPageData = getPageData();
			if (mPageData != null)
			{
				flag = mPageData.getList().remove(obj);
				if (flag)
				{
					mPageData.decreaseRecordCount();
				}
			}
		}
		catch (Exception e)
		{
			Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
		}

		return flag;
	}

	/**
	 * @param listener
	 *            the listener to set
	 */
	public void setListener(ListViewListener listener)
	{
		this.listener = listener;
	}

	public ListViewListener getListener()
	{
		return listener;
	}

	protected void loadMoreData()
	{
		// isLoadingMoreData blocks overlapping fetches. Message 104, sent in the finally block,
		// clears it on the main thread even after a failure. A successful page goes through
		// message 0, the same path as a first load, so it is appended and pageNum advances.
		if (!isLoadingMoreData)
		{
			isLoadingMoreData = true;

			new Thread(new Runnable()
			{
				public void run()
				{
					try
					{
						// Set when the listener returns null or throws; a tap on the loading
						// footer then retries the load once.
						isLoadMoreDataException = false;

						if (listener != null)
						{
							PageData data = listener.getPageData(
									getPageSize(), pageNum);

							if (data != null)
							{
								updateHandler.sendMessage(updateHandler
										.obtainMessage(0, data));
							}
							else
							{
								isLoadMoreDataException = true;
							}
						}
					}
					catch (Exception e)
					{
						isLoadMoreDataException = true;
						Tools.printStackTrace(
								ListViewHelper.class.getSimpleName(), e);
					}
					finally
					{
						Utils.dismissProgressDialog();
						updateHandler.sendEmptyMessage(104);
					}
				}
			}).start();
		}
	}

	public void initSearchControl()
	{
		// Replaces the empty footer with the loading footer. The layout is built only on the first
		// call; later calls just re-attach it.
		removeFooterView(noDataLayout);

		if (loadingLayout != null)
		{
			addFooterView(loadingLayout);
		}
		else
		{
			// Taps on any part of the footer retry only after a failed load-more; otherwise they
			// do nothing.
			android.view.View.OnClickListener mOnClickListener = new OnClickListener()
			{
				public void onClick(View v)
				{
					if (isLoadMoreDataException)
					{
						isLoadMoreDataException = false;
						loadMoreData();
					}
				}
			};

			LinearLayout searchLayout = new LinearLayout(activity);
			searchLayout.setMinimumHeight(80);
			searchLayout.setOrientation(LinearLayout.HORIZONTAL);

			progressBar = new ProgressBar(activity, null,
					android.R.attr.progressBarStyleSmall);
			progressBar
					.setIndeterminateDrawable(ApplicationUtils
							.getAppInstance()
							.getResources()
							.getDrawable(
									R.drawable.pb_loading));
			progressBar.setPadding(0, 0, 0, 0);

			searchLayout.addView(progressBar, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			TextView textView = new TextView(activity);
			textView.setText(org.bunny.myqq.R.dimen.abc_dropdownitem_icon_width);
			textView.setTextColor(ApplicationUtils
					.getAppInstance()
					.getResources()
					.getColorStateList(
							R.color.load_more_data));
			textView.setGravity(Gravity.CENTER_VERTICAL);

			searchLayout.addView(textView, new LinearLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			searchLayout.setGravity(Gravity.CENTER);

			loadingLayout = new LinearLayout(activity);
			loadingLayout.addView(searchLayout, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			loadingLayout.setGravity(Gravity.CENTER);

			searchLayout.setOnClickListener(mOnClickListener);
			progressBar.setOnClickListener(mOnClickListener);
			loadingLayout.setOnClickListener(mOnClickListener);
			textView.setOnClickListener(mOnClickListener);

			addFooterView(loadingLayout);

			// Registers the helper for scroll events so that reaching the footer can trigger
			// loadMoreData.
			listView.setOnScrollListener(this);
		}
	}

	public void initNodataBackground()
	{
		// Replaces the loading footer with the empty-state footer, building it once. Its height is
		// the list's laid-out height, or two thirds of the screen when the list is not measured
		// yet (1920 px gives 1280).
		removeFooterView(loadingLayout);

		if (noDataLayout != null)
		{
			addFooterView(noDataLayout);
		}
		else
		{
			LinearLayout content = new LinearLayout(activity);
			content.setOrientation(LinearLayout.HORIZONTAL);
			content.setGravity(Gravity.CENTER);

			noDataRefresh = new ImageView(activity);
			content.addView(noDataRefresh, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));

			noDataLayout = new LinearLayout(activity);
			noDataLayout.addView(content, new LinearLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, listView.getHeight() != 0 ? listView.getHeight() : ApplicationUtils.getScreenHeight()*2/3));

			noDataLayout.setGravity(Gravity.CENTER);

			addFooterView(noDataLayout);

			listView.setOnScrollListener(this);
			// 去掉分割线
			listView.setDivider(null);
		}
	}

	private void addClickListener(boolean isRefresh)
	{
		// In the error state (true), tapping the footer or its image reloads with a progress
		// dialog, and pull-to-refresh stays off until removeFooterView drops the empty footer. It
		// needs noDataLayout and noDataRefresh, so initNodataBackground must run first, as the
		// Handler does.
		removeFooterView(loadingLayout);

		if (isRefresh)
		{
			noDataRefresh
					.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_pressed_holo_dark);

			noDataLayout.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					loadPageData(true);
				}
			});

			noDataRefresh.setOnClickListener(new OnClickListener()
			{
				public void onClick(View v)
				{
					loadPageData(true);
				}
			});

			if (isPullToRefreshListView())
				((PullToRefreshListView) listView).setRefreshable(false);
		}
		else
		{
			noDataRefresh.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_holo_light);

			noDataLayout.setOnClickListener(null);
			noDataRefresh.setOnClickListener(null);
		}
	}

	/**
	 * 增加出错刷新
	 * 
	 * @return true 加载成功
	 */
	private boolean addErrorReload()
	{
		boolean flag = false;

		try
		{
			// With no topbar in the activity, the thrown UnCatchException is caught below, so the
			// method returns false and the Handler falls back to the footer error state.
			NLTopbar mNLTopbar = (NLTopbar) activity.findViewById(R.id.topbar);
			if (mNLTopbar == null)
			{
				throw new UnCatchException();
			}

			mNLTopbar.doErrorReload(new Runnable()
			{
				public void run()
				{
					loadPageData(true);
				}
			});

			flag = true;
		}
		catch (Exception e)
		{
			Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
		}

		return flag;
	}

	private void setHeaderViewListAdapter()
	{
		ListAdapter adapter = listView.getAdapter();
		if (adapter == null
				|| !(adapter instanceof HeaderViewListAdapter))
		{
			listView.setAdapter(adapter);
		}
	}

	public void bindData()
	{
		bindData(true);
	}

	public void bindData(boolean showProgressDialog)
	{
		// A sticky-header list needs a StickyListViewListener for its header callbacks, so this
		// check fails before any fetch starts.
		if (listView instanceof StickyListHeadersListView
				&& !(listener instanceof StickyListViewListener))
		{
			throw new IllegalArgumentException(
					"Listener 必须实现StickyListHeadersAdapter 接口");
		}

		// The divider is applied before the first load; removeFooterView reapplies it when the
		// empty footer, which clears it, goes away.
		if (divider)
		{
			listView.setDivider(activity.getResources().getDrawable(
					org.bunny.myqq.R.drawable.abc_tab_selected_focused_holo));
			listView.setDividerHeight(1);
		}
		else
		{
			listView.setDivider(null);
		}

		loadPageData(showProgressDialog);
	}

	/**
	 * INITORREFRESH is the Message.what value for a fetched page, used by both the first load and
	 * load-more.
	 */
	protected static final int INITORREFRESH = 0;
	protected static final int LOADMORE = 1;

	/*
	 * 刷新数据
	 */
	public void refreshData()
	{
		this.refreshData(true);
	}

	/**
	 * 下拉刷新
	 * 
	 * @param showProgressDialog
	 */
	public void pullToRefreshData(boolean showProgressDialog)
	{
		// The flag makes the next load call TransportHttp.setPullToRefresh, report failure as 103
		// instead of 102, and finish the refresh indicator once the page is bound.
		isPullToRefresh = true;

		this.refreshData(showProgressDialog);
	}

	public boolean isPullToRefreshListView()
	{
		return this.listView != null
				&& this.listView instanceof PullToRefreshListView;
	}

	public boolean isParentPullToRefresh()
	{
		return this.listView != null
				&& this.listView.getParent() instanceof PulltoRefreshGridView;
	}

	/*
	 * 刷新数据
	 */
	public void refreshData(boolean showProgressDialog)
	{
		// Resetting to page 1 makes the next bound page replace the rows: pageNum becomes 2 in the
		// Handler, which triggers clearData.
		this.pageNum = 1;
		removeFooterView(loadingLayout);

		removeFooterView(noDataLayout);

		loadPageData(showProgressDialog);
	}

	/**
	 * Owns the PageData shown in the list. Its constructor runs inside the Handler, sets the
	 * helper as item click listener, and installs the adapter either directly or through the
	 * slide-expandable list.
	 */
	public class ListViewAdapter extends BaseAdapter implements
			StickyListHeadersAdapter, OnActionClickListener
	{

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		PageData pageData;

		public ListViewAdapter(PageData mPageData)
		{
			pageData = mPageData;

			listView.setOnItemClickListener(ListViewHelper.this);

			// 判断是否支持：NLSlideExpandableListView
			if (listener != null
					&& listener instanceof OnActionClickListener
					&& toggleViewId != 0 && expandableViewId != 0)
			{
				((NLSlideExpandableListView) listView)
						.setSlideExpandableListAdapter(this, listener,
								toggleViewId, expandableViewId, stateViewId);
			}
			else
			{
				listView.setAdapter(this);
			}

			// 总数据高度 = 列表高度
			if (isBasedOnChildren)
				setListViewHeightBasedOnChildren();
		}

		/**
		 * The first page after clearData is adopted directly; later pages are appended and take
		 * the newest record count. Example: 12 held, a new page of 12 with recordCount 30 gives 24
		 * items and a total of 30.
		 */
		public void bindData(PageData mPageData)
		{
			if (pageData == null)
			{
				pageData = mPageData;
			}
			else
			{
				pageData.getList().addAll(mPageData.getList());
				pageData.setRecordCount(mPageData.getRecordCount());
			}
		}

		public void clearData()
		{
			pageData = null;
		}

		public int getCount()
		{
			return pageData == null ? 0 : pageData.getList().size();
		}

		public Object getItem(int position)
		{
			return pageData.getList().get(position);
		}

		public long getItemId(int position)
		{
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent)
		{
			try
			{
				// Recycled views are reused, and only new rows are inflated from layoutItemId.
				if (convertView == null)
				{
					convertView = inflater.inflate(layoutItemId, null);
				}
				if (listener != null)
					listener.setItemView(convertView, position);
			}
			catch (Exception e)
			{
				// Exceptions from the listener are logged, and the view is returned as is so one
				// failing row does not stop the list.
				Log.e(ListViewHelper.class.getSimpleName(), ListViewHelper.class.getSimpleName(), e);
			}

			return convertView;
		}

		// 判断绑定数据
		public boolean isEmpty()
		{
			return pageData == null || pageData.getList().size() == 0;
		}

		/**
		 * @return the pageData
		 */
		public PageData getPageData()
		{
			return pageData;
		}

		public boolean isCanLoadMore()
		{
			// Example: 24 shown of 30 gives true, 30 of 30 gives false.
			return adapter.getCount() < pageData.getRecordCount();
		}

		public Object getPageDataItem(int location)
		{
			Object obj = null;
			try
			{
				// A null pageData or an index out of range is logged and yields null.
				obj = pageData.getList().get(location);
			}
			catch (Exception e)
			{
				Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
			}
			return obj;
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer)
		{
			// Null observers are ignored instead of being passed to the base class.
			if (observer != null)
			{
				super.unregisterDataSetObserver(observer);
			}
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent)
		{
			// Without a sticky listener no header view is provided.
			return listener != null
					&& listener instanceof StickyListViewListener ? ((StickyListViewListener) listener)
					.getHeaderView(position, convertView, parent)
					: null;
		}

		@Override
		public long getHeaderId(int position)
		{
			// The fallback gives each row its own header id.
			return listener != null
					&& listener instanceof StickyListViewListener ? ((StickyListViewListener) listener)
					.getHeaderId(position) : position;
		}

		@Override
		public void onActionClick(View itemView, View buttonview, int paramInt)
		{
			if (listener != null && listener instanceof OnActionClickListener)
			{
				// Uses the same offsets as getItemLocation before handing the index to the
				// listener.
				if (isPullToRefreshListView())
					paramInt -= 1;

				int i = isAddHeader ? paramInt - 1 : paramInt;
				((OnActionClickListener) listener).onActionClick(itemView,
						buttonview, i);
			}
		}
	}

	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong)
	{
		// Shifts the position past the refresh header and any added header. Positions at or past
		// the adapter count, such as the footer row, are not forwarded.
		if (isPullToRefreshListView())
			paramInt -= 1;

		if (isAddHeader)
			paramInt -= 1;

		if (listener != null
				&& paramInt < adapter.getCount())
			listener.onItemClick(paramAdapterView, paramView, paramInt,
					paramLong);
	}

	public void setListViewOnItemLongClickListener(
			OnItemLongClickListener listener)
	{
		listView.setOnItemLongClickListener(listener);
	}

	/**
	 * 判断是否需要加载更多数据
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScroll(android.widget
	 *      .AbsListView, int, int, int)
	 */
	public void onScroll(AbsListView v, int firstVisibleItem,
			int visibleItemCount, int totalItemCount)
	{
		// Starts at 1 for the footer row. Example: a pull-to-refresh list with a header, with 10
		// visible rows from 0, gives lastItem = 10 - 3 = 7.
		int other = 1;

		if (isPullToRefreshListView()) // 下拉刷新(排除:headerView)
			other += 1;

		if (isAddHeader)
			other += 1;

		lastItem = (firstVisibleItem + visibleItemCount) - other; // footview
																	// 加了总数加1，头部刷新也加1

		if (mOnScrollListener != null)
		{
			try
			{
				mOnScrollListener.onScroll(v, firstVisibleItem,
						visibleItemCount, totalItemCount);
			}
			catch (Exception e)
			{
				Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
			}
		}
	}

	/**
	 * 状态改变事件处理
	 * 
	 * @see android.widget.AbsListView.OnScrollListener#onScrollStateChanged(
	 *      android.widget.AbsListView, int)
	 */
	public void onScrollStateChanged(AbsListView v, int state)
	{
		// Loads more only when scrolling has stopped, the footer is the last visible row, records
		// remain, and isloadmore is on.
		if (adapter != null && lastItem > 0 && lastItem == adapter.getCount()
				&& adapter.isCanLoadMore() && state == OnScrollListener.SCROLL_STATE_IDLE && isloadmore)
		{
			loadMoreData();
		}

		if (mOnScrollListener != null)
		{
			try
			{
				mOnScrollListener.onScrollStateChanged(v, state);
			}
			catch (Exception e)
			{
				Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
			}
		}
	}

	protected void loadPageData(final boolean showProgressDialog)
	{
		// Fetches page pageNum on a worker thread. An empty first page posts 100 and then 0, so
		// the Handler first shows the empty footer and drops the adapter, then builds a new
		// adapter around the empty page. A non-empty first page posts 101 while the empty footer
		// is showing; null or an exception posts 103 or 102.
		if (showProgressDialog)
		{
			showProgressDialog();
		}

		new Thread(new Runnable()
		{
			public void run()
			{
				if (listener != null)
				{
					if (isPullToRefresh)
					{
						TransportHttp.setPullToRefresh();
					}

					try
					{
						PageData data = listener.getPageData(getPageSize(),
								pageNum);

						if (pageNum == 1 && data != null)
						{
							if (data.getList().size() == 0)
							{
								updateHandler.sendEmptyMessage(100);

								if (isShowNoData && isShowPullToRefreshAppMsg)
								{
									ApplicationUtils
											.toastMakeText(org.bunny.myqq.R.dimen.abc_config_prefDialogWidth);
								}
							}
							else if (isShowNoDataBackgroup)
							{
								updateHandler.sendEmptyMessage(101);
							}
						}

						if (data == null)
						{
							if (isPullToRefresh)
							{
								updateHandler.sendEmptyMessage(103);
							}
							else
							{
								updateHandler.sendEmptyMessage(102);
							}

							if (showProgressDialog)
							{
								Utils.dismissProgressDialog();
							}
						}
						else
						{
							updateHandler.sendMessage(updateHandler
									.obtainMessage(INITORREFRESH, data));
						}
					}
					catch (Exception e)
					{
						Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);

						updateHandler.sendEmptyMessage(isPullToRefresh ? 103 : 102);
					}
				}

				// The progress dialog is dismissed after every outcome, including a missing
				// listener.
				if (showProgressDialog)
				{
					Utils.dismissProgressDialog();
				}
			}
		}).start();
	}

	/**
	 * Created by the no-argument Handler constructor, so it is bound to the Looper of the thread
	 * that builds the helper. All adapter, footer and flag changes from the workers are applied
	 * here.
	 */
	protected Handler updateHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			// 没有绑定数据
			if (msg.what == 100)
			{
				if (!isShowNoDataBackgroup)
				{
					initNodataBackground();
					isShowNoDataBackgroup = true;
				}

				// Plain empty state: the footer is not tappable. Clearing the adapter makes the
				// next page build a new one.
				addClickListener(false);// 不允许点击

				adapter = null;
			}
			else if (msg.what == 101)
			{
				if (isShowNoDataBackgroup)
				{
					removeFooterView(noDataLayout);

					isShowNoDataBackgroup = false;
				}
			}

			// 加载数据失败处理
			if (msg.what == 102)
			{
				// Failure: a topbar reload action is preferred; otherwise a tappable error footer
				// is shown, with an empty adapter installed so the list has an adapter to show the
				// footer with.
				if (!addErrorReload())
				{
					if (!isShowNoDataBackgroup)
					{
						initNodataBackground();
						isShowNoDataBackgroup = true;
					}

					addClickListener(true);

					if (adapter == null)
						adapter = new ListViewAdapter(new PageData());
				}
			}
			else if (msg.what == INITORREFRESH)
			{
				PageData mPageData = (PageData) msg.obj;
				if (mPageData != null)
				{
					// After a first page, pageNum goes from 1 to 2; the checks below use 2 to spot
					// a first-page or refresh result.
					pageNum++;

					if (isPullToRefresh)
					{
						// 刷新成功 ：提示
						if (mPageData.getList().size() > 0 && pageNum == 2
								&& isShowPullToRefreshAppMsg
								&& (isPullToRefreshListView() || isParentPullToRefresh()))
						{
							Utils.showAppMsg(activity, R.string.refresh_success_msg);
						}

						if (isPullToRefreshListView())
						{
							((PullToRefreshListView) listView)
									.onRefreshComplete();
						}
						else if (parentPullToRefresh != null)
						{
							parentPullToRefresh.onHeaderRefreshComplete();
						}

						isPullToRefresh = false;
						isShowPullToRefreshAppMsg = true;
					}

					if (adapter == null)
					{
						adapter = new ListViewAdapter(mPageData);
					}
					else
					{
						// pageNum 2 means page 1 was just fetched, as after refreshData, so the
						// old rows are discarded before the new page is bound.
						if (pageNum == 2)
						{
							adapter.clearData();
						}
						adapter.bindData(mPageData);
						adapter.notifyDataSetChanged();
					}

					// 滑动到最下面
					if (goBottom && listView != null)
						listView.setSelection(listView.getBottom());

					// The loading footer stays only while more records remain and load-more is on.
					if (isloadmore && adapter.isCanLoadMore())
					{
						initSearchControl();
					}
					else
					{
						removeFooterView(loadingLayout);
					}

					try
					{
						// Runs after each bound page and its footer update; exceptions from the
						// callback are logged.
						if (mOnBindDataFinishedListener != null)
						{
							mOnBindDataFinishedListener.onBindDataFinished();
						}
					}
					catch (Exception e)
					{
						Tools.printStackTrace(ListViewHelper.class.getSimpleName(), e);
					}
				}
			}
			else if (msg.what == 103) // 刷新失败
			{
				// A failed refresh clears the pull flag and completes the indicator as failed. If
				// nothing is shown, it falls through to the 102 error state by posting it.
				ApplicationUtils.toastMakeTextLong("网络不给力,刷新数据失败");

				isPullToRefresh = false;
				if (isPullToRefreshListView())
					((PullToRefreshListView) listView)
							.onRefreshComplete(false);
				else if (parentPullToRefresh != null)
				{
					parentPullToRefresh.onHeaderRefreshComplete(false);
				}

				if (adapter == null || adapter.isEmpty())
				{
					updateHandler.sendEmptyMessage(102);
				}
			}
			else if (msg.what == 104)
			{
				// Releases the load-more guard set in loadMoreData.
				isLoadingMoreData = false;
			}
		}
	};

	private void addFooterView(View view)
	{
		// The flags stop a footer from being added twice. If the list's adapter is not yet wrapped
		// in a HeaderViewListAdapter, it is reset so the new footer appears.
		if (view != null)
		{
			if (view == loadingLayout && !isShowLoadingMoreData)
			{
				listView.addFooterView(view);
				isShowLoadingMoreData = true;
			}
			else if (view == noDataLayout && !isShowNoDataBackgroup)
			{
				listView.addFooterView(view);
				isShowNoDataBackgroup = true;
			}

			ListAdapter adapter = listView.getAdapter();
			if (adapter != null
					&& !(adapter instanceof HeaderViewListAdapter))
			{
				listView.setAdapter(adapter);
			}
		}
	}

	private void removeFooterView(View view)
	{
		// Acts only when the list's adapter is a HeaderViewListAdapter. Removing the empty footer
		// also re-enables pull-to-refresh and restores the divider.
		if (view != null
				&& listView.getAdapter() != null
				&& (listView.getAdapter() instanceof HeaderViewListAdapter))
		{
			if (view == loadingLayout && isShowLoadingMoreData)
			{
				listView.removeFooterView(view);

				isShowLoadingMoreData = false;
			}
			else if (view == noDataLayout && isShowNoDataBackgroup)
			{
				listView.removeFooterView(view);

				isShowNoDataBackgroup = false;

				if (isPullToRefreshListView())
					((PullToRefreshListView) listView).setRefreshable(true);

				if (divider)
				{
					listView.setDivider(activity.getResources().getDrawable(
							org.bunny.myqq.R.drawable.abc_tab_selected_focused_holo));
					listView.setDividerHeight(1);
				}
			}
		}
	}

	public int getPageSize()
	{
		// Example: on a non-phone device the default 12 becomes 24, and it stays 24 on later
		// calls.
		if (Utils.isPhone() == false && pageSize == 12)
		{
			pageSize = 24;
		}

		return pageSize;
	}

	/**
	 * @param pageSize
	 *            the pageSize to set
	 */
	public void setPageSize(int pageSize)
	{
		this.pageSize = pageSize;
	}

	public PageDataSerializable getPageDataSerializable()
	{
		// Requires a bound adapter. The snapshot holds the current rows, the next page number and
		// the record total.
		PageData mPageData = adapter.getPageData();
		PageDataSerializable mPageDataSerializable = new PageDataSerializable();
		mPageDataSerializable.list = mPageData.getList();
		mPageDataSerializable.pageNum = pageNum;
		mPageDataSerializable.recordCount = mPageData.getRecordCount();
		return mPageDataSerializable;
	}

	/**
	 * 重新计算ListView的高度，解决ScrollView和ListView两个View都有滚动的时候的滑动冲突问题；限制:Listview是通过Adpter填充确定的
	 */
	public void setListViewHeightBasedOnChildren()
	{
		// 获取ListView对应的Adapter
		ListAdapter listAdapter = listView.getAdapter();
		if (listAdapter == null)
		{
			return;
		}

		// measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height. Dividers
		// are counted between rows, plus a fixed 12: three 100 px rows with a 1 px divider give
		// 300 + 2 + 12 = 314. When called from the adapter constructor, only the first bound page
		// is measured.
		int totalHeight = 0;
		for (int i = 0, len = listAdapter.getCount(); i < len; i++)
		{
			// listAdapter.getCount()返回数据项的数目
			View listItem = listAdapter.getView(i, null, listView);
			// 计算子项View 的宽高
			listItem.measure(0, 0);
			// 统计所有子项的总高度
			totalHeight += listItem.getMeasuredHeight();
		}

		ViewGroup.LayoutParams params = listView.getLayoutParams();
		params.height = totalHeight
				+ (listView.getDividerHeight() * (listAdapter.getCount() - 1))
				+ 12;
		// listView.getDividerHeight()获取子项间分隔符占用的高度
		// params.height最后得到整个ListView完整显示需要的高度
		listView.setLayoutParams(params);
	}

	/**
	 * Called on the Handler's thread after each page is bound and its footers are updated.
	 */
	public static interface OnBindDataFinishedListener
	{
		public void onBindDataFinished();
	}

	protected OnBindDataFinishedListener mOnBindDataFinishedListener;

	public void setOnBindDataFinishedListener(
			OnBindDataFinishedListener l)
	{
		mOnBindDataFinishedListener = l;
	}
}
