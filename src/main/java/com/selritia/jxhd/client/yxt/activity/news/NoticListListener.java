/*
 * Supplies pages of notices and renders each row for a ListViewHelper. getPageData fetches pages
 * from NoticeService, filtered by the type given at construction. setItemView reads rows back from
 * the helper's page data, so lvHelp must be assigned before the helper asks for any row view.
 * Tapping a row opens NoticeDetailActivity with the row position, the type and the serialised page
 * list.
 */
package com.selritia.jxhd.client.yxt.activity.news;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.news.Notice;
import com.selritia.jxhd.client.yxt.service.NoticeService;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.ImageViewProgress;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.ykt.R;

public class NoticListListener implements ListViewListener{
	/**
	 * Notice category, forwarded both to NoticeService.getList and to the detail screen.
	 */
	int type;
	NoticeService service;
	Activity activity;
	/**
	 * Set by the owning activity after construction; used to read the loaded notices and their
	 * serialisable form.
	 */
	ListViewHelper lvHelp;
	
	public NoticListListener(Activity activity,NoticeService service,int type){
		this.activity = activity;
		this.service = service;
		this.type = type;
	}
	
	@Override
	public PageData getPageData(int pageSize, int pageNum) {
		PageData pageData = service.getList(pageSize, pageNum,type);
		return pageData;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

	@Override
	public void setItemView(View view,final int position) {
		ViewHolder holder = (ViewHolder) view.getTag();
		// The holder is cached in the view's tag, so recycled rows skip the findViewById lookups.
		if (holder == null) {
			holder = new ViewHolder();
			holder.tvAddtime = (TextView) view.findViewById(R.id.tv_addTime);
			holder.ll_main = (LinearLayout)view.findViewById(R.id.ll_main);
			holder.tvTitle = (TextView) view.findViewById(R.id.tv_title);
			holder.tvDate = (TextView) view.findViewById(R.id.tv_date);
			holder.tvSummary = (TextView) view.findViewById(R.id.tv_summary);
			holder.img = (ImageViewProgress) view.findViewById(R.id.iv_image);
			view.setTag(holder);
		} else {
			holder = (ViewHolder) view.getTag();
		}
		
		// position indexes the helper's currently loaded list, whose entries are cast to Notice.
		Notice item =(Notice) lvHelp.getPageData().getList().get(position);
		holder.tvAddtime.setText(item.timeFormat);
		holder.tvTitle.setText(item.getTitle());
		holder.tvDate.setText(Tools.formatDateToMD(item.getTime()));
		holder.tvSummary.setText(item.summary);
				
		// Rows without an image URL hide the image view. Otherwise the view's height is fixed at a
		// third of the screen height, and the loader is given the same size.
		if (TextUtils.isEmpty(item.imageUrl)){
			holder.img.setVisibility(View.GONE);
		}
		else{
			holder.img.setVisibility(View.VISIBLE);
			holder.img.getLayoutParams().height = AsyncImageLoader.screenHeight / 3;
			AsyncImageLoader.load(holder.img, item.imageUrl,AsyncImageLoader.screenHeight / 3, false);
		}
		
		// Clicks are handled on ll_main instead of in onItemClick; each listener captures the
		// position of the row at the time it was bound.
		holder.ll_main.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				Bundle bundle = new Bundle();
				bundle.putInt("position", position);
				bundle.putInt("type", type);
				bundle.putSerializable("list", lvHelp.getPageDataSerializable());
				// The progress dialog is shown here, before the detail activity starts.
				Utils.showProgressDialog(activity, "请稍候", "数据加载中...");
				Utils.startActivity(activity, NoticeDetailActivity.class, bundle);
			}
		});
	}
	
	// 内部类封装组件
	public final class ViewHolder {
		public LinearLayout ll_main;
		public TextView tvAddtime;
		public TextView tvTitle;
		public TextView tvDate;
		public TextView tvSummary;
		public ImageViewProgress img;
	}

}
