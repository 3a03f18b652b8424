/*
 * Displays a bitmap scaled to fit and centred through one matrix, and keeps a crop box in bitmap
 * pixel coordinates. Drawing and hit tests map the box into view coordinates with that matrix,
 * while drags divide finger movement by its scale to map it back. This keeps the box tied to image
 * pixels across resizes. A gesture is claimed only when its down event lands on the box or near an
 * edge.
 */
package com.selritia.jxhd.client.yxt.util.ui.srop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * 裁剪用的图片视图：图片按比例居中显示，上面画一个可拖动、可拉伸边角的裁剪框，框外变暗。
 * 裁剪框以图片像素坐标保存（getCropRect）。
 */
public class CropImageView extends ImageView {

	private Bitmap mBitmap;
	/** 图片坐标 → 视图坐标 */
	private final Matrix mBaseMatrix = new Matrix();
	/** 裁剪框，图片像素坐标；null 表示没有 */
	private RectF mCropRect;

	private final Paint mOutsidePaint = new Paint();
	private final Paint mBorderPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mHandlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	/**
	 * Edge flags are bits, so a corner combines two of them (LEFT|TOP is 5). MOVE is never
	 * combined with an edge.
	 */
	private static final int GROW_NONE = 0;
	private static final int GROW_LEFT = 1;
	private static final int GROW_RIGHT = 2;
	private static final int GROW_TOP = 4;
	private static final int GROW_BOTTOM = 8;
	private static final int MOVE = 16;

	private int mMotionEdge = GROW_NONE;
	private float mLastX, mLastY;
	private final float mHitSlop;
	private final float mMinCropSize;

	public CropImageView(Context context) {
		this(context, null);
	}

	public CropImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		float density = getResources().getDisplayMetrics().density;
		// Touch slop of 20dp around each edge; the box cannot be resized below 40dp on screen.
		mHitSlop = 20 * density;
		mMinCropSize = 40 * density;
		// MATRIX scale type makes the view draw through mBaseMatrix unchanged.
		setScaleType(ScaleType.MATRIX);
		mOutsidePaint.setColor(0x99000000);
		mBorderPaint.setStyle(Paint.Style.STROKE);
		mBorderPaint.setStrokeWidth(2 * density);
		mBorderPaint.setColor(Color.WHITE);
		mHandlePaint.setColor(Color.WHITE);
	}

	/**
	 * 换图片并按视图大小重新居中缩放
	 * 
	 * @param resetSupp
	 *            是否清除原来的裁剪框
	 */
	public void setImageBitmapResetBase(Bitmap bitmap, boolean resetSupp) {
		mBitmap = bitmap;
		if (resetSupp) {
			// Without a reset, the old box stays in pixel coordinates and is not clipped to the
			// new bitmap.
			mCropRect = null;
		}
		super.setImageBitmap(bitmap);
		updateBaseMatrix();
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		mBitmap = bm;
		super.setImageBitmap(bm);
		updateBaseMatrix();
	}

	public Bitmap getBitmap() {
		return mBitmap;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		updateBaseMatrix();
	}

	private void updateBaseMatrix() {
		mBaseMatrix.reset();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (mBitmap != null && vw > 0 && vh > 0) {
			// Example: a 1000x500 content area and a 2000x2000 bitmap give scale 0.25, so the
			// image is 500x500 and shifted 250px right.
			float scale = Math.min((float) vw / mBitmap.getWidth(), (float) vh / mBitmap.getHeight());
			mBaseMatrix.postScale(scale, scale);
			mBaseMatrix.postTranslate(getPaddingLeft() + (vw - mBitmap.getWidth() * scale) / 2f,
					getPaddingTop() + (vh - mBitmap.getHeight() * scale) / 2f);
		}
		setImageMatrix(mBaseMatrix);
		invalidate();
	}

	/**
	 * 设置裁剪框（图片像素坐标），超出图片的部分会被截掉
	 */
	public void setCropRect(RectF cropRect) {
		// The box is copied so later caller changes do not move it, and clipped to the bitmap when
		// one is set.
		mCropRect = cropRect == null ? null : new RectF(cropRect);
		if (mCropRect != null && mBitmap != null) {
			mCropRect.intersect(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
		}
		invalidate();
	}

	/**
	 * 当前裁剪框（图片像素坐标）的副本；null 表示没有
	 */
	public RectF getCropRect() {
		return mCropRect == null ? null : new RectF(mCropRect);
	}

	/**
	 * 清除图片和裁剪框
	 */
	public void clear() {
		mCropRect = null;
		mBitmap = null;
		super.setImageBitmap(null);
	}

	private RectF getCropRectOnView() {
		RectF r = new RectF(mCropRect);
		mBaseMatrix.mapRect(r);
		return r;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (mCropRect == null || mBitmap == null) {
			return;
		}
		RectF r = getCropRectOnView();
		Path outside = new Path();
		outside.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
		// The outer rectangle runs clockwise and the inner one counter-clockwise, so with the
		// default winding fill only the area outside the box is dimmed.
		outside.addRect(r, Path.Direction.CCW);
		canvas.drawPath(outside, mOutsidePaint);
		canvas.drawRect(r, mBorderPaint);
		float handle = mHitSlop / 3f;
		canvas.drawCircle(r.left, r.top, handle, mHandlePaint);
		canvas.drawCircle(r.right, r.top, handle, mHandlePaint);
		canvas.drawCircle(r.left, r.bottom, handle, mHandlePaint);
		canvas.drawCircle(r.right, r.bottom, handle, mHandlePaint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (mCropRect == null || mBitmap == null) {
			return super.onTouchEvent(event);
		}
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mMotionEdge = getHit(event.getX(), event.getY());
			mLastX = event.getX();
			mLastY = event.getY();
			if (mMotionEdge != GROW_NONE && getParent() != null) {
				// Keeps a scrolling parent from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			return mMotionEdge != GROW_NONE;
		case MotionEvent.ACTION_MOVE:
			if (mMotionEdge != GROW_NONE) {
				handleMotion(event.getX() - mLastX, event.getY() - mLastY);
				mLastX = event.getX();
				mLastY = event.getY();
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			mMotionEdge = GROW_NONE;
			return true;
		}
		return true;
	}

	private int getHit(float x, float y) {
		RectF r = getCropRectOnView();
		// An edge counts only when the point lies within the slop band along that edge's length.
		boolean verticalCheck = y >= r.top - mHitSlop && y < r.bottom + mHitSlop;
		boolean horizCheck = x >= r.left - mHitSlop && x < r.right + mHitSlop;
		int edge = GROW_NONE;
		if (Math.abs(r.left - x) < mHitSlop && verticalCheck) {
			edge |= GROW_LEFT;
		}
		if (Math.abs(r.right - x) < mHitSlop && verticalCheck) {
			edge |= GROW_RIGHT;
		}
		if (Math.abs(r.top - y) < mHitSlop && horizCheck) {
			edge |= GROW_TOP;
		}
		if (Math.abs(r.bottom - y) < mHitSlop && horizCheck) {
			edge |= GROW_BOTTOM;
		}
		// Example with slop 20: a point 10px inside the left edge gives GROW_LEFT; a point well
		// inside gives MOVE; a point far outside gives GROW_NONE.
		if (edge == GROW_NONE && r.contains(x, y)) {
			edge = MOVE;
		}
		return edge;
	}

	/**
	 * 按视图上的位移移动或拉伸裁剪框
	 */
	private void handleMotion(float dxView, float dyView) {
		float[] values = new float[9];
		mBaseMatrix.getValues(values);
		// The base matrix uses one uniform scale, so the X scale serves both axes.
		float scale = values[Matrix.MSCALE_X];
		if (scale <= 0) {
			return;
		}
		float dx = dxView / scale;
		float dy = dyView / scale;
		float w = mBitmap.getWidth();
		float h = mBitmap.getHeight();
		// The 40dp minimum is converted to bitmap pixels but capped at the bitmap's shorter side.
		// Example: density 1 and scale 0.5 give 80px.
		float min = Math.min(mMinCropSize / scale, Math.min(w, h));
		RectF r = mCropRect;
		if (mMotionEdge == MOVE) {
			// Moves are clamped to keep the box inside the bitmap. Example: left 10 and dx -30
			// give dx -10.
			dx = Math.max(-r.left, Math.min(dx, w - r.right));
			dy = Math.max(-r.top, Math.min(dy, h - r.bottom));
			r.offset(dx, dy);
		} else {
			if ((mMotionEdge & GROW_LEFT) != 0) {
				// Each dragged edge stays within the bitmap and at least min away from the
				// opposite edge.
				r.left = Math.max(0, Math.min(r.left + dx, r.right - min));
			}
			if ((mMotionEdge & GROW_RIGHT) != 0) {
				r.right = Math.min(w, Math.max(r.right + dx, r.left + min));
			}
			if ((mMotionEdge & GROW_TOP) != 0) {
				r.top = Math.max(0, Math.min(r.top + dy, r.bottom - min));
			}
			if ((mMotionEdge & GROW_BOTTOM) != 0) {
				r.bottom = Math.min(h, Math.max(r.bottom + dy, r.top + min));
			}
		}
		invalidate();
	}
}
