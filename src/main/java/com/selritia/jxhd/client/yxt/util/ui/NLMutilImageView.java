/*
 * Shows a title and a grid of picked images whose last cell is an add button, and keeps that grid
 * in step with an ObtainPicturesCall picker. photoList holds the chosen ImageItem objects followed
 * by the addObject sentinel, and the picker's imageSelected list mirrors the same images. New
 * picks arrive through the doResult listener, and deletions come from a confirm dialog or from the
 * viewer activity's result. The hosting Activity must forward onActivityResult, save and restore
 * to the matching methods here, and the view must be built with an Activity context because that
 * context is cast.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.album.TouchImageActivity;
import com.selritia.jxhd.client.yxt.datamodel.system.ImageItem;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.ObtainPicturesCall;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;
import com.selritia.jxhd.ykt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

public class NLMutilImageView extends LinearLayout {

	/**
	 * Sentinel kept as the final photoList entry; getView draws the last position as the add cell,
	 * so every rebuild of photoList re-appends it.
	 */
	private final String addObject = "";

	private Context context;
	private GridView gridview;
	private TextView vtTitle;
	private ArrayList<Object> photoList;
	/**
	 * Image opened in the single-image viewer, kept until its request-code-100 result arrives and
	 * then cleared.
	 */
	private Object mTempObject;
	private ObtainPicturesCall obtainPicturesCall;
	private LayoutInflater inflater;
	private Adapter adapter;
	/**
	 * 是否可以添加图片,默认可以
	 */
	private boolean isCanAdd = true;
	/**
	 * 最多几张图片 ,默认9张
	 */
	private int MAX = 9;

	/**
	 * Edit texts whose focus is dropped before add, delete and preview taps are handled.
	 */
	private NLEditText[] clearTextFocus;

	private static class HolderView {
		ImageView ivImage, ivDelete, ivAdd;
		LinearLayout llImage;
	}

	public NLMutilImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.nl_mutil_image, this, true);
		vtTitle = (TextView) view.findViewById(R.id.tv_title);
		gridview = (GridView) view.findViewById(R.id.gridview);
		TypedArray a = context.obtainStyledAttributes(attrs,
				R.styleable.selritia);
		// 样式属性下标：3 为提示文字，1 为最多图片数
		CharSequence hintText = a.getText(3);
		if (!TextUtils.isEmpty(hintText)) {
			vtTitle.setHint(hintText);
		}
		// Read before initObtainPicturesCall runs so the picker is created with the styled limit
		// instead of the default 9.
		MAX = a.getInt(1, MAX);
		a.recycle();
		initObtainPicturesCall();
	}

	private void initObtainPicturesCall() {
		obtainPicturesCall = new ObtainPicturesCall(((Activity) context), MAX);
		obtainPicturesCall
				.setOnOperateReturnListener(new ObtainPicturesCall.OnOperateReturnListener() {
					@Override
					public void doResult(int requestCode) {
						// When the picker has a selection, the grid is rebuilt from it before the
						// add cell is appended again.
						if (obtainPicturesCall.imageSelected != null) {
							photoList.clear();
							photoList.addAll(obtainPicturesCall.imageSelected);
						}
						photoList.add(addObject);
						adapter.notifyDataSetChanged();
					}
				});
		// Starts with only the sentinel, so an empty grid shows just the add cell.
		photoList = new ArrayList<Object>();
		photoList.add(addObject);
		adapter = new Adapter();
		gridview.setAdapter(adapter);
	}

	/**
	 * A null array is ignored; otherwise the grid and the picker's selection are both replaced so
	 * they hold the same images.
	 */
	public void setPhotoList(ArrayList<ImageItem> array) {
		try {
			if (array == null) {
				return;
			}
			photoList.clear();
			photoList.addAll(array);
			photoList.add(addObject);
			obtainPicturesCall.imageSelected.clear();
			obtainPicturesCall.imageSelected.addAll(array);
			adapter.notifyDataSetChanged();
		} catch (Exception e) {
			Tools.printStackTrace("NLMutilImageView", e);
		}
	}

	public void setClearText(NLEditText... nlEditTexts) {
		clearTextFocus = nlEditTexts;
	}

	@Override
	public void clearFocus() {
		try {
			if (clearTextFocus == null || clearTextFocus.length < 1) {
				return;
			}
			for (NLEditText nlEditText : clearTextFocus) {
				nlEditText.clearFocus();
			}
		} catch (Exception e) {
			Tools.printStackTrace("NLMutilImageView", e);
		}
	}

	/**
	 * 获取文件集合
	 */
	public HashSet<File> getFileSet(boolean isCompress) {
		return obtainPicturesCall.getFileSet(isCompress);
	}

	public boolean isEmpty() {
		// The sentinel always takes one slot, so fewer than 2 entries means no images: [sentinel]
		// gives true, [image, sentinel] gives false.
		return photoList == null || photoList.size() < 2;
	}

	private class Adapter extends BaseAdapter {
		int ivWithd;

		public Adapter() {
			super();
			// One third of the screen width, passed to the image loader as the target size for
			// each cell.
			ivWithd = ApplicationUtils.getScreenWidth() / 3;
		}

		@Override
		public int getCount() {
			return photoList == null ? 0 : photoList.size();
		}

		@Override
		public Object getItem(int position) {
			return photoList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup arg2) {

			final HolderView holderView;

			if (convertView == null) {
				holderView = new HolderView();
				convertView = inflater.inflate(R.layout.news_add_grid_item,
						null);
				holderView.ivImage = (ImageView) convertView
						.findViewById(R.id.iv_add_grid_image);
				holderView.ivDelete = (ImageView) convertView
						.findViewById(R.id.iv_add_grid_delete);
				holderView.ivAdd = (ImageView) convertView
						.findViewById(R.id.iv_add);
				holderView.llImage = (LinearLayout) convertView
						.findViewById(R.id.ll_grid_image);
				convertView.setTag(holderView);
			} else {
				holderView = (HolderView) convertView.getTag();
			}
			final Object obj = photoList.get(position);
			// The last position is the add cell: no thumbnail and no delete icon.
			if (position == photoList.size() - 1) {
				holderView.ivDelete.setVisibility(View.GONE);
				holderView.llImage.setVisibility(View.GONE);
				if (isCanAdd) {
					holderView.ivAdd.setVisibility(View.VISIBLE);
					holderView.ivAdd.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							clearFocus();

							// The size includes the sentinel, so with MAX 9 a grid of 9 images has
							// size 10, and 10 > 9 shows the limit toast instead of the picker.
							if (photoList.size() > MAX) {
								ApplicationUtils.toastMakeTextLong("一次最多添加" + MAX + "张图片！");
							} else {
								// Checked again at click time because the list may have changed
								// after this cell was bound.
								if (position == photoList.size() - 1) {
									obtainPicturesCall.showAlertDialog();
								}
							}
						}
					});
				} else {
					holderView.ivAdd.setVisibility(View.GONE);
				}
			} else {
				if (obj instanceof ImageItem) {
					holderView.ivAdd.setVisibility(View.GONE);
					holderView.ivDelete.setVisibility(View.VISIBLE);
					holderView.llImage.setVisibility(View.VISIBLE);
					holderView.ivDelete.setVisibility(View.VISIBLE);
					AsyncImageLoader.loadDrawable(holderView.ivImage,
							((ImageItem) obj).getImagePath(), ivWithd);
					holderView.ivDelete.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							clearFocus();
							deleteConfirm(obj);
						}
					});

					holderView.ivImage.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							// Fewer than 3 entries means a single image, which opens the viewer
							// with deletion allowed under request code 100; with more images the
							// picker's multi-image detail opens at this position.
							if (photoList.size() < 3) {
								mTempObject = obj;
								Bundle bundle = new Bundle();
								bundle.putBoolean("canDelete", true);
								bundle.putString("imageUrl",
										((ImageItem) mTempObject).imagePath);
								Utils.startActivityForResult(((Activity) context),
										TouchImageActivity.class, bundle, 100);

							} else {
								obtainPicturesCall.showImageMutilDetail(position);
							}
						}
					});
				}
			}
			return convertView;

		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();

			// The title text is visible only while the grid holds no images.
			if (isEmpty()) {
				Tools.setVisible(vtTitle);
			} else {
				Tools.setGone(vtTitle);
			}

		}
	};

	/**
	 * 删除操作提示
	 */
	private void deleteConfirm(final Object obj) {
		// On confirm, the same object is removed from the grid list and the picker's selection so
		// both stay in step.
		Tools.deleteConfiremDialog(context, new Runnable() {

			@Override
			public void run() {
				photoList.remove(obj);
				obtainPicturesCall.imageSelected.remove(obj);
				adapter.notifyDataSetChanged();
			}
		}, null);
	}

	/**
	 * 设置是否可以添加图片
	 * 
	 * @param isCanAdd
	 *            默认可以添加
	 */
	public void setIsCanAdd(boolean isCanAdd) {
		this.isCanAdd = isCanAdd;
	}

	public void handleActivityForResult(int requestCode, int resultCode,
			Intent data) {
		try {

			// Request 100 is the viewer's delete result; every other result goes to the picker,
			// which reports back through doResult.
			if (requestCode == 100 && resultCode == Activity.RESULT_OK) { // 删除
				if (mTempObject != null) {
					photoList.remove(mTempObject);
					obtainPicturesCall.imageSelected.remove(mTempObject);
					adapter.notifyDataSetChanged();
					mTempObject = null;
				}
			} else {
				if (obtainPicturesCall != null) {
					obtainPicturesCall.handleActivityForResult(requestCode,
							resultCode, data);
				}
			}

		} catch (Exception e) {
			Tools.printStackTrace("NLMutilImageView", e);
		}
	}

	public void saveInstance(Bundle outState) {
		try {
			obtainPicturesCall.saveInstance(outState);
			// Saved with the sentinel included, so restoring brings back the add cell too.
			outState.putSerializable("photoList", photoList);
		} catch (Exception e) {
			Tools.printStackTrace("NLMutilImageView", e);
		}
	}

	public void restoreInstance(Bundle savedInstanceState) {

		try {
			obtainPicturesCall.restoreInstance(savedInstanceState);
			@SuppressWarnings("unchecked")
			ArrayList<Object> list = (ArrayList<Object>) savedInstanceState
					.getSerializable("photoList");
			// Restores only when at least one image is present besides the sentinel; the picker's
			// own selection is restored separately above.
			if (list != null && list.size() > 1) {
				photoList = list;
				adapter.notifyDataSetChanged();
			}
		} catch (Exception e) {
			Tools.printStackTrace("NLMutilImageView", e);
		}
	}

}
