/*
 * Supplies paged photo data and row views for a list driven by ListViewHelper, and starts the
 * photo detail screen when a row is tapped. getPageData chooses the service call by type: type 5
 * asks for a page of an activity album by page number and albumId, and type 0 asks for the square
 * list using lastPhotoId as a cursor. Any other type returns null. setOrderBy maps sort button ids
 * to order constants and refreshes only when the order changes. lvHelp must be assigned before
 * setOrderBy, onItemClick or setItemView run.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Photo;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

import java.io.Serializable;

/**
 * 相册广场
 * 
 */
public class AlbumSquareListViewListener implements ListViewListener,
		Serializable {
	/**
	 * 默认描述
	 */
	public final String DEFAULT_DESCRIBE = "这个人很懒，什么也没留下！";
	/**
	 * 相册服务
	 */
	public AlbumService service = new AlbumService();
	/**
	 * 列表帮助类
	 */
	public ListViewHelper lvHelp;
	/**
	 * 上下文
	 */
	private Activity activity;
	/**
	 * 进度条
	 */
	public LinearLayout progressBar;
	/**
	 * 默认以最新排序
	 */
	public int orderBy = ORDER_BY_NEW;
	/**
	 * 是否编辑
	 */
	public boolean edit = false;
	/**
	 * 广场列表的最后一张图片
	 */
	public long lastPhotoId = 0;
	/**
	 * 相册ID
	 */
	public long albumId = 0;
	/**
	 * 图片类型
	 */
	private int type;

	/**
	 * 最新
	 */
	public static final int ORDER_BY_NEW = 1;
	/**
	 * 按评论数
	 */
	public static final int ORDER_BY_COMMENT = 2;
	/**
	 * 按点赞数
	 */
	public static final int ORDER_BY_PRAICE = 3;

	/**
	 * Used by getSerializableAlbumGridViewListener; activity stays null and type stays 0 until
	 * that method sets them.
	 */
	public AlbumSquareListViewListener() {

	}

	/**
	 * @param activity
	 *            当前activity
	 * @param type
	 *            0：公共相册, 5:活动相册
	 */
	public AlbumSquareListViewListener(Activity activity, int type) {
		this.activity = activity;
		this.type = type;
	}

	/**
	 * 获取分页数据
	 */
	@Override
	public PageData getPageData(int pageSize, int pageNumber) {
		// Stays null when type is neither 0 nor 5, or when the service call throws, so the caller
		// can receive null.
		PageData pagingData = null;
		try {
			if (type == 5) {// 活动相册
				pagingData = service.getListByActivityId(pageSize, pageNumber,
						albumId, orderBy);
			} else if (type == 0) {// 公共相册
				// Page 1 resets the cursor, so a refresh after a sort change starts from the top
				// rather than after the old last photo.
				if (pageNumber == 1) {
					lastPhotoId = 0;
				}
				// The square list is paged by cursor, not page number; here pageNumber only
				// decides the reset above.
				pagingData = service
						.getSquareList(pageSize, orderBy, lastPhotoId);
				try {
					// Stores the id of the last photo returned so the next call continues after
					// it. An empty list makes get(-1) throw and a null result throws on getList();
					// either is caught and the cursor keeps its old value.
					lastPhotoId = ((Photo) pagingData.getList().get(
							pagingData.getList().size() - 1)).getId();
				} catch (Exception e) {
					Log.e("AlbumSquareListViewListener", e.getMessage(), e);
				}

			}
		} catch (Exception e) {
			Log.e("AlbumSquareListViewListener", e.getMessage(), e);
		} finally {
			// The progress bar is hidden whether the fetch succeeded, returned null or threw.
			hideProgressBar();
		}
		return pagingData;
	}

	/**
	 * The argument is a sort radio button view id, not an ORDER_BY constant; unknown ids are
	 * ignored. Example: tapping rb_album_comment while orderBy is 1 sets 2 and refreshes, and
	 * tapping it again does nothing.
	 */
	public void setOrderBy(int orderBy) {
		if (orderBy == R.id.rb_album_new) {
			if (this.orderBy != ORDER_BY_NEW) {
				this.orderBy = ORDER_BY_NEW;
				lvHelp.refreshData();
			}
		} else if (orderBy == R.id.rb_album_comment) {
			if (this.orderBy != ORDER_BY_COMMENT) {
				this.orderBy = ORDER_BY_COMMENT;
				lvHelp.refreshData();
			}
		} else if (orderBy == R.id.rb_album_praise) {
			if (this.orderBy != ORDER_BY_PRAICE) {
				this.orderBy = ORDER_BY_PRAICE;
				lvHelp.refreshData();
			}
		}
	}

	/**
	 * 列表项点击事件
	 */
	@Override
	public void onItemClick(AdapterView<?> v, View view, int position, long id) {
		Bundle bundle = new Bundle();
		bundle.putInt("position", position);
		bundle.putInt("type", type);
		bundle.putSerializable("list", lvHelp.getPageDataSerializable());
		// The copy keeps only the paging and sort state (type, orderBy, albumId, lastPhotoId) and
		// drops the Activity and views, so it can travel in the Bundle.
		bundle.putSerializable("albumGridViewListener",
				getSerializableAlbumGridViewListener());
		Utils.showProgressDialog(activity, "请稍候", "数据加载中...");
		Utils.startActivityForResult(activity, AlbumImageDetailActivity.class,
				bundle, 1001);
		// The same page data object is also handed to AlbumPhotoRefreshUtils.
		AlbumPhotoRefreshUtils.setPhotoList(lvHelp.getPageData());
	}

	/**
	 * 填充列表项视图
	 */
	@Override
	public void setItemView(View view, int position) {
		ViewHolder holder;
		// The ViewHolder is cached in the row view's tag, so findViewById runs only once per
		// recycled row view.
		if (view.getTag() == null) {
			holder = new ViewHolder();
			holder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
			holder.ivPlayer = (ImageView) view.findViewById(R.id.iv_player);
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			holder.tvDescribe = (TextView) view.findViewById(R.id.tv_describe);
			holder.tvPraise = (TextView) view.findViewById(R.id.tv_praise);
			holder.tvComment = (TextView) view.findViewById(R.id.tv_comment);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		// position indexes the helper's current page list, and every item is cast to Photo.
		Photo photo = (Photo) lvHelp.getPageData().getList().get(position);
		AsyncImageLoader
				.loadDrawableSuitableImage(holder.ivImage, photo.getUrl_L());
		holder.tvTitle.setText(photo.getPhotoName());
		holder.tvPraise.setText("赞(" + photo.getTestimonial() + ")");
		holder.tvComment.setText("评论(" + photo.getReplyCount() + ")");
		if (photo.isVideo()) {
			holder.ivPlayer.setVisibility(View.VISIBLE);
		} else {
			holder.ivPlayer.setVisibility(View.GONE);
		}
		// A null or empty description shows DEFAULT_DESCRIBE instead.
		if (TextUtils.isEmpty(photo.getDescribe())) {
			holder.tvDescribe.setText(DEFAULT_DESCRIBE);
		} else {
			holder.tvDescribe.setText(photo.getDescribe());
		}
	}

	/**
	 * Because service is left null here, a getPageData call on this copy fails inside the try
	 * block and returns null until a service is assigned.
	 */
	public AlbumSquareListViewListener getSerializableAlbumGridViewListener() {
		AlbumSquareListViewListener listener = new AlbumSquareListViewListener();
		listener.type = this.type;
		listener.orderBy = this.orderBy;
		listener.albumId = this.albumId;
		listener.lastPhotoId = this.lastPhotoId;
		listener.lvHelp = null;
		listener.progressBar = null;
		listener.service = null;
		listener.activity = null;
		return listener;
	}

	/**
	 * 视图容器
	 */
	private final class ViewHolder {
		public ImageView ivImage;
		public ImageView ivPlayer;
		public TextView tvTitle;
		public TextView tvDescribe;
		public TextView tvPraise;
		public TextView tvComment;
	}

	/**
	 * Posted through Utils.runOnUiThread so it can be called from whatever thread runs
	 * getPageData. The null check covers copies and listeners whose progressBar was never set.
	 */
	private void hideProgressBar() {
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}
}
