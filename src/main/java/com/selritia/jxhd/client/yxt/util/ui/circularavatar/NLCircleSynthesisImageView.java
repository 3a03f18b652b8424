/*
 * Image view that composes up to five bitmaps into one round group avatar. setImageBitmaps copies
 * the first non-null, unrecycled bitmaps into the view's own list and invalidates. onDraw chooses
 * a layout by count inside the largest circle that fits the padded area, and draws each circle
 * through NLCircleImageView.drawCircleBitmap. With no bitmaps, or no room, it draws as a plain
 * ImageView.
 */
package com.selritia.jxhd.client.yxt.util.ui.circularavatar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.selritia.jxhd.client.yxt.util.ui.NLCircleImageView;

import java.util.ArrayList;

/**
 * 组合头像（群组）：最多 MAX_COUNT 个圆形头像画在一个圆形区域中。
 * 1个占满；2个左右并排；3~5个在圆内均匀排成一圈，相邻的头像相切。
 */
public class NLCircleSynthesisImageView extends ImageView
{
	/** 最多显示的头像个数 */
	public static final int MAX_COUNT = 5;

	private static final int BACKGROUND_COLOR = Color.rgb(0xDD, 0xDD, 0xDD);

	/**
	 * The view's own list, so later changes to the caller's list do not affect drawing; the
	 * bitmaps themselves are shared with the caller.
	 */
	private final ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();

	private final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint backgroundPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint dividerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Matrix shaderMatrix = new Matrix();

	public NLCircleSynthesisImageView(Context context)
	{
		super(context);
		init();
	}

	public NLCircleSynthesisImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NLCircleSynthesisImageView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		backgroundPaint.setColor(BACKGROUND_COLOR);
		dividerPaint.setColor(Color.WHITE);
		dividerPaint.setStyle(Paint.Style.STROKE);
		// A white outline of 1dp separates the small avatars.
		dividerPaint.setStrokeWidth(getResources().getDisplayMetrics().density);
	}

	/**
	 * 设置要组合的头像（超过 MAX_COUNT 个时只取前面的）
	 */
	public void setImageBitmaps(ArrayList<Bitmap> bitmaps)
	{
		this.bitmaps.clear();
		if (bitmaps != null)
		{
			for (Bitmap bitmap : bitmaps)
			{
				if (bitmap != null && !bitmap.isRecycled())
				{
					this.bitmaps.add(bitmap);
					// The cap counts only accepted bitmaps, so skipped nulls do not use up slots.
					if (this.bitmaps.size() >= MAX_COUNT)
					{
						break;
					}
				}
			}
		}
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		int count = bitmaps.size();
		// With nothing to draw, it falls back to the ImageView's own drawable.
		if (width <= 0 || height <= 0 || count == 0)
		{
			super.onDraw(canvas);
			return;
		}
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float size = Math.min(width, height);
		float half = size / 2f;

		if (count == 1)
		{
			// A single avatar fills the circle, with no grey background and no divider.
			drawAvatar(canvas, 0, cx, cy, half, false);
			return;
		}

		canvas.drawCircle(cx, cy, half, backgroundPaint);
		if (count == 2)
		{
			// Two circles of radius half/2, centred at cx ± r, touch each other and the outer
			// circle.
			float r = half / 2f;
			drawAvatar(canvas, 0, cx - r, cy, r, true);
			drawAvatar(canvas, 1, cx + r, cy, r, true);
			return;
		}

		// 圆心在半径ringRadius的圆上，小圆半径r：ringRadius + r = half，相邻相切 r = ringRadius * sin(π/n)
		double sin = Math.sin(Math.PI / count);
		float ringRadius = (float) (half / (1 + sin));
		float r = (float) (ringRadius * sin);
		for (int i = 0; i < count; i++)
		{
			// 第一个在正上方，顺时针排列
			double angle = -Math.PI / 2 + 2 * Math.PI * i / count;
			float x = cx + (float) (ringRadius * Math.cos(angle));
			float y = cy + (float) (ringRadius * Math.sin(angle));
			drawAvatar(canvas, i, x, y, r, true);
		}
	}

	private void drawAvatar(Canvas canvas, int index, float x, float y, float radius, boolean divider)
	{
		Bitmap bitmap = bitmaps.get(index);
		// Checked again because a bitmap may be recycled after it was set.
		if (bitmap.isRecycled() || radius <= 0)
		{
			return;
		}
		NLCircleImageView.drawCircleBitmap(canvas, bitmap, x, y, radius, bitmapPaint, shaderMatrix);
		if (divider)
		{
			canvas.drawCircle(x, y, radius, dividerPaint);
		}
	}
}
