/*
 * Measures a GridView at the full height of all its rows, so that it never scrolls by itself and
 * can sit inside an outer scrolling container.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * 不滚动的GridView：高度为全部内容的高度（放在ScrollView或ViewPager页面中使用）
 */
public class NLGrid extends GridView
{
	public NLGrid(Context context)
	{
		super(context);
	}

	public NLGrid(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public NLGrid(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// AT_MOST with the largest size a MeasureSpec can carry (its top two bits hold the mode)
		// lets GridView add up the height of every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
