/*
 * Places a centred square crop box on a CropImageView, and later cuts the bitmap to whatever box
 * the view then holds. clear removes the box and drops both references.
 */
package com.selritia.jxhd.client.yxt.util.ui.srop;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;

/**
 * 图片裁剪：在 CropImageView 上放一个初始裁剪框，用户调整后按框裁出图片
 */
public class CropImage {

	private Activity mActivity;
	private CropImageView mImageView;

	public CropImage(Activity activity, CropImageView imageView) {
		mActivity = activity;
		mImageView = imageView;
	}

	/**
	 * 开始裁剪：在图片中间放一个边长为短边 4/5 的正方形裁剪框
	 */
	public void crop(Bitmap bitmap) {
		if (bitmap == null || mImageView == null) {
			return;
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// Example: a 1000x600 bitmap gives size 480, left 260 and top 60.
		float size = Math.min(width, height) * 4f / 5f;
		float left = (width - size) / 2f;
		float top = (height - size) / 2f;
		mImageView.setCropRect(new RectF(left, top, left + size, top + size));
	}

	/**
	 * 按当前裁剪框裁出图片（新的 Bitmap）；没有裁剪框时返回原图
	 */
	public Bitmap cropAndSave(Bitmap bitmap) {
		RectF cropRect = mImageView == null ? null : mImageView.getCropRect();
		if (bitmap == null || cropRect == null) {
			return bitmap;
		}
		Rect r = new Rect();
		// The box is rounded to whole pixels and clipped to the bitmap; an empty or
		// non-overlapping result returns the original bitmap.
		cropRect.round(r);
		if (!r.intersect(0, 0, bitmap.getWidth(), bitmap.getHeight()) || r.width() <= 0
				|| r.height() <= 0) {
			return bitmap;
		}
		return Bitmap.createBitmap(bitmap, r.left, r.top, r.width(), r.height());
	}

	public Activity getActivity() {
		return mActivity;
	}

	/**
	 * 释放对界面的引用
	 */
	public void clear() {
		if (mImageView != null) {
			mImageView.setCropRect(null);
		}
		mImageView = null;
		mActivity = null;
	}
}
