/*
 * Shows one image full-screen on a black background, with a zoomable view and an optional bottom
 * bar of delete and save buttons. onCreate reads the extras, builds the layout in code, then hands
 * the view and the address to AsyncImageLoader.loadDrawable; a single tap finishes the activity.
 * Inside TouchImageView, every pinch, drag and double tap edits one shared Matrix. fitCenter
 * resets that matrix whenever the drawable or the view size changes, zoom clamps the scale between
 * the fitted scale and four times it, and fixTranslation re-centres the image or pins its edges
 * before the matrix is applied.
 */
package com.selritia.jxhd.client.yxt.activity.album;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.Utils;

/**
 * 查看一张图片（可双指缩放、双击放大、拖动，单击关闭）。
 * <p>
 * extras：imageUrl 图片地址（网址或本地路径）；canDelete 为 true 时显示“删除”，确认后以 RESULT_OK
 * 返回，调用方据此删除该图片；canDownload 为 false 时不显示“保存”（默认显示）。
 */
public class TouchImageActivity extends BaseActivity implements View.OnClickListener {

	private String imageUrl;
	private TouchImageView mImageView;
	private Button btnDelete;
	private Button btnDownload;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle bundle = getIntent().getExtras();
		// Without extras, an empty bundle makes each lookup return its default, so there is no
		// delete button, and with no address there is a toast instead of a load.
		if (bundle == null) {
			bundle = new Bundle();
		}
		imageUrl = bundle.getString("imageUrl");
		boolean canDelete = bundle.getBoolean("canDelete", false);
		boolean canDownload = bundle.getBoolean("canDownload", true);

		// Saving needs an address, so the save button is hidden when imageUrl is empty even if
		// canDownload is true.
		initView(canDelete, canDownload && !TextUtils.isEmpty(imageUrl));

		if (TextUtils.isEmpty(imageUrl)) {
			ApplicationUtils.toastMakeText("图片不存在");
		} else {
			AsyncImageLoader.loadDrawable(mImageView, imageUrl);
		}
	}

	private void initView(boolean canDelete, boolean canDownload) {
		FrameLayout root = new FrameLayout(this);
		root.setBackgroundColor(Color.BLACK);

		mImageView = new TouchImageView(this);
		// TouchImageView reports a single tap only after ruling out a double tap, so double-tap
		// zooming does not also close the viewer.
		mImageView.setOnSingleTapListener(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		});
		root.addView(mImageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));

		LinearLayout bar = new LinearLayout(this);
		bar.setOrientation(LinearLayout.HORIZONTAL);
		bar.setGravity(Gravity.CENTER);
		int padding = Tools.dip2px(10);
		bar.setPadding(padding, padding, padding, padding);
		if (canDelete) {
			btnDelete = newButton("删除");
			bar.addView(btnDelete);
		}
		if (canDownload) {
			btnDownload = newButton("保存");
			bar.addView(btnDownload);
		}
		// The bar is added after the image, so the FrameLayout draws it on top at the bottom edge;
		// with no buttons it is left out entirely.
		if (bar.getChildCount() > 0) {
			root.addView(bar, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));
		}
		setContentView(root);
	}

	private Button newButton(String text) {
		Button button = new Button(this);
		button.setText(text);
		button.setOnClickListener(this);
		// Zero width with weight 1 makes the buttons share the bar's width equally, each with a 10
		// dp margin on both sides.
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0,
				ViewGroup.LayoutParams.WRAP_CONTENT, 1);
		int margin = Tools.dip2px(10);
		lp.setMargins(margin, 0, margin, 0);
		button.setLayoutParams(lp);
		return button;
	}

	@Override
	public void onClick(View v) {
		if (v == btnDelete) {
			Tools.deleteConfiremDialog(this, new Runnable() {
				@Override
				public void run() {
					// RESULT_OK 表示删除这张图片
					setResult(RESULT_OK);
					finish();
				}
			}, null);
		} else if (v == btnDownload) {
			Utils.saveImageFile(this, imageUrl);
		}
	}

	/**
	 * 可缩放的图片视图：图片先按比例完整显示在中间，可放大到 4 倍
	 */
	public static class TouchImageView extends ImageView {

		/**
		 * Upper zoom limit as a multiple of mBaseScale, not an absolute scale.
		 */
		private static final float MAX_SCALE = 4f;
		/**
		 * A double tap zooms to this multiple of mBaseScale.
		 */
		private static final float DOUBLE_TAP_SCALE = 2.5f;

		/**
		 * The one transform from drawable to view coordinates; every gesture post-concatenates
		 * onto it, and it only shows while the scale type is MATRIX.
		 */
		private final Matrix mMatrix = new Matrix();
		/** 完整显示时的缩放 */
		private float mBaseScale = 1f;
		private ScaleGestureDetector mScaleDetector;
		private GestureDetector mGestureDetector;
		private Runnable mOnSingleTap;

		public TouchImageView(Context context) {
			this(context, null);
		}

		public TouchImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
			// The MATRIX scale type is what makes setImageMatrix take effect; zoom and
			// fixTranslation return early under any other type.
			setScaleType(ScaleType.MATRIX);
			mScaleDetector = new ScaleGestureDetector(context,
					new ScaleGestureDetector.SimpleOnScaleGestureListener() {
						@Override
						public boolean onScale(ScaleGestureDetector detector) {
							// The detector's factor is relative to the previous scale event, so
							// zoom multiplies it onto the current scale around the pinch focus.
							zoom(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
							return true;
						}
					});
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onDown(MotionEvent e) {
					return true;
				}

				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// distanceX and distanceY are the previous position minus the current one, so
					// the negated values move the image with the finger before fixTranslation
					// pulls it back into bounds.
					mMatrix.postTranslate(-distanceX, -distanceY);
					fixTranslation();
					return true;
				}

				@Override
				public boolean onDoubleTap(MotionEvent e) {
					// The 1.01 margin absorbs float drift. Anything noticeably above the fitted
					// scale goes back to it; otherwise the target is 2.5 times it. Example: base
					// 0.5 and current 0.5 give target 1.25 and factor 2.5 around the tap point.
					float target = getCurrentScale() > mBaseScale * 1.01f ? mBaseScale : mBaseScale
							* DOUBLE_TAP_SCALE;
					zoom(target / getCurrentScale(), e.getX(), e.getY());
					return true;
				}

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e) {
					if (mOnSingleTap != null) {
						mOnSingleTap.run();
					}
					return true;
				}
			});
		}

		public void setOnSingleTapListener(Runnable onSingleTap) {
			mOnSingleTap = onSingleTap;
		}

		@Override
		public void setImageDrawable(Drawable drawable) {
			super.setImageDrawable(drawable);
			// Each new drawable starts at the fitted view, discarding any zoom of the previous
			// image.
			fitCenter();
		}

		@Override
		public void setImageResource(int resId) {
			super.setImageResource(resId);
			fitCenter();
		}

		@Override
		protected void onSizeChanged(int w, int h, int oldw, int oldh) {
			super.onSizeChanged(w, h, oldw, oldh);
			// A size change recomputes the fit, so the first layout and each rotation start the
			// image fitted and centred.
			fitCenter();
		}

		/**
		 * 图片按比例完整显示在中间
		 */
		private void fitCenter() {
			Drawable d = getDrawable();
			// The mMatrix null check covers calls made while the ImageView superclass constructor
			// runs, before this class's field initializers. A zero view size, or a drawable
			// without an intrinsic size, leaves the matrix unchanged until a later call.
			if (mMatrix == null || d == null || getWidth() == 0 || getHeight() == 0
					|| d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
				return;
			}
			float dw = d.getIntrinsicWidth();
			float dh = d.getIntrinsicHeight();
			// The smaller ratio makes the whole image fit. Example: a 1080x1920 view and a
			// 2000x1000 image give min(0.54, 1.92) = 0.54, a 1080x540 image offset by (0, 690).
			mBaseScale = Math.min(getWidth() / dw, getHeight() / dh);
			mMatrix.reset();
			mMatrix.postScale(mBaseScale, mBaseScale);
			mMatrix.postTranslate((getWidth() - dw * mBaseScale) / 2f, (getHeight() - dh * mBaseScale) / 2f);
			if (getScaleType() == ScaleType.MATRIX) {
				setImageMatrix(mMatrix);
			}
		}

		/**
		 * Only uniform scales are ever applied and there is no rotation, so the x scale entry
		 * equals the zoom level.
		 */
		private float getCurrentScale() {
			float[] values = new float[9];
			mMatrix.getValues(values);
			return values[Matrix.MSCALE_X];
		}

		private void zoom(float factor, float focusX, float focusY) {
			if (getDrawable() == null || getScaleType() != ScaleType.MATRIX) {
				return;
			}
			float current = getCurrentScale();
			// The target is clamped to between mBaseScale and 4 x mBaseScale, and only the
			// remaining ratio is applied. Example: base 0.5, current 1.5 and factor 2 ask for 3.0,
			// which is capped to 2.0, so f is about 1.33.
			float target = Math.max(mBaseScale, Math.min(current * factor, mBaseScale * MAX_SCALE));
			float f = target / current;
			mMatrix.postScale(f, f, focusX, focusY);
			fixTranslation();
		}

		/**
		 * 图片比视图小的方向居中，大的方向不露出空白
		 */
		private void fixTranslation() {
			Drawable d = getDrawable();
			if (d == null || getScaleType() != ScaleType.MATRIX) {
				return;
			}
			// Maps the drawable's bounds through the matrix to find where the image sits on screen
			// now.
			RectF rect = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			mMatrix.mapRect(rect);
			float dx = 0;
			float dy = 0;
			// On each axis, an image smaller than the view is centred, and a larger one is shifted
			// only if one of its edges has moved inside the view. Example: a view 1000 wide and an
			// image 600 wide at left 100 give dx 100, placing the image at 200 to 800; an image
			// 1500 wide at left 50 gives dx -50.
			if (rect.width() <= getWidth()) {
				dx = (getWidth() - rect.width()) / 2f - rect.left;
			} else if (rect.left > 0) {
				dx = -rect.left;
			} else if (rect.right < getWidth()) {
				dx = getWidth() - rect.right;
			}
			if (rect.height() <= getHeight()) {
				dy = (getHeight() - rect.height()) / 2f - rect.top;
			} else if (rect.top > 0) {
				dy = -rect.top;
			} else if (rect.bottom < getHeight()) {
				dy = getHeight() - rect.bottom;
			}
			mMatrix.postTranslate(dx, dy);
			setImageMatrix(mMatrix);
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// Both detectors get every event, so a pinch and a drag within one gesture both apply.
			mScaleDetector.onTouchEvent(event);
			mGestureDetector.onTouchEvent(event);
			// While zoomed beyond the fitted scale, the parent is asked not to intercept, so a
			// scrolling container does not take drags meant for panning.
			if (getCurrentScale() > mBaseScale * 1.01f && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			// Always consuming the event keeps the rest of the gesture coming to this view.
			return true;
		}
	}
}
