/*
 * Draws a horizontal bar whose progress/max fraction splits the width into three parts: a thick
 * coloured part, the percent text, and a thin grey remainder. setProgress and setMax store their
 * values and call invalidate, and onDraw recomputes every position from them each time.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 横向进度条，已完成部分与未完成部分之间显示百分比数字（如录像进度）
 */
public class NumberProgressBar extends View {

	private int max = 100;
	private float progress = 0;

	private int reachedColor = Color.rgb(66, 145, 241);
	private int unreachedColor = Color.rgb(204, 204, 204);
	private int textColor = Color.rgb(66, 145, 241);

	private final Paint reachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unreachedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private float reachedHeight;
	private float unreachedHeight;
	private float textOffset;

	public NumberProgressBar(Context context) {
		super(context);
		init();
	}

	public NumberProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NumberProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		float density = getResources().getDisplayMetrics().density;
		float scaledDensity = getResources().getDisplayMetrics().scaledDensity;
		// Bar thicknesses and gaps are given in dp and the text size in sp; they are converted to
		// pixels once, here.
		reachedHeight = 1.5f * density;
		unreachedHeight = 1.0f * density;
		textOffset = 3f * density;
		textPaint.setTextSize(10f * scaledDensity);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The wanted height is the taller of the text line and the two bars, plus vertical
		// padding. resolveSize lets an exact parent size win and lets an at-most limit cap it.
		int wanted = (int) Math.ceil(Math.max(textPaint.descent() - textPaint.ascent(),
				Math.max(reachedHeight, unreachedHeight)))
				+ getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize(wanted, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		reachedPaint.setColor(reachedColor);
		unreachedPaint.setColor(unreachedColor);
		textPaint.setColor(textColor);

		String text = getPercent() + "%";
		float textWidth = textPaint.measureText(text);
		float left = getPaddingLeft();
		float right = getWidth() - getPaddingRight();
		float width = right - left;
		float centerY = getHeight() / 2f;

		// The text and a gap on each side are subtracted before scaling, so at 100% the text ends
		// flush with the right edge. For example, width 300, text 30 and gap 6 leave 258, and at
		// 50% the reached bar ends 129 past left.
		float reachedEnd = left + (width - textWidth - textOffset * 2) * getFraction();
		if (reachedEnd > left) {
			canvas.drawRect(left, centerY - reachedHeight / 2f, reachedEnd, centerY + reachedHeight / 2f,
					reachedPaint);
		}
		float textStart = reachedEnd > left ? reachedEnd + textOffset : left;
		float textY = centerY - (textPaint.descent() + textPaint.ascent()) / 2f;
		canvas.drawText(text, textStart, textY, textPaint);

		// Continuing the example, the text starts at 135 and the grey part at 171.
		float unreachedStart = textStart + textWidth + textOffset;
		if (unreachedStart < right) {
			canvas.drawRect(unreachedStart, centerY - unreachedHeight / 2f, right,
					centerY + unreachedHeight / 2f, unreachedPaint);
		}
	}

	private float getFraction() {
		// The fraction is clamped again here because setMax does not re-clamp a stored progress.
		// For example, progress 100 followed by setMax(200) draws 50%.
		return max <= 0 ? 0 : Math.max(0, Math.min(1, progress / max));
	}

	/**
	 * 当前百分比（0-100）
	 */
	public int getPercent() {
		// The cast truncates, so 99.9% shows as 99.
		return (int) (getFraction() * 100);
	}

	public void setMax(int max) {
		if (max > 0) {
			this.max = max;
			invalidate();
		}
	}

	public int getMax() {
		return max;
	}

	/**
	 * 设置进度（0-max，超出按边界算）
	 */
	public void setProgress(float progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
	}

	public float getProgress() {
		return progress;
	}
}
