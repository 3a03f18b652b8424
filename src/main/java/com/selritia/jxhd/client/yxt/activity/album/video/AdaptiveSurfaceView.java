/*
 * Shrinks one side of the space the layout offers so the surface keeps the preview's aspect ratio
 * while staying as large as possible. Until setPreviewSize receives positive sizes, it measures
 * like a plain view.
 */
package com.selritia.jxhd.client.yxt.activity.album.video;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceView;

/**
 * 录像预览用的 SurfaceView：按预览画面的宽高比在所给区域内取最大的尺寸，画面不变形
 */
public class AdaptiveSurfaceView extends SurfaceView {

	private int previewWidth = 0;
	private int previewHeight = 0;

	public AdaptiveSurfaceView(Context context) {
		super(context);
	}

	public AdaptiveSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AdaptiveSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 设置预览画面的宽高（已按屏幕方向转换），之后按此比例重新布局
	 */
	public void setPreviewSize(int width, int height) {
		if (width != previewWidth || height != previewHeight) {
			previewWidth = width;
			previewHeight = height;
			requestLayout();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		if (previewWidth > 0 && previewHeight > 0 && width > 0 && height > 0) {
			// Cross-multiplying compares the two ratios without division. If the space is wider
			// than the preview, the width is trimmed; otherwise the height is, with integer
			// truncation. Example: a 1080x1500 space and a 720x1280 preview give 1382400 >
			// 1080000, so the width becomes 1500*720/1280 = 843.
			if (width * previewHeight > height * previewWidth) {
				width = height * previewWidth / previewHeight;
			} else {
				height = width * previewHeight / previewWidth;
			}
		}
		setMeasuredDimension(width, height);
	}
}
