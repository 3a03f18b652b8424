/*
 * Button that switches among idle, in-progress, complete and error looks according to an integer
 * progress. setProgress caps the value at 100, and applyState swaps the text, text colour and
 * background to match the state. onDraw draws a grey ring and a coloured arc in proportion to
 * progress while progress is 1–99, and otherwise draws as a plain Button. The idle text, text
 * colours and background are captured in init after the superclass has applied XML attributes, so
 * applyState can restore them when progress returns to 0.
 */
package com.selritia.jxhd.client.yxt.util.ui.circularProgressButton;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * 带圆形进度的按钮。progress：0 初始、1-99 进行中（显示圆环进度）、100 完成、负数 失败。
 */
public class CircularProgressButton extends Button {

	public static final int IDLE_STATE_PROGRESS = 0;
	public static final int ERROR_STATE_PROGRESS = -1;
	public static final int SUCCESS_STATE_PROGRESS = 100;

	private static final int COLOR_IDLE = Color.parseColor("#0099CC");
	private static final int COLOR_COMPLETE = Color.parseColor("#99CC00");
	private static final int COLOR_ERROR = Color.parseColor("#FF4444");
	private static final int COLOR_RIM = Color.parseColor("#E0E0E0");

	/**
	 * Starts at 0, so a new button shows its idle look.
	 */
	private int mProgress = IDLE_STATE_PROGRESS;
	private int mStrokeWidth;

	private CharSequence mIdleText;
	private CharSequence mCompleteText = "完成";
	private CharSequence mErrorText = "失败";

	private Drawable mIdleBackground;
	private ColorStateList mIdleTextColor;
	private final Paint mRimPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcBounds = new RectF();

	public CircularProgressButton(Context context) {
		super(context);
		init();
	}

	public CircularProgressButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public CircularProgressButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// Default ring stroke of 4dp; e.g. 12px at density 3.
		mStrokeWidth = (int) (4 * getResources().getDisplayMetrics().density);
		// Captured after super has applied the XML attributes, so the idle state can restore them
		// later.
		mIdleText = getText();
		mIdleBackground = getBackground();
		mIdleTextColor = getTextColors();
		mRimPaint.setStyle(Paint.Style.STROKE);
		mRimPaint.setColor(COLOR_RIM);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setColor(COLOR_IDLE);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		applyState();
	}

	/**
	 * @param progress
	 *            0 初始，1-99 进行中，100 完成，负数 失败
	 */
	public void setProgress(int progress) {
		// Only the top is capped: 150 becomes 100 (complete), and any negative value counts as
		// error.
		mProgress = Math.min(progress, SUCCESS_STATE_PROGRESS);
		applyState();
		invalidate();
	}

	public int getProgress() {
		return mProgress;
	}

	/**
	 * 进行中圆环的线宽（像素）
	 */
	public void setProgressStrokeWidth(int strokeWidth) {
		mStrokeWidth = strokeWidth;
		invalidate();
	}

	public void setIdleText(CharSequence text) {
		mIdleText = text;
		applyState();
	}

	public void setCompleteText(CharSequence text) {
		mCompleteText = text;
		applyState();
	}

	public void setErrorText(CharSequence text) {
		mErrorText = text;
		applyState();
	}

	private boolean isInProgress() {
		// Both ends are exclusive: 0 is idle and 100 is complete.
		return mProgress > IDLE_STATE_PROGRESS && mProgress < SUCCESS_STATE_PROGRESS;
	}

	private void applyState() {
		if (isInProgress()) {
			setText("");
			// Text and background are cleared so only the ring drawn in onDraw shows.
			setBackgroundDrawable(null);
		} else if (mProgress == SUCCESS_STATE_PROGRESS) {
			setText(mCompleteText);
			setTextColor(Color.WHITE);
			setBackgroundDrawable(roundRect(COLOR_COMPLETE));
		} else if (mProgress < IDLE_STATE_PROGRESS) {
			setText(mErrorText);
			setTextColor(Color.WHITE);
			setBackgroundDrawable(roundRect(COLOR_ERROR));
		} else {
			setText(mIdleText);
			setTextColor(mIdleTextColor);
			// A blue rounded rectangle stands in when no background was set.
			setBackgroundDrawable(mIdleBackground != null ? mIdleBackground : roundRect(COLOR_IDLE));
		}
	}

	private Drawable roundRect(int color) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		drawable.setCornerRadius(4 * getResources().getDisplayMetrics().density);
		return drawable;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (isInProgress()) {
			// The ring's square is the smaller side minus the stroke, so the stroke stays inside;
			// e.g. 300×120 with a 12px stroke gives a 108px square at x 96, y 6.
			float size = Math.min(getWidth(), getHeight()) - mStrokeWidth;
			float left = (getWidth() - size) / 2f;
			float top = (getHeight() - size) / 2f;
			mArcBounds.set(left, top, left + size, top + size);
			mRimPaint.setStrokeWidth(mStrokeWidth);
			mArcPaint.setStrokeWidth(mStrokeWidth);
			canvas.drawArc(mArcBounds, 0, 360, false, mRimPaint);
			// Starts at 12 o'clock (-90°) and sweeps clockwise; progress 25 sweeps 90°.
			canvas.drawArc(mArcBounds, -90, 360f * mProgress / SUCCESS_STATE_PROGRESS, false, mArcPaint);
		} else {
			// Outside the in-progress range, the button's normal text and background are drawn.
			super.onDraw(canvas);
		}
	}
}
