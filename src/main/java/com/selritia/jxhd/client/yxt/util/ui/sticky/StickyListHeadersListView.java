/*
 * Turns a StickyListHeadersAdapter into a list whose groups of rows each start with a header view.
 * setAdapter wraps the adapter in SectionAdapter, which stacks a group header above the first row
 * of each group inside a SectionItemView. After the normal rows are drawn, dispatchDraw paints one
 * more copy of the first visible row's header at the top padding. That copy is pushed upward as
 * the next group's first row reaches it. The unwrapped adapter in mStickyAdapter is what both the
 * wrapping and the drawing code read.
 */
package com.selritia.jxhd.client.yxt.util.ui.sticky;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.WrapperListAdapter;

/**
 * 分组头列表：适配器须实现 StickyListHeadersAdapter（ListViewHelper 中由 StickyListViewListener 提供）。
 * <p>
 * 每组第一行上方显示该组的头部；滚动时当前组的头部停在列表顶部，下一组到来时被推上去。
 * 其余行为与 ListView 相同（列表头、列表尾、点击位置都不变）。
 */
public class StickyListHeadersListView extends ListView {

	/** 当前数据适配器（未包装的） */
	private StickyListHeadersAdapter mStickyAdapter;
	/** 停在顶部的头部视图 */
	private View mFloatingHeader;
	private boolean mAreHeadersSticky = true;

	public StickyListHeadersListView(Context context) {
		super(context);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public StickyListHeadersListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		// Dropped so a header view from the previous adapter is never handed to the new one as
		// convertView.
		mFloatingHeader = null;
		// Unwrapping here keeps the delegate from being wrapped twice.
		if (adapter instanceof SectionAdapter) {
			// 已包装过（如把 getAdapter() 的结果重新设回来）
			mStickyAdapter = ((SectionAdapter) adapter).mDelegate;
		} else if (adapter instanceof StickyListHeadersAdapter) {
			mStickyAdapter = (StickyListHeadersAdapter) adapter;
			adapter = new SectionAdapter(getContext(), mStickyAdapter);
		} else {
			// Any other adapter passes through unchanged, and dispatchDraw then skips the floating
			// header because mStickyAdapter is null.
			mStickyAdapter = null;
		}
		super.setAdapter(adapter);
	}

	/**
	 * 顶部是否停留当前组的头部（默认是）
	 */
	public void setAreHeadersSticky(boolean areHeadersSticky) {
		mAreHeadersSticky = areHeadersSticky;
		// The floating header exists only in dispatchDraw, so a redraw is needed for the change to
		// show.
		invalidate();
	}

	public boolean getAreHeadersSticky() {
		return mAreHeadersSticky;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		// Drawn after the children so the floating header covers the rows beneath it.
		super.dispatchDraw(canvas);
		if (mAreHeadersSticky && mStickyAdapter != null) {
			drawFloatingHeader(canvas);
		}
	}

	private void drawFloatingHeader(Canvas canvas) {
		int count = mStickyAdapter.getCount();
		// A data position, not a list position: with one list header view and first visible
		// position 3, first is 2.
		int first = getFirstVisiblePosition() - getHeaderViewsCount();
		// 列表头可见、无数据或只剩列表尾时不显示
		if (getChildCount() == 0 || first < 0 || first >= count) {
			return;
		}
		long headerId = mStickyAdapter.getHeaderId(first);
		// The floating header is never a child of the list, so the code below must measure and lay
		// it out by hand.
		mFloatingHeader = mStickyAdapter.getHeaderView(first, mFloatingHeader, this);
		if (mFloatingHeader == null) {
			return;
		}

		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		ViewGroup.LayoutParams lp = mFloatingHeader.getLayoutParams();
		// Only a fixed positive height is used exactly. MATCH_PARENT and WRAP_CONTENT are
		// negative, so both measure unconstrained.
		int heightSpec = lp != null && lp.height > 0 ? MeasureSpec.makeMeasureSpec(lp.height,
				MeasureSpec.EXACTLY) : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		mFloatingHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
		int height = mFloatingHeader.getMeasuredHeight();
		mFloatingHeader.layout(0, 0, width, height);

		// 下一组的第一行到达头部底部时，把头部往上推
		int top = getPaddingTop();
		int offset = 0;
		// Child 0 is row first, whose group owns the header. Child i is taken as position first +
		// i, and the count check stops at footer rows.
		for (int i = 1; i < getChildCount(); i++) {
			int position = first + i;
			if (position >= count) {
				break;
			}
			if (mStickyAdapter.getHeaderId(position) != headerId) {
				int childTop = getChildAt(i).getTop();
				// Example: top 0, height 40, next group's row at 25 gives offset -15. The header
				// then spans -15 to 25, and its bottom meets that row.
				if (childTop < top + height) {
					offset = childTop - (top + height);
				}
				break;
			}
		}

		int saveCount = canvas.save();
		// The clip keeps a pushed-up header out of the top padding.
		canvas.clipRect(getPaddingLeft(), top, getPaddingLeft() + width, getHeight() - getPaddingBottom());
		canvas.translate(getPaddingLeft(), top + offset);
		mFloatingHeader.draw(canvas);
		canvas.restoreToCount(saveCount);
	}

	/**
	 * 一行：可选的组头部 + 数据行
	 */
	static class SectionItemView extends LinearLayout {
		View mHeader;
		View mItem;

		SectionItemView(Context context) {
			super(context);
			setOrientation(VERTICAL);
		}

		/**
		 * When a row does not start a group, its old header is hidden rather than removed, so it
		 * can be passed back as convertView later.
		 */
		void update(View item, View header) {
			if (mItem != item) {
				if (mItem != null) {
					removeView(mItem);
				}
				// A view can have only one parent, so a view still attached elsewhere is taken off
				// first.
				detach(item);
				mItem = item;
				if (item != null) {
					addView(item);
				}
			}
			if (header != null) {
				if (mHeader != header) {
					if (mHeader != null) {
						removeView(mHeader);
					}
					detach(header);
					mHeader = header;
					// Index 0 keeps the header above the item.
					addView(header, 0);
				}
				mHeader.setVisibility(VISIBLE);
			} else if (mHeader != null) {
				mHeader.setVisibility(GONE);
			}
		}

		private static void detach(View view) {
			if (view != null) {
				ViewParent parent = view.getParent();
				if (parent instanceof ViewGroup) {
					((ViewGroup) parent).removeView(view);
				}
			}
		}
	}

	/**
	 * 把数据行和组头部合成一行的包装适配器（NLSlideExpandableListView 也用它显示组头）
	 */
	public static class SectionAdapter implements StickyListHeadersAdapter, WrapperListAdapter {
		/**
		 * Package-private so setAdapter can unwrap it.
		 */
		final StickyListHeadersAdapter mDelegate;
		private final Context mContext;

		public SectionAdapter(Context context, StickyListHeadersAdapter delegate) {
			mContext = context;
			mDelegate = delegate;
		}

		@Override
		public ListAdapter getWrappedAdapter() {
			return mDelegate;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SectionItemView row = convertView instanceof SectionItemView ? (SectionItemView) convertView
					: new SectionItemView(mContext);
			// The row's previous item and header go back to the delegate as convertView, so the
			// delegate can reuse them.
			View item = mDelegate.getView(position, row.mItem, row);
			View header = null;
			// Example: header ids [5, 5, 7] give headers at positions 0 and 2 only.
			if (position == 0 || mDelegate.getHeaderId(position) != mDelegate.getHeaderId(position - 1)) {
				header = mDelegate.getHeaderView(position, row.mHeader, row);
			}
			row.update(item, header);
			return row;
		}

		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			return mDelegate.getHeaderView(position, convertView, parent);
		}

		@Override
		public long getHeaderId(int position) {
			return mDelegate.getHeaderId(position);
		}

		/**
		 * These methods forward unchanged, so positions, ids and view types match the delegate's.
		 * A recycled row therefore holds an item of the same view type.
		 */
		@Override
		public boolean areAllItemsEnabled() {
			return mDelegate.areAllItemsEnabled();
		}

		@Override
		public boolean isEnabled(int position) {
			return mDelegate.isEnabled(position);
		}

		@Override
		public void registerDataSetObserver(DataSetObserver observer) {
			mDelegate.registerDataSetObserver(observer);
		}

		@Override
		public void unregisterDataSetObserver(DataSetObserver observer) {
			mDelegate.unregisterDataSetObserver(observer);
		}

		@Override
		public int getCount() {
			return mDelegate.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mDelegate.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mDelegate.getItemId(position);
		}

		@Override
		public boolean hasStableIds() {
			return mDelegate.hasStableIds();
		}

		@Override
		public int getItemViewType(int position) {
			return mDelegate.getItemViewType(position);
		}

		@Override
		public int getViewTypeCount() {
			return mDelegate.getViewTypeCount();
		}

		@Override
		public boolean isEmpty() {
			return mDelegate.isEmpty();
		}
	}
}
