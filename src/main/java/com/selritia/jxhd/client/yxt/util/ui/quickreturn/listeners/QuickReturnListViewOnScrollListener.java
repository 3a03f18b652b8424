/*
 * On each onScroll, estimates the list's absolute scroll offset from remembered row heights. It
 * turns the change since the previous call into a delta and adds that delta into clamped header
 * and footer translations. The row heights, previous offset and running totals persist across
 * calls.
 */
package com.selritia.jxhd.client.yxt.util.ui.quickreturn.listeners;

import android.util.SparseIntArray;
import android.view.View;
import android.widget.AbsListView;

import com.selritia.jxhd.client.yxt.util.ui.quickreturn.enums.QuickReturnType;

/**
 * 列表滚动时移动头部/底部栏：内容往上滚时栏随之移出（头部最多移到 minHeaderTranslation，
 * 底部最多移到 minFooterTranslation），往回滚时栏立即跟着回来。
 */
public class QuickReturnListViewOnScrollListener implements AbsListView.OnScrollListener {

	private final QuickReturnType mQuickReturnType;
	private final View mHeader;
	private final int mMinHeaderTranslation;
	private final View mFooter;
	private final int mMinFooterTranslation;

	private int mPrevScrollY = 0;
	/**
	 * Current header translation, kept between 0 (fully shown) and mMinHeaderTranslation.
	 */
	private int mHeaderDiffTotal = 0;
	/**
	 * Footer offset kept as a value of 0 or less; its sign is flipped when it is applied.
	 */
	private int mFooterDiffTotal = 0;
	/** 已见过的各行高度，用于算出列表滚动的距离 */
	private final SparseIntArray mItemHeights = new SparseIntArray();

	/**
	 * @param headerTranslation
	 *            头部完全隐藏时的位移（负数，如 -头部高度）
	 * @param footerTranslation
	 *            底部完全隐藏时的位移（正数，如底部高度）
	 */
	public QuickReturnListViewOnScrollListener(QuickReturnType quickReturnType, View headerView,
			int headerTranslation, View footerView, int footerTranslation) {
		mQuickReturnType = quickReturnType;
		mHeader = headerView;
		mMinHeaderTranslation = headerTranslation;
		mFooter = footerView;
		mMinFooterTranslation = footerTranslation;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
	}

	@Override
	public void onScroll(AbsListView listview, int firstVisibleItem, int visibleItemCount,
			int totalItemCount) {
		if (listview.getChildCount() == 0) {
			return;
		}
		int scrollY = getScrollY(listview);
		// A positive diff means the content moved back toward the top, so the bars come back in.
		int diff = mPrevScrollY - scrollY;
		mPrevScrollY = scrollY;
		if (diff == 0) {
			return;
		}

		boolean header = mQuickReturnType == QuickReturnType.HEADER
				|| mQuickReturnType == QuickReturnType.BOTH;
		boolean footer = mQuickReturnType == QuickReturnType.FOOTER
				|| mQuickReturnType == QuickReturnType.BOTH;

		if (header && mHeader != null) {
			// 回到顶部时头部必定完整显示
			mHeaderDiffTotal = scrollY <= 0 ? 0 : Math.max(Math.min(mHeaderDiffTotal + diff, 0),
					mMinHeaderTranslation);
			mHeader.setTranslationY(mHeaderDiffTotal);
		}
		if (footer && mFooter != null) {
			// Clamped to [-footerTranslation, 0] and negated when applied, so the footer slides
			// downward out of view.
			mFooterDiffTotal = scrollY <= 0 ? 0 : Math.max(Math.min(mFooterDiffTotal + diff, 0),
					-mMinFooterTranslation);
			mFooter.setTranslationY(-mFooterDiffTotal);
		}
	}

	private int getScrollY(AbsListView listview) {
		int first = listview.getFirstVisiblePosition();
		View firstChild = listview.getChildAt(0);
		for (int i = 0; i < listview.getChildCount(); i++) {
			// Heights are recorded for every attached row on each call, so later estimates use
			// real sizes.
			mItemHeights.put(first + i, listview.getChildAt(i).getHeight());
		}
		int scrollY = listview.getPaddingTop() - firstChild.getTop();
		for (int i = 0; i < first; i++) {
			// Rows above the screen that were never measured are assumed as tall as the first
			// visible row. The padding minus the first child's top adds the part of that row
			// already scrolled past.
			scrollY += mItemHeights.get(i, firstChild.getHeight());
		}
		return scrollY;
	}
}
