/*
 * Draws a grey ring, a clockwise arc from the top for the progress, and centred multi-line text.
 * The arc follows shownProgress rather than progress: setProgress copies one into the other at
 * once, while showProgress runs a 600 ms ValueAnimator from 0 whose updates write shownProgress
 * and invalidate. A new setProgress or showProgress call cancels any running animation, and so
 * does detaching from the window. Sizes, colours and padding are plain fields that setupBounds and
 * setupPaints read on every draw.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * 圆环进度：灰色圆环上按百分比画出进度弧，中间显示文字。
 * <p>
 * setProgress(int) 直接设置进度（0-100），showProgress(int) 从 0 动画到该进度并把文字换成百分比。
 */
public class ProgressWheel extends View {

	private int barWidth = 20;
	/** 旋转（等待）样式下进度条的弧长，像素；按百分比显示时不用 */
	private int barLength = 60;
	private int rimWidth = 20;
	private int textSize = 20;

	private int paddingTop = 5;
	private int paddingBottom = 5;
	private int paddingLeft = 5;
	private int paddingRight = 5;

	private int barColor = 0xAA000000;
	private int rimColor = 0xAADDDDDD;
	private int textColor = 0xFF000000;

	private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint rimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	private final RectF circleBounds = new RectF();

	/** 进度，0-100 */
	private int progress = 0;
	/** 画出的进度（动画中可能小于 progress） */
	private float shownProgress = 0;
	private String text = "";
	private String[] splitText = new String[] { "" };

	private ValueAnimator animator;

	public ProgressWheel(Context context) {
		super(context);
	}

	public ProgressWheel(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		setupBounds();
		setupPaints();

		canvas.drawArc(circleBounds, 0, 360, false, rimPaint);

		// Progress 0-100 maps to 0-360 degrees, so 25 gives 90. The start angle of -90 puts the
		// beginning of the arc at the top.
		float sweep = shownProgress * 360f / 100f;
		if (sweep > 0) {
			canvas.drawArc(circleBounds, -90, Math.min(sweep, 360), false, barPaint);
		}

		float lineHeight = textPaint.descent() - textPaint.ascent();
		float totalHeight = lineHeight * splitText.length;
		// ascent is negative, so subtracting it moves from the top of the text block down to the
		// first baseline, which centres all lines vertically.
		float y = getHeight() / 2f - totalHeight / 2f - textPaint.ascent();
		for (String line : splitText) {
			float x = getWidth() / 2f - textPaint.measureText(line) / 2f;
			canvas.drawText(line, x, y, textPaint);
			y += lineHeight;
		}
	}

	private void setupBounds() {
		int width = getWidth() - paddingLeft - paddingRight;
		int height = getHeight() - paddingTop - paddingBottom;
		// The ring is a centred square whose side is the smaller inner dimension. For example,
		// 200x150 with padding 5 gives 190x140, so the diameter is 140, left is 30 and top is 5.
		int diameter = Math.min(width, height);
		float left = paddingLeft + (width - diameter) / 2f;
		float top = paddingTop + (height - diameter) / 2f;
		// Insetting by half the thicker stroke keeps the stroke inside the square; with stroke
		// widths of 20 the example rect becomes 40,15,160,135.
		float inset = Math.max(barWidth, rimWidth) / 2f;
		circleBounds.set(left + inset, top + inset, left + diameter - inset, top + diameter - inset);
	}

	private void setupPaints() {
		barPaint.setColor(barColor);
		barPaint.setStyle(Paint.Style.STROKE);
		barPaint.setStrokeWidth(barWidth);

		rimPaint.setColor(rimColor);
		rimPaint.setStyle(Paint.Style.STROKE);
		rimPaint.setStrokeWidth(rimWidth);

		textPaint.setColor(textColor);
		textPaint.setStyle(Paint.Style.FILL);
		textPaint.setTextSize(textSize);
	}

	/**
	 * 设置进度（0-100），立即重画
	 */
	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		// Cancelling first prevents a running showProgress animation from later overwriting
		// shownProgress.
		cancelAnimation();
		shownProgress = this.progress;
		invalidate();
	}

	public int getProgress() {
		return progress;
	}

	/**
	 * 以动画显示进度（0-100），文字换成百分比；0 显示“未开始”
	 */
	public void showProgress(int progress) {
		this.progress = Math.max(0, Math.min(100, progress));
		setText(this.progress == 0 ? "未开始" : this.progress + "%");
		cancelAnimation();
		// The animation always starts from 0, not from the arc currently shown.
		animator = ValueAnimator.ofFloat(0, this.progress);
		animator.setDuration(600);
		animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
			@Override
			public void onAnimationUpdate(ValueAnimator animation) {
				// For an ofFloat animator getAnimatedValue returns a Float, and its unboxed value
				// becomes the arc size for the next onDraw.
				shownProgress = (Float) animation.getAnimatedValue();
				invalidate();
			}
		});
		animator.start();
	}

	private void cancelAnimation() {
		if (animator != null) {
			animator.cancel();
			animator = null;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// Prevents update callbacks from calling invalidate on a view that is no longer in a
		// window.
		cancelAnimation();
		super.onDetachedFromWindow();
	}

	/**
	 * 中间文字，可用 \n 分行
	 */
	public void setText(String text) {
		this.text = text == null ? "" : text;
		// An empty string yields one empty line. String.split drops trailing empty pieces, so a
		// final newline adds no line.
		splitText = this.text.split("\n");
		invalidate();
	}

	public String getText() {
		return text;
	}

	public void setBarWidth(int barWidth) {
		this.barWidth = barWidth;
		invalidate();
	}

	public void setBarLength(int barLength) {
		this.barLength = barLength;
	}

	public int getBarLength() {
		return barLength;
	}

	public void setRimWidth(int rimWidth) {
		this.rimWidth = rimWidth;
		invalidate();
	}

	public void setTextSize(int textSize) {
		this.textSize = textSize;
		invalidate();
	}

	public void setBarColor(int barColor) {
		this.barColor = barColor;
		invalidate();
	}

	public void setRimColor(int rimColor) {
		this.rimColor = rimColor;
		invalidate();
	}

	public void setTextColor(int textColor) {
		this.textColor = textColor;
		invalidate();
	}

	public void setPaddingTop(int paddingTop) {
		this.paddingTop = paddingTop;
		invalidate();
	}

	public void setPaddingBottom(int paddingBottom) {
		this.paddingBottom = paddingBottom;
		invalidate();
	}

	public void setPaddingLeft(int paddingLeft) {
		this.paddingLeft = paddingLeft;
		invalidate();
	}

	public void setPaddingRight(int paddingRight) {
		this.paddingRight = paddingRight;
		invalidate();
	}
}
