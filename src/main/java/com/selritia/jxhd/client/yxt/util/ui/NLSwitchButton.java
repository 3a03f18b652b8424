/*
 * Draws a two-state switch on a CompoundButton: a rounded track, green when checked and grey
 * otherwise, with a white bordered circle at the right or left end. The standard button image,
 * background and text are removed so that only this drawing shows. Clicks toggle the checked state
 * through CompoundButton, and setChecked and setEnabled trigger a redraw.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.CompoundButton;

/**
 * 开关按钮：点击在开/关之间切换（CompoundButton，可用 setOnCheckedChangeListener 监听）。
 * 用Canvas画圆角底条和圆形滑块，打开时滑块在右、底条为绿色。
 */
public class NLSwitchButton extends CompoundButton
{
	private static final int COLOR_ON = Color.rgb(0x4C, 0xD9, 0x64);
	private static final int COLOR_OFF = Color.rgb(0xDD, 0xDD, 0xDD);
	private static final int COLOR_THUMB = Color.WHITE;
	private static final int COLOR_THUMB_BORDER = Color.rgb(0xCC, 0xCC, 0xCC);

	/** 默认大小（dp） */
	private static final int DEFAULT_WIDTH_DP = 52;
	private static final int DEFAULT_HEIGHT_DP = 32;

	private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private RectF rect = new RectF();

	public NLSwitchButton(Context context)
	{
		super(context);
		init();
	}

	public NLSwitchButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		init();
	}

	public NLSwitchButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		init();
	}

	private void init()
	{
		setClickable(true);
		setFocusable(true);
		setButtonDrawable(null);
		setBackgroundDrawable(null);
		setText(null);
	}

	private int dp(int value)
	{
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The wanted size is 52x32 dp plus padding, which resolveSize then fits to the parent's
		// limits.
		int width = resolveSize(dp(DEFAULT_WIDTH_DP) + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
		int height = resolveSize(dp(DEFAULT_HEIGHT_DP) + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onDraw(Canvas canvas)
	{
		float left = getPaddingLeft();
		float top = getPaddingTop();
		float width = getWidth() - getPaddingLeft() - getPaddingRight();
		float height = getHeight() - getPaddingTop() - getPaddingBottom();
		if (width <= 0 || height <= 0)
		{
			return;
		}
		// 按比例放在可用区域中间
		float trackHeight = Math.min(height, width * DEFAULT_HEIGHT_DP / DEFAULT_WIDTH_DP);
		float trackWidth = trackHeight * DEFAULT_WIDTH_DP / DEFAULT_HEIGHT_DP;
		left += (width - trackWidth) / 2;
		top += (height - trackHeight) / 2;
		float radius = trackHeight / 2;
		// A disabled switch is drawn at partial alpha; the alpha is set again after every setColor
		// because setColor replaces it.
		int alpha = isEnabled() ? 255 : 120;

		// 底条
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(isChecked() ? COLOR_ON : COLOR_OFF);
		paint.setAlpha(alpha);
		rect.set(left, top, left + trackWidth, top + trackHeight);
		canvas.drawRoundRect(rect, radius, radius, paint);

		// 滑块
		float inset = Math.max(1, trackHeight / 16);
		float thumbRadius = radius - inset;
		// The thumb center is one track radius from the right end when checked and one track
		// radius from the left end otherwise.
		float cx = isChecked() ? left + trackWidth - radius : left + radius;
		float cy = top + radius;
		paint.setColor(COLOR_THUMB);
		paint.setAlpha(alpha);
		canvas.drawCircle(cx, cy, thumbRadius, paint);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeWidth(1);
		paint.setColor(COLOR_THUMB_BORDER);
		paint.setAlpha(alpha);
		canvas.drawCircle(cx, cy, thumbRadius, paint);
	}

	@Override
	public void setChecked(boolean checked)
	{
		super.setChecked(checked);
		invalidate();
	}

	@Override
	public void setEnabled(boolean enabled)
	{
		super.setEnabled(enabled);
		invalidate();
	}
}
