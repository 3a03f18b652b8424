/*
 * Supplies the data and cell rendering for a three-column video grid driven by a GridViewHelper.
 * getGridViewHelper configures the helper, registers this object as its listener and binds the
 * first data. getPageData stores each fetched page in the pageData field, and setItemView reads
 * its cells from that field, so a fetch must come before any cell is drawn. A category id of -1
 * loads the class video list and hides the share button; any other id loads that category's videos
 * and shows a share button on each cell.
 */
package com.selritia.jxhd.client.yxt.activity.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.system.ItemClickListener;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.video.Video;
import com.selritia.jxhd.client.yxt.service.VideoService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.ykt.R;

/** GridView监听类 **/
public class VideoGridViewListener implements GridViewListener {
	private long categoryId;
	private Activity activity;
	/**
	 * Page most recently returned by getPageData; setItemView indexes into its list, and it stays
	 * null until the first fetch.
	 */
	private PageData pageData;
	private GridView gridView;
	private VideoService service = new VideoService();

	public VideoGridViewListener(Activity _activity, GridView _gridView,
			long _categoryId) {
		this.activity = _activity;
		this.categoryId = _categoryId;
		this.gridView = _gridView;
	}

	public GridViewHelper getGridViewHelper(FrameLayout mFrameLayout) {
		gridView.setNumColumns(3);
		GridViewHelper gridViewHelper = new GridViewHelper(activity);
		// The page size is the largest int, so the whole list is requested as one page rather than
		// in pieces.
		gridViewHelper.setPageSize(Integer.MAX_VALUE);
		gridViewHelper.setGridView(gridView);
		gridViewHelper.setItemLayoutId(R.layout.video_gridview_item);
		gridViewHelper.setListener(this);
		// Both branches turn the no-data display on; when a FrameLayout is supplied it is also
		// handed to the helper.
		if (mFrameLayout == null)
			gridViewHelper.setShowNoData(true);
		else
			gridViewHelper.setShowNoData(true, mFrameLayout);
		// Binding comes last, after the grid, item layout and listener are set on the helper.
		gridViewHelper.bindData(true);
		return gridViewHelper;
	}

	/** 分页获取视频列表数据，categoryId为-1时获取班级视频 **/
	public PageData getPageData(int pageSize, int pageNum) {
		if (categoryId == -1)
			pageData = service.getClassVideoList(pageSize, pageNum);
		else
			pageData = service.getList(pageSize, pageNum, categoryId);
		return pageData;
	}

	/** GridViewItem数据显示逻辑 **/
	public void setItemView(View view, int position) {
		// The first time a view is seen, its child views are looked up once and cached in its tag;
		// later binds of the same recycled view reuse the cached holder.
		ViewHolder holder = (ViewHolder) view.getTag();
		if (holder == null) {
			holder = new ViewHolder();
			holder.img = (ImageView) view.findViewById(R.id.ItemImage);
			holder.tvTitle = (TextView) view.findViewById(R.id.ItemText);
			holder.share = (Button) view.findViewById(R.id.imageButton);
			view.setTag(holder);
		} else
			holder = (ViewHolder) view.getTag();
		// position indexes the list of the last fetched page; the item is final so the click
		// listeners below can capture it.
		final Video item = (Video) pageData.getList().get(position);
		holder.tvTitle.setText(item.getName());
		holder.img.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				ItemClickListener.startNLPlayer(activity, item.getUrl(),
						item.getName());
			}
		});
		// Visibility is set in both branches because cell views are recycled. The share screen
		// receives the video id under "VideoID", the key VideoShareActivity reads in onCreate.
		if (categoryId != -1) {
			holder.share.setVisibility(View.VISIBLE);
			holder.share.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Bundle mBundle = new Bundle();
					mBundle.putLong("VideoID", item.getId());
					Utils.startActivity(activity, VideoShareActivity.class,
							mBundle);
				}
			});
		} else
			holder.share.setVisibility(View.GONE);
	}

	/**
	 * Whole-cell clicks do nothing; playback and sharing hang off the image and button listeners
	 * set in setItemView.
	 */
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	public final class ViewHolder {
		public ImageView img;
		public TextView tvTitle;
		public Button share;
	}
}
