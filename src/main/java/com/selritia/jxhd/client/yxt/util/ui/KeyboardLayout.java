/*
 * Detects the soft keyboard from height changes of this layout. It tracks the tallest height seen
 * at the current width and reports SHOW or HIDE to the listener only when the state flips.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

/**
 * 根布局：窗口因软键盘调整大小（adjustResize）时，根据高度的变化通知软键盘显示或隐藏。
 */
public class KeyboardLayout extends RelativeLayout
{
	/** 软键盘隐藏 */
	public static final byte KEYBOARD_STATE_HIDE = -2;
	/** 软键盘显示 */
	public static final byte KEYBOARD_STATE_SHOW = -3;

	/** 高度减少超过此比例（相对最大高度）视为软键盘显示 */
	private static final float KEYBOARD_MIN_RATIO = 0.15f;

	private onKybdsChangeListener mListener;

	/** 出现过的最大高度（软键盘隐藏时的高度） */
	private int mMaxHeight = 0;

	private boolean mHasKeyboard = false;

	public KeyboardLayout(Context context)
	{
		super(context);
	}

	public KeyboardLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public KeyboardLayout(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setOnkbdStateListener(onKybdsChangeListener listener)
	{
		this.mListener = listener;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		super.onSizeChanged(w, h, oldw, oldh);
		// A width change means a new orientation, so the tallest height is reset to the new height
		// and the keyboard is taken as hidden, with no notification.
		if (w != oldw)
		{
			// 宽度变化（旋转屏幕）时重新记录
			mMaxHeight = h;
			mHasKeyboard = false;
			return;
		}
		if (h > mMaxHeight)
		{
			mMaxHeight = h;
		}
		// The keyboard counts as shown when the height drops by more than 15% of the tallest: with
		// a 1000 px maximum, 800 px (a drop of 200, above 150) is shown and 900 px (a drop of 100)
		// is hidden.
		boolean hasKeyboard = mMaxHeight - h > mMaxHeight * KEYBOARD_MIN_RATIO;
		if (hasKeyboard != mHasKeyboard)
		{
			mHasKeyboard = hasKeyboard;
			if (mListener != null)
			{
				mListener.onKeyBoardStateChange(hasKeyboard ? KEYBOARD_STATE_SHOW : KEYBOARD_STATE_HIDE);
			}
		}
	}

	/**
	 * 软键盘状态监听
	 */
	public interface onKybdsChangeListener
	{
		/**
		 * @param state
		 *            -2 软键盘隐藏，-3 软键盘显示
		 */
		void onKeyBoardStateChange(int state);
	}
}
