/*
 * Loads paged data into a GridView: a GridViewListener fetches pages on worker threads and fills
 * each item view, while updateHandler applies the results. initData and loadMoreData call
 * getPageData(pageSize, pageNum), advance pageNum on success and post a code (0 loaded, 1 more
 * loaded, 2 load-more failed, 3 empty, 4 load error, 5 pull refresh failed). The handler rebinds
 * the adapter and toggles the progress overlay, the no-data view and the refresh state. pageData,
 * pageNum and isPullToRefresh are shared between the threads. The grid must be set, and
 * setShowNoData and setRefreshGridView called, before bindData.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.PageDataSerializable;
import com.selritia.jxhd.client.yxt.exception.UnCatchException;
import com.selritia.jxhd.client.yxt.transport.TransportHttp;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

/**
 * Gridview数据加载辅助类
 * 
 */
public class GridViewHelper implements AdapterView.OnItemClickListener {
	protected GridViewAdapter adapter;
	protected Activity activity;
	protected int itemLayoutId;
	protected PageData pageData;
	protected int gridViewId;
	/**
	 * pageNum is 1-based and names the next page to request; refresh resets it to 1.
	 */
	protected int pageSize = 30;
	protected int pageNum = 1;
	protected GridView gridview;
	protected PulltoRefreshGridView refreshGridView;
	protected GridViewListener listener;
	private boolean isShowNoData = false;// 是否显示加载没有数据放的图片
	private LinearLayout progressBar;
	private LinearLayout nodataBackgroud;
	/**
	 * Set by the header-refresh callback and cleared once the handler reports the result; while it
	 * is set, initData skips the overlay and calls TransportHttp.setPullToRefresh before fetching.
	 */
	private boolean isPullToRefresh = false;// 是否下拉刷新
	


	/**
	 * 构造函数
	 * @param activity
	 */
	public GridViewHelper(Activity activity) {
		this.activity = activity;
	}
	
	public GridViewHelper(Activity activity,int layoutItemId,GridView gridView,GridViewListener listener) {
		this.activity = activity;		
		this.itemLayoutId = layoutItemId;
		this.listener =listener;
		setGridView(gridView);
		
	}
	
	public int getPageNum() {
		return pageNum;
	}

	public void setPageNum(int pageNum) {
		this.pageNum = pageNum;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	/**
	 * 获取分页数据
	 * @return pageData
	 */
	public PageData getPageData() {
		return pageData;

	}
	
	/**
	 * 设置要加载数据的Gridview
	 * @param gridview
	 */
	public void setGridView(GridView gridview) {
		this.gridview = gridview;
		this.gridview.setCacheColorHint(0);//设置gridview拖动时项目背景为透明色
	}

	/**
	 * 是否显示加载没有数据放的图片
	 * @param isShowNoData
	 */
	public void setShowNoData(boolean isShowNoData) {
		// The flag is turned on only if both views are looked up without error; a failed cast is
		// logged and leaves the flag as it was.
		if(isShowNoData){
			try{
				this.progressBar=(LinearLayout) activity.findViewById(R.id.progressbar);
				this.nodataBackgroud=(LinearLayout) activity.findViewById(R.id.ll_nodata);
				this.isShowNoData = isShowNoData;
			}catch(Exception e){
				Log.e("GridViewHelper", e.getMessage(),e);
			}
		}else{
			this.isShowNoData=false;
		}
	}	
	/**
	 * 列表是否显示加载没有数据放的图片
	 * @param isShowNoData
	 */
	public void setShowNoData(boolean isShowNoData,FrameLayout mFrameLayout) {
		// Same lookup, scoped to the given layout; a null layout turns the no-data view off.
		if(isShowNoData&&mFrameLayout!=null){
			try{
				this.progressBar=(LinearLayout) mFrameLayout.findViewById(R.id.progressbar);
				this.nodataBackgroud=(LinearLayout) mFrameLayout.findViewById(R.id.ll_nodata);
				this.isShowNoData = isShowNoData;
			}catch(Exception e){
				Log.e("GridViewHelper", e.getMessage(),e);
			}
		}else{
			this.isShowNoData=false;
		}
	}

	/**
	 * 加载页面错误时显示的页面
	 */
	public void setErrorData() {
		// Shows the no-data view with the error image. One tap removes the click handler, hides
		// the view, restores the image and reloads. pageNum did not advance on the failed load, so
		// the retry requests the same page.
		nodataBackgroud.setVisibility(View.VISIBLE);
		if(nodataBackgroud.getChildAt(0) instanceof ImageView) {
			final ImageView iv = (ImageView)nodataBackgroud.getChildAt(0);
			iv.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_pressed_holo_dark);
			nodataBackgroud.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					nodataBackgroud.setOnClickListener(null);
					nodataBackgroud.setVisibility(View.GONE);
					iv.setImageResource(org.bunny.myqq.R.drawable.abc_spinner_ab_holo_light);
					initData(true);
				}
			});
		}
	}

	/**
	 * 添加错误重新加载事件
	 */
	private boolean addErrorReload() {
		boolean isSuccess = true;
		try {
			// A missing topbar is thrown into the catch, so the method returns false and the
			// handler falls back to the in-page error view.
			NLTopbar mNLTopbar = (NLTopbar) activity.findViewById(R.id.topbar);
			if (mNLTopbar == null) {
				throw new UnCatchException();
			}
			mNLTopbar.doErrorReload(new Runnable() {
				@Override
				public void run() {
					initData(true);
				}
			});
		} catch (Exception e) {
			isSuccess = false;
			Tools.printStackTrace("GridViewHelper", e);
		}
		return isSuccess;
	}

	/**
	 * 设置Item布局的Id
	 * @param layoutId Item布局的Id
	 */
	public void setItemLayoutId(int layoutId) {
		this.itemLayoutId = layoutId;
	}

	/**
	 * 设置数据加载器
	 * @param listener 数据加载器
	 */
	public void setListener(GridViewListener listener) {
		this.listener = listener;
	}

	/**
	 * 分页或非分页获取数据。
	 * 分页数据通过GridviewListener中getPageData获得
	 */
	public void bindData() {
		initData(true);
	}

	/**
	 * 分页或非分页获取数据。
	 * 分页数据通过GridviewListener中getPageData获得
	 * @param isShowProgressDialog 是否显示进度条
	 */
	public void bindData(boolean isShowProgressDialog) {
		initData(isShowProgressDialog);
	}

	/**
	 * 刷新数据
	 */
	public void refresh() {
		refresh(true);
	}

	/**
	 * 刷新数据
	 * @param isShowProgressDialog 是否显示进度条
	 */
	public void refresh(boolean isShowProgressDialog) {
		// Re-enables load-more, which the handler turns off once every record is loaded, and
		// restarts from page 1.
		if(refreshGridView != null) {
			refreshGridView.setIsLoadMore(true);//设置可加载
		}
		if(nodataBackgroud != null) {
			nodataBackgroud.setVisibility(View.GONE);
		}
		pageNum = 1;
		initData(isShowProgressDialog);
	}
	
	/**
	 * 调用gridview适配器更新数据
	 */
	public void refreshGrid() {
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * 设置PulltoRefreshGridView控将其添加进去
	 * @param isRefreshHead 是否需要刷新头部事件
	 * @param isLoadMore 是否需要刷新尾部（加载更多）事件
	 */
	public void setRefreshGridView(boolean isRefreshHead, boolean isLoadMore) {
		// Starts at the grid's direct parent and climbs at most four more levels, so the
		// PulltoRefreshGridView must be among the first five ancestors and the grid must already
		// sit in its layout.
		ViewParent viewParent = gridview.getParent();
		int count = 0;
		while (viewParent != null && !(viewParent instanceof PulltoRefreshGridView) && count < 4) {
			viewParent = viewParent.getParent();
			count++;
		}
		if (viewParent != null && viewParent instanceof PulltoRefreshGridView) {
			refreshGridView = (PulltoRefreshGridView) viewParent;

			if(isRefreshHead){
				refreshGridView
						.setOnHeaderRefreshListener(new PulltoRefreshGridView.OnHeaderRefreshListener() {
							@Override
							public void onHeaderRefresh(PulltoRefreshGridView view) {
								isPullToRefresh = true;
								refresh();
							}
						});
			}
			if(isLoadMore){
				refreshGridView
						.setOnFooterRefreshListener(new PulltoRefreshGridView.OnFooterRefreshListener() {
							@Override
							public void onFooterRefresh(PulltoRefreshGridView view) {
								loadMoreData();
							}
						});
			}
		}
	}

	/**
	 * 初始化数据
	 * @param showProgressDialog 是否需要转动进度条
	 */
	private void initData(final boolean showProgressDialog) {
		// The in-page progress overlay is used only when the no-data view is enabled and this is
		// not a pull refresh; otherwise a dialog is shown if one was asked for.
		if(isShowNoData&&progressBar!=null && !isPullToRefresh){//如果显示等待画面并打开，则默认用progressBar遮着
			progressBar.setVisibility(View.VISIBLE);
		}else{
			if(showProgressDialog){
				Utils.showProgressDialog(activity);
			}
		}
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					if(isPullToRefresh) {
						TransportHttp.setPullToRefresh();
					}
					// Runs on the worker thread; pageData is replaced here and read later on the
					// main thread by the handler.
					pageData = listener.getPageData(pageSize, pageNum);

					if(refreshGridView != null){
						refreshGridView.setIsLoading(false);
					}

					if(showProgressDialog) {
						Utils.dismissProgressDialog();
					}

					// A failed pull refresh is checked first, so it gets its own toast and never
					// the full-page error view.
					if(isPullToRefresh&&pageData==null){
						//下拉刷新失败提示错误信息
						updateHandler.sendEmptyMessage(5);
						return;
					}
					
					// These branches apply only with the no-data view on: null means a load error
					// (4) and an empty list means an empty result (3); pageNum is left unchanged
					// in both.
					if(isShowNoData&&pageData==null){
						//页面加载错误
						updateHandler.sendEmptyMessage(4);
						return;
					}else if(isShowNoData && pageData != null && 
							pageData.getList() !=null && pageData.getList().size()==0) {
						//页面加载成功数据为空
						updateHandler.sendEmptyMessage(3);
						return;
					}
					
					// pageNum is the next page to fetch. Without the no-data view, a null result
					// still reaches here, so pageNum stays and message 0 then returns early.
					if (pageData != null) {
						pageNum ++;
					}
				}
				// With no listener nothing is fetched, and the handler returns at once unless
				// pageData was already loaded.
				updateHandler.sendEmptyMessage(0);
			}
		});
		thread.start();
	}
	
	/**加载更多数据**/
	public void loadMoreData(){
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Load-more leaves pageData alone; the page travels in the message, so only the
				// handler merges it.
				if(listener != null){
					PageData  pagedata = listener
							.getPageData(pageSize, pageNum);
					if(pagedata == null){
						Utils.dismissProgressDialog();
						updateHandler.sendEmptyMessage(2);
						return;
					}
					// The handler appends the page to the list on the main thread and refreshes
					// recordCount so it can stop load-more. With pageSize 30 and 45 records,
					// page 2 brings the list to 45 and load-more turns off.
					// 相应页面数据总数修改，以在pullView里判断是否隐藏加载
					pageNum ++;
					updateHandler.obtainMessage(1, pagedata).sendToTarget();
					return;
				}
				// With no listener, message 1 carries no page, and the handler only rebinds the
				// current pageData.
				updateHandler.sendEmptyMessage(1);
			}
		});
		thread.start();
		
	}
	
	/**
	 * Any message, whatever its code, calls Utils.error with the activity.
	 */
	protected Handler errorHandler = new Handler(){  
        public void handleMessage(Message msg) {   
        	Utils.error(activity);
        }
    };
    
	/**
	 * Built with the no-argument Handler constructor, so it runs on the Looper of the thread that
	 * created the helper; since it touches views, the helper has to be constructed on the main
	 * thread.
	 */
	protected Handler updateHandler = new Handler(){  
        public void handleMessage(Message msg) {   
        	if(msg.what == 1){
        		PageData more = (PageData) msg.obj;
        		if(more != null){
        			// The first page brought in by load-more becomes pageData; later ones append
        			// their items and take the newest record count.
        			if(pageData == null){
        				pageData = more;
        			}else{
        				pageData.getList().addAll(more.getList());
        				pageData.setRecordCount(more.getRecordCount());
        			}
        		}
        		refreshGridView.onFooterRefreshComplete();
        		if(adapter == null){
        			adapter = new GridViewAdapter(pageData);
        			gridview.setAdapter(adapter);
        		}else{
        			adapter.bindData(pageData);
        			adapter.notifyDataSetChanged();
        		}
        		if(refreshGridView != null){
        			// 如果数据已全部加载则不再加载更多
        			if(pageData.getList().size() >= pageData.getRecordCount())
        			{
        				refreshGridView.setIsLoadMore(false);
        			}
        		}
        	}else if(msg.what ==0){//页面数据正常
        		// Null here means the fetch failed without the no-data view, so the grid keeps
        		// what it already shows.
        		if(pageData==null){
        			return;
        		}
    			if (progressBar!=null) {
                    progressBar.setVisibility(View.GONE);
                }
    			if (nodataBackgroud!=null) {
                    nodataBackgroud.setVisibility(View.GONE);
                }
                // A full load always swaps in a new adapter, dropping any items that load-more
                // appended.
                adapter = new GridViewAdapter(pageData);
                gridview.setAdapter(adapter);
                if (listener !=null) {
                    gridview.setOnItemClickListener(GridViewHelper.this);
                }
            	if(isPullToRefresh){
            		if(pageData.getList().size() > 0) {
            			Utils.showAppMsg(activity, R.string.refresh_success_msg);//成功加载数据数据
            		}
            		isPullToRefresh = false;
					refreshGridView.onHeaderRefreshComplete();
            	}
        		if(refreshGridView != null){
        			// 如果数据已全部加载则不再加载更多
        			if(pageData.getList().size() >= pageData.getRecordCount())
        			{
        				refreshGridView.setIsLoadMore(false);
        			}
        		}
        	}else if(msg.what == 2){// 加载更多出错提示
        		ApplicationUtils.toastMakeTextLong("网络不给力,加载更多失败");
        		refreshGridView.onFooterRefreshComplete();
        	}else if(msg.what == 3){//页面加载成功数据为空
        		ApplicationUtils.toastMakeText(org.bunny.myqq.R.dimen.abc_config_prefDialogWidth);
        		// An empty result replaces the adapter only if one exists; on a first load the
        		// grid stays without an adapter behind the no-data view.
        		if(adapter != null){
        			adapter = new GridViewAdapter(pageData);
        			gridview.setAdapter(adapter);
        			adapter.notifyDataSetChanged();
        		}
    			if (progressBar!=null) {
                    progressBar.setVisibility(View.GONE);
                }
    			if (nodataBackgroud!=null) {
                    nodataBackgroud.setVisibility(View.VISIBLE);
                }
            	if(isPullToRefresh){
            		isPullToRefresh = false;
            		refreshGridView.onHeaderRefreshComplete(false);
            	}
        	}else if(msg.what == 4){//页面加载错误
        		ApplicationUtils.toastMakeTextLong("网络不给力,数据加载失败");
    			if (progressBar!=null) {
                    progressBar.setVisibility(View.GONE);
                }
            	// The topbar's reload action is tried first; only without a topbar does the
            	// in-page error view with tap-to-retry appear.
            	if(!addErrorReload()) {
                    if(nodataBackgroud != null) {
                        setErrorData();
                    }
                }
        	}else if(msg.what == 5){//下拉刷新失败提示错误信息
        		ApplicationUtils.toastMakeTextLong("网络不给力,刷新数据失败");
        		isPullToRefresh = false;
        		refreshGridView.onHeaderRefreshComplete(false);
        	}
        };
    };  

	/**
	 * Gridview的适配器
	 * 
	 */
	public class GridViewAdapter extends BaseAdapter {
		PageData pageData;
		public GridViewAdapter(PageData pageData) {
			this.pageData = pageData;
		}

		public void bindData(PageData pageData) {
			this.pageData = pageData;
			
		}

		public int getCount() {
			// Null pageData counts as zero items; getItem has no such guard.
			return pageData == null ? 0 : pageData.getList().size();
		}

		public Object getItem(int position) {
			return pageData.getList().get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		private View makeItemView(int position) {
			// 装载列表项布局
			LayoutInflater inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Inflated without a parent, so the layout params on the item layout's root are not
			// applied.
			View itemView = inflater.inflate(itemLayoutId,
					null);
			if (listener != null) {
				listener.setItemView(itemView, position);
			}
			return itemView;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Recycled views go back to the listener to be rebound for the new position; new views
			// are inflated and bound in makeItemView.
			if (convertView == null) {
				convertView = makeItemView(position);
			} else {
				if (listener != null) {
					listener.setItemView(convertView, position);
				}
			}
			return convertView;
		}
	}

	public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
			int paramInt, long paramLong) {
		// Registered only in the message-0 path when a listener is set, so listener is non-null
		// when this runs.
		listener.onItemClick(paramAdapterView, paramView, paramInt, paramLong);
	}
	/**
	 * 获取可序列化的分页数据
	 * @return 可序列化的分页数据
	 */
	public PageDataSerializable getPageDataSerializable(){
		// Expects pageData to be loaded; the list reference is shared, not copied, and pageNum is
		// the next page to fetch.
		PageDataSerializable mPageDataSerializable  = new PageDataSerializable();
		mPageDataSerializable.list = pageData.getList();
		mPageDataSerializable.pageNum = pageNum;
		mPageDataSerializable.recordCount = pageData.getRecordCount();
		return mPageDataSerializable;
		
	}
	/**
	 * 设置选中项
	 * @param position 选中项位置
	 */
	public void setSelection(int position){
		try{
			// Failures are logged and otherwise ignored.
			gridview.setSelection(position);
		}catch(Exception ex){
			Tools.printStackTrace(activity, ex);
		}
	}
}
