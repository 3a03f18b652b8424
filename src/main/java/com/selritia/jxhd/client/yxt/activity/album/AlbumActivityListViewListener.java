/*
 * Supplies a ListViewHelper with paged album-activity data and binds each row to an album's image,
 * name and description. getPageData fetches one page from AlbumService and returns null on
 * failure, hiding the optional progress bar either way. setItemView and onItemClick both read the
 * album at a position from lvHelp's current page, so lvHelp must be assigned before rows are drawn
 * or clicked. A click opens AlbumThemeActivity for that album.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.album.Album;
import com.selritia.jxhd.client.yxt.service.AlbumService;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class AlbumActivityListViewListener implements ListViewListener {

	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		// Stays null if the service throws, so the caller must handle a missing page.
		PageData pagedata = null;
		try{
			pagedata = service.getActivityList(pageSize, pageNum);
		} catch (Exception e) {
			Log.e("AlbumSquareListViewListener", e.getMessage(), e);
		} finally {
			// In finally, so the bar is hidden after both success and failure.
			hideProgressBar();
		}
		return pagedata;
	}
	
	private Activity activity;
	public AlbumActivityListViewListener(Activity activity){
		this.activity = activity;
	}
	/**
	 * Assigned from outside; when null, hiding is simply skipped.
	 */
	public LinearLayout progressBar;

	private void hideProgressBar() {
		// Posted to the UI thread so the view is touched there, whatever thread getPageData runs
		// on.
		Utils.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressBar != null) {
					progressBar.setVisibility(View.GONE);
				}
			}
		});
	}

	/**
	 * Must be set before setItemView or onItemClick run, since both index its current page list by
	 * position.
	 */
	public ListViewHelper lvHelp; 
	private AlbumService service = new AlbumService();
	
	@Override
	public void setItemView(View convertView, int position) {
		ViewHolder holder = null;
		// A recycled row already carries its ViewHolder as tag, so the findViewById lookups happen
		// once per row view.
		if (convertView.getTag() == null) {
			holder = new ViewHolder();
			holder.llPraiseComment = (LinearLayout) convertView
					.findViewById(R.id.ll_praise_comment);
			holder.ivImage = (ImageView) convertView
					.findViewById(R.id.iv_image);
			holder.tvTitle = (TextView) convertView
					.findViewById(R.id.tv_title);
			holder.tvDescribe = (TextView) convertView
					.findViewById(R.id.tv_describe);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The praise/comment bar is hidden in every row bound here.
		holder.llPraiseComment.setVisibility(View.GONE);
		Album item = (Album) lvHelp.getPageData().getList().get(position);
		AsyncImageLoader.loadDrawableSuitableImage(holder.ivImage, item.getImageUrl());
		holder.tvTitle.setText(item.getName());
		holder.tvDescribe.setText(item.getDescn());
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Album item = (Album) lvHelp.getPageData().getList().get(position);
		Bundle bundle = new Bundle();
		// The album travels as a Serializable under "album" with type 5, and the result returns to
		// the activity under request code 1001.
		bundle.putInt("type", 5);
		bundle.putSerializable("album", item);
		Utils.startActivityForResult(activity, AlbumThemeActivity.class, bundle,
				1001);
	}

	/**
	 * Caches the four child views of one row.
	 */
	private final class ViewHolder {
		public ImageView ivImage;
		public TextView tvTitle;
		public TextView tvDescribe;
		public LinearLayout llPraiseComment;
	}
}
