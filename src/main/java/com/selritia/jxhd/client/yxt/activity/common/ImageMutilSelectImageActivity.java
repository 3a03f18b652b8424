/*
 * Shows one album's images in a grid for multi-selection up to a limit, with the picked images
 * mirrored as thumbnails in a horizontal strip. An insertion-ordered map from each selected
 * ImageItem to its strip view is the selection state. optImageItem toggles an entry in it, whether
 * the user taps a grid cell or a strip thumbnail, and the grid's check marks are drawn from that
 * map. Grid thumbnails load lazily: the scroll callbacks track the visible range, start background
 * decode tasks when scrolling stops and cancel them while it moves. Each task delivers to the
 * ImageView tagged with the image path. Finishing returns the selection list and its size, with
 * RESULT_OK on submit and RESULT_CANCELED on back.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.client.yxt.util.ui.GridViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.GridViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

public class ImageMutilSelectImageActivity extends BaseActivity implements
		AbsListView.OnScrollListener, NLTopbar.OnSubmitListener, BaseActivity.SaveInstance {

	public static final String IMAGE_LIST = "IMAGE_LIST";
	public static final String IMAGE_MAX = "IMAGE_MAX";
	public static final String IMAGE_SELECTED = "IMAGE_SELECTED";
	public static final String IMAGE_SELECTED_SIZE = "IMAGE_SELECTED_SIZE";
	/**
	 * The layout resource id doubles as the request code; the album screen compares results
	 * against this same constant.
	 */
	public static final int IMAGE_REQUEST = R.layout.image_mutil_image;

	private GridViewHelper gridViewHelper;
	private ArrayList<ImageItem> dataList;
	private LayoutInflater inflater;
	private LinearLayout selectedImageLayout;
	private GridView gridView;
	private HorizontalScrollView scrollview;
	/**
	 * Selection limit from the launch intent, 9 if absent; the grid's onItemClick enforces it.
	 */
	private int selectedMax;
	private final AsyncImageLoader.BitmapCache bitmapCache = AsyncImageLoader.getBitmapCache();
	/**
	 * A LinkedHashMap, so the returned list keeps the order in which images were picked, matching
	 * the strip from left to right.
	 */
	private HashMap<ImageItem, View> imageSelectedMap = new LinkedHashMap<ImageItem, View>();
	/**
	 * Decode tasks still pending; each removes itself when done, and cancelAllTasks cancels and
	 * drops the rest.
	 */
	private ArrayList<BitmapLoadTask> taskCollection = new ArrayList<BitmapLoadTask>();
	private int mFirstVisibleItem;
	private int mVisibleItemCount;
	/**
	 * Thumbnails are a third of the screen width by 80dp; the cache is read and written with these
	 * same dimensions, so lookups hit only at this size.
	 */
	private final int imageWidth = AsyncImageLoader.screenWidth / 3;
	private final int imageHeight = Tools.dip2px(80);
	/**
	 * Stays true until the first onScroll with visible items, which triggers the initial load and
	 * keeps optImageItem from updating the count during startup restore.
	 */
	private boolean isFirstEnter = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, this);

		initView();
		initGridView();
		initSelectedImage(savedInstanceState);
	}

	private void initView() {
		setContentView(R.layout.image_mutil_image);
		mNLTopbar.setSubmitListener("完成", this);
		inflater = getLayoutInflater();
		scrollview = (HorizontalScrollView) findViewById(R.id.scrollview);
		selectedImageLayout = (LinearLayout) findViewById(R.id.selected_image_layout);

		findViewById(R.id.iv_topbar_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The topbar back button bypasses onKeyDown, so it sets the cancelled
						// result itself before finishing.
						goBack();
						finish();
					}
				});

		dataList = (ArrayList<ImageItem>) getIntent().getSerializableExtra(
				IMAGE_LIST);
		selectedMax = getIntent().getIntExtra(IMAGE_MAX, 9);
	}

	private void initGridView() {
		gridView = (GridView) findViewById(R.id.gridview);
		gridView.setOnScrollListener(this);
		Listener gridViewListener = new Listener();
		gridViewHelper = new GridViewHelper(this,
				R.layout.image_mutil_image_item, gridView, gridViewListener);
		gridViewHelper.setShowNoData(true);
		gridViewHelper.setPageSize(Integer.MAX_VALUE);
		gridViewHelper.bindData();
	}

	private void initSelectedImage(Bundle savedInstanceState) {

		ArrayList<ImageItem> tempImageItemList = null;

		// A saved selection takes precedence over the one passed in the intent.
		if (savedInstanceState != null)
			tempImageItemList = (ArrayList<ImageItem>) savedInstanceState
					.getSerializable(IMAGE_SELECTED);

		if (tempImageItemList == null)
			tempImageItemList = (ArrayList<ImageItem>) getIntent()
					.getSerializableExtra(IMAGE_SELECTED);

		if (dataList == null || tempImageItemList == null) {
			return;
		} else {
			// Prefer the matching item of this album so selection state maps to the grid
			Iterator<ImageItem> imit = tempImageItemList.iterator();
			while (imit.hasNext()) {
				ImageItem item = imit.next();
				boolean isContain = false;
				Iterator<ImageItem> feit = dataList.iterator();
				while (feit.hasNext()) {
					ImageItem fi = feit.next();
					if (item.imageId.equals(fi.imageId)) {
						optImageItem(fi);
						isContain = true;
						break;
					}
				}
				if (!isContain) {
					// Images from other albums have no match here and are added as they are, so
					// they stay in the returned selection.
					optImageItem(item);
				}
			}
			// Shown once after restore because optImageItem skips the count while isFirstEnter is
			// true; for example, 3 restored items show 3.
			if (imageSelectedMap.size() > 0)
				mNLTopbar.showSelectedNumber(imageSelectedMap.size());
		}
	}

	/**
	 * Toggles one image: removes its strip view and map entry if it is selected, otherwise appends
	 * a strip thumbnail and records it. The caller must refresh grid marks.
	 */
	private void optImageItem(final ImageItem key) {
		if (imageSelectedMap.containsKey(key)) {
			View view = imageSelectedMap.get(key);
			Tools.setGone(view);
			selectedImageLayout.removeView(view);
			imageSelectedMap.remove(key);
		} else {
			LinearLayout mLinearLayout = (LinearLayout) inflater.inflate(
					R.layout.image_mutil_selected_imageview, selectedImageLayout, false);
			ImageView imageView = (ImageView) mLinearLayout.getChildAt(0);
			selectedImageLayout.addView(mLinearLayout);
			imageSelectedMap.put(key, mLinearLayout);

			AsyncImageLoader.load(imageView, key.getImagePath(), imageWidth,
					imageHeight, false);

			imageView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Tapping a strip thumbnail deselects it, then the whole grid is redrawn so
					// the matching cell loses its check mark.
					optImageItem(key);
					((GridViewHelper.GridViewAdapter) gridView.getAdapter())
							.notifyDataSetChanged();
				}
			});

			// Deferred through Utils.runOnUiThread with 100, so the strip's measured width
			// includes the new child when the scroll offset is computed.
			Utils.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The excess content width scrolls the newest thumbnail into view; for
					// example, a 900px strip in a 600px view scrolls to 300.
					int off = selectedImageLayout.getMeasuredWidth()
							- scrollview.getWidth();
					if (off > 0) {
						scrollview.smoothScrollTo(off, 0);
					}
				}
			}, 100);
		}

		if (!isFirstEnter)
			mNLTopbar.showSelectedNumber(imageSelectedMap.size());
	}

	private void loadBitmaps(int firstVisibleItem, int visibleItemCount) {

		Bitmap bitmap = null;
		// Covers the range recorded by onScroll; an index past the end of the list throws, and the
		// exception is caught per item.
		for (int i = firstVisibleItem; i < firstVisibleItem + visibleItemCount; i++) {
			try {
				String imageUrl = dataList.get(i).getImagePath();
				bitmap = bitmapCache.get(imageUrl, imageWidth, imageHeight);
				// A cache miss queues a background decode; a hit is applied at once to the cell
				// tagged with that path, if that cell is on screen.
				if (bitmap == null) {
					BitmapLoadTask task = new BitmapLoadTask();
					taskCollection.add(task);
					task.execute(imageUrl);
				} else {
					ImageView imageView = (ImageView) gridView
							.findViewWithTag(imageUrl);
					if (imageView != null && bitmap != null) {
						imageView.setImageBitmap(bitmap);
					}
				}
			} catch (Exception e) {
				Tools.printStackTrace(this, e);
				Utils.imageRecycled(bitmap);
			}
		}
	}

	private void cancelAllTasks() {
		if (taskCollection != null) {
			for (BitmapLoadTask task : taskCollection) {
				// cancel(false) lets a running decode finish and still fill the cache, but a
				// cancelled AsyncTask does not run onPostExecute.
				task.cancel(false);
			}
			taskCollection.clear();
		}
	}

	/**
	 * Cancelled result carrying the selection, which the album screen keeps so picks carry over to
	 * the next album.
	 */
	private void goBack() {
		Intent mIntent = new Intent();
		mIntent.putExtra(IMAGE_SELECTED, new ArrayList<ImageItem>(imageSelectedMap.keySet()));
		mIntent.putExtra(IMAGE_SELECTED_SIZE, imageSelectedMap.size());
		setResult(RESULT_CANCELED, mIntent);
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// Loads only when scrolling stops and drops pending decodes while it moves, so cells that
		// merely flash past are not decoded.
		if (scrollState == SCROLL_STATE_IDLE) {
			loadBitmaps(mFirstVisibleItem, mVisibleItemCount);
		} else {
			cancelAllTasks();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		mFirstVisibleItem = firstVisibleItem;
		mVisibleItemCount = visibleItemCount;
		// No scroll-state change happens before the user scrolls, so the first visible layout
		// triggers the initial load here.
		if (isFirstEnter && visibleItemCount > 0) {
			loadBitmaps(firstVisibleItem, visibleItemCount);
			isFirstEnter = false;
		}
	}

	class BitmapLoadTask extends AsyncTask<String, Void, Bitmap> {

		private String imageUrl;

		@Override
		protected Bitmap doInBackground(String... params) {

			imageUrl = params[0];
			Bitmap bitmap = Utils.getThumbnailBitmapFromLocal(imageUrl,
					imageWidth, imageHeight);
			if (bitmap != null) {
				// Cached before returning, so a cell rebound later finds the bitmap in setItemView
				// without decoding again.
				bitmapCache.put(imageUrl, imageWidth, imageHeight, bitmap);
			}
			return bitmap;
		}

		@Override
		protected void onPostExecute(Bitmap bitmap) {
			super.onPostExecute(bitmap);

			// Looked up by path tag: if the cell has since been rebound to another image, no view
			// carries this path and nothing is set.
			ImageView imageView = (ImageView) gridView
					.findViewWithTag(imageUrl);
			if (imageView != null && bitmap != null) {
				imageView.setImageBitmap(bitmap);
			}
			taskCollection.remove(this);
		}

	}

	@Override
	public void TbSubmit() {
		Intent mIntent = new Intent();
		mIntent.putExtra(IMAGE_SELECTED, new ArrayList<ImageItem>(imageSelectedMap.keySet()));
		mIntent.putExtra(IMAGE_SELECTED_SIZE, imageSelectedMap.size());
		// Confirmed result; the album screen forwards it to its own caller and finishes too.
		setResult(RESULT_OK, mIntent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the first press of a repeated back key sets the cancelled result; super then
		// handles the key as usual.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			goBack();
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		cancelAllTasks();
		imageSelectedMap.clear();
		taskCollection.clear();
		dataList.clear();
	}

	@Override
	public void saveInstanceState(Bundle savedInstanceState) {
		try {
			savedInstanceState.putSerializable(IMAGE_LIST, dataList);
			// Only the keys are saved; initSelectedImage reads them back under IMAGE_SELECTED and
			// rebuilds the strip views.
			savedInstanceState.putSerializable(IMAGE_SELECTED, new ArrayList<ImageItem>(
					imageSelectedMap.keySet()));
		} catch (Exception e) {
			Tools.printStackTrace(this, e);
		}
	}

	@Override
	public void restoreInstanceState(Bundle savedInstanceState) {
	}

	class Listener implements GridViewListener {

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			PageData pagedata = null;
			try {
				pagedata = new PageData();
				pagedata.setList(dataList);
			} catch (Exception e) {
				Log.e("AlbumGridViewListener", e.getMessage(), e);
			}
			return pagedata;
		}

		@Override
		public void onItemClick(AdapterView<?> paramAdapterView, View paramView,
				int paramInt, long paramLong) {

			final ImageItem item = dataList.get(paramInt);
			// At the limit, only unselected images are refused; tapping a selected one still
			// deselects it, e.g. with 9 of 9 it drops to 8.
			if (imageSelectedMap.size() >= selectedMax
					&& !imageSelectedMap.containsKey(item))
				ApplicationUtils.toastMakeTextLong("最多选择" + selectedMax + "张图片");
			else {
				optImageItem(item);
				// Refreshes just the tapped cell's marks instead of the whole adapter.
				setViewHolder((ViewHolder) paramView.getTag(), item);
			}
		}

		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder;
			if (view.getTag() == null) {
				holder = new ViewHolder();
				holder.ivImage = (ImageView) view.findViewById(R.id.iv_image);
				holder.ivSelected = (ImageView) view
						.findViewById(R.id.iv_selected);
				holder.selectedBg = view.findViewById(R.id.selected_bg);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}

			try {
				ImageItem item = dataList.get(position);
				// The path tag is what loadBitmaps and BitmapLoadTask use to find this cell's
				// ImageView.
				holder.ivImage.setTag(item.getImagePath());
				Bitmap bitmap = bitmapCache.get(item.getImagePath(),
						imageWidth, imageHeight);
				if (bitmap != null)
					holder.ivImage.setImageBitmap(bitmap);
				else
					holder.ivImage.setImageResource(org.bunny.myqq.R.drawable.abc_ab_stacked_solid_light_holo);

				setViewHolder(holder, item);
			} catch (Exception e) {
				Log.e("AlbumGridViewListener", e.getMessage(), e);
			}
		}

		/**
		 * The check mark and the selected background are both shown or both hidden, depending on
		 * map membership.
		 */
		private void setViewHolder(ViewHolder holder, ImageItem item) {
			if (imageSelectedMap.containsKey(item)) {
				holder.ivSelected.setVisibility(View.VISIBLE);
				holder.selectedBg.setVisibility(View.VISIBLE);
			} else {
				holder.ivSelected.setVisibility(View.GONE);
				holder.selectedBg.setVisibility(View.GONE);
			}
		}

		public final class ViewHolder {
			private ImageView ivImage;
			private ImageView ivSelected;
			private View selectedBg;
		}
	}
}
