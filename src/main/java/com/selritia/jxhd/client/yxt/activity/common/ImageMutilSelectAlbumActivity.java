/*
 * Lists the device's image albums in a grid and hands the chosen album's images to
 * ImageMutilSelectImageActivity for multi-selection. One Bundle, dataSelected, carries the running
 * selection through the whole flow. It starts from the saved state or the launching intent, and
 * before each launch it gets the tapped album's image list added. When the user backs out of an
 * album, it is replaced by the returned extras, and it is copied out again on state save. A
 * confirmed result from the image screen is passed straight to this screen's caller, which ends
 * this screen.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageAlbum;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

public class ImageMutilSelectAlbumActivity extends BaseActivity implements
		NLTopbar.OnSubmitListener, BaseActivity.SaveInstance {

	private GridViewHelper gridViewHelper;
	private ArrayList<ImageAlbum> dataList;
	private ImageMultiHelper mImageMultiHelper;
	/**
	 * Running selection plus launch extras, forwarded whole to each album screen so images picked
	 * in earlier albums stay selected in later ones.
	 */
	private Bundle dataSelected;
	/**
	 * Count shown in the topbar; it stays 0, and no count is displayed, until a preselected list
	 * or a returned selection sets it.
	 */
	private int selectedNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);

		// A saved bundle holds what saveInstanceState copied from dataSelected, so after
		// recreation it takes the place of the intent extras.
		if (savedInstanceState != null)
			dataSelected = savedInstanceState;
		if (dataSelected == null)
			dataSelected = getIntent().getExtras();

		initView();
		initGridView();
	}

	private void initView() {
		setContentView(R.layout.image_mutil_album);
		mNLTopbar.setSubmitListener("完成", this);

		mImageMultiHelper = new ImageMultiHelper();
		ArrayList<ImageItem> tempImageItemList = (ArrayList<ImageItem>) dataSelected
				.getSerializable("IMAGE_SELECTED");
		// The key matches ImageMutilSelectImageActivity.IMAGE_SELECTED, the list that screen reads
		// and returns.
		if (tempImageItemList != null && tempImageItemList.size() > 0) {
			selectedNum = tempImageItemList.size();
			mNLTopbar.showSelectedNumber(selectedNum);
		}
	}

	private void initGridView() {
		GridView gridView = (GridView) findViewById(R.id.gridview);
		Listener gridViewListener = new Listener();
		gridViewHelper = new GridViewHelper(this,
				R.layout.image_mutil_album_item, gridView, gridViewListener);
		gridViewHelper.setShowNoData(true);
		// getPageData ignores its page arguments and returns the whole album list, and the largest
		// int as page size lets all albums show together.
		gridViewHelper.setPageSize(Integer.MAX_VALUE);
		gridViewHelper.bindData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		if (requestCode == ImageMutilSelectImageActivity.IMAGE_REQUEST) {
			// The returned data becomes this screen's result even on cancel, so a later TbSubmit
			// finishes with the last selection made in any album.
			setResult(RESULT_OK, data);
			if (resultCode == RESULT_OK) {
				finish();
			} else {
				// Returned via back: keep the current selection for the next album
				dataSelected = data.getExtras();
				int num = dataSelected.getInt(
						ImageMutilSelectImageActivity.IMAGE_SELECTED_SIZE, 0);
				// The topbar is left alone only when the count was 0 before and is 0 now; going
				// from 3 to 0 still shows 0.
				if (selectedNum > 0 || num > 0) {
					selectedNum = num;
					mNLTopbar.showSelectedNumber(selectedNum);
				}
			}
		}
	}

	@Override
	public void TbSubmit() {
		finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mImageMultiHelper.clear();
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		try {
			// Copies every key, including IMAGE_SELECTED and any IMAGE_LIST added on album taps,
			// so onCreate can reuse the bundle as a whole.
			savedInstanceState.putAll(dataSelected);
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
		// With a nonzero count, the stored selection is set as the result, so finishing afterwards
		// still delivers it to the caller.
		if (selectedNum > 0)
			setResult(RESULT_OK, new Intent().putExtras(dataSelected));
	}

	class Listener implements GridViewListener {
		/**
		 * Cover thumbnails are half the screen width wide and 120dp high, converted to pixels.
		 */
		private final int imageWidth = AsyncImageLoader.screenWidth / 2;
		private final int imageHeight = Tools.dip2px(120);

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			PageData pagedata = null;
			try {
				dataList = mImageMultiHelper.getImageAlbumList();

				pagedata = new PageData();
				if (dataList != null)
					pagedata.setList(dataList);
			} catch (Exception e) {
				Log.e("AlbumGridViewListener", e.getMessage(), e);
			}
			return pagedata;
		}

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int paramInt, long paramLong) {
			Intent intent = new Intent(ImageMutilSelectAlbumActivity.this,
					ImageMutilSelectImageActivity.class);
			// Writes this album's images into the shared bundle, overwriting the previous album's
			// list under the same key.
			dataSelected.putSerializable(ImageMutilSelectImageActivity.IMAGE_LIST,
					dataList.get(paramInt).imageList);
			intent.putExtras(dataSelected);
			// The selection limit comes from this screen's own launch intent, 9 if absent, and is
			// passed on unchanged.
			intent.putExtra(ImageMutilSelectImageActivity.IMAGE_MAX, getIntent().getIntExtra(ImageMutilSelectImageActivity.IMAGE_MAX, 9));
			startActivityForResult(intent, ImageMutilSelectImageActivity.IMAGE_REQUEST);
		}

		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder;
			if (view.getTag() == null) {
				holder = new ViewHolder();
				holder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
				holder.tvName = (TextView) view.findViewById(R.id.tv_name);
				holder.tvCount = (TextView) view.findViewById(R.id.tv_count);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				ImageAlbum item = dataList.get(position);
				holder.tvName.setText(item.name);
				holder.tvCount.setText("" + item.size());
				// The album's first image serves as its cover; an album with no images throws
				// here, and the error is only logged.
				AsyncImageLoader.load(holder.ivImage,
						item.imageList.get(0).getImagePath(), imageWidth,
						imageHeight, false);
			} catch (Exception e) {
				Log.e("AlbumGridViewListener", e.getMessage(), e);
			}
		}

		public final class ViewHolder {
			public ImageView ivImage;
			private TextView tvName;
			private TextView tvCount;
		}
	}
}
