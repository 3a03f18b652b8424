/*
 * Wraps a ListAdapter, delegating data calls to it. In getView, each row's expandable area is
 * shown or hidden from a BitSet of open positions, and the row's toggle view is wired to flip that
 * row. Expansion changes notify through a separate DataSetObservable that every registered
 * observer also joins, so the list rebinds rows even though the wrapped data has not changed.
 */
package com.selritia.jxhd.client.yxt.util.ui.slideExpandableListAdapter;

import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.WrapperListAdapter;

import java.util.BitSet;

/**
 * 可展开行的包装适配器：每行有一个触发视图（getExpandToggleButton）和一个操作区（getExpandableView），
 * 点击触发视图展开或收起操作区。展开状态按行位置记录，默认展开一行时收起上一行。
 */
public abstract class AbstractSlideExpandableListAdapter implements WrapperListAdapter {

	/**
	 * Receives every data call; this class adds only the expansion behaviour.
	 */
	protected ListAdapter wrapped;

	/** 已展开的行 */
	private final BitSet openItems = new BitSet();
	/** 最后展开的行，-1 表示没有 */
	private int lastOpenPosition = -1;
	/** 展开一行时是否收起上一行 */
	private boolean autoCollapseLastOne = true;

	/** 本适配器自己通知的观察者（展开状态变化时刷新行） */
	private final DataSetObservable observable = new DataSetObservable();

	public AbstractSlideExpandableListAdapter(ListAdapter wrapped) {
		this.wrapped = wrapped;
	}

	/**
	 * 行内点击后展开/收起的触发视图
	 */
	public abstract View getExpandToggleButton(View parent);

	/**
	 * 行内被展开/收起的操作区
	 */
	public abstract View getExpandableView(View parent);

	/**
	 * 行绑定或展开状态改变后调用，子类可据此更新行的状态图标
	 */
	public void setExpandItemStatView(View parentView, int position) {
	}

	/**
	 * position 行是否已展开
	 */
	public boolean isViewExpand(int position) {
		// Guards negative positions, for which BitSet.get throws.
		return position >= 0 && openItems.get(position);
	}

	public void setAutoCollapseLastOne(boolean autoCollapseLastOne) {
		this.autoCollapseLastOne = autoCollapseLastOne;
	}

	public boolean isAutoCollapseLastOne() {
		return autoCollapseLastOne;
	}

	/**
	 * 展开或收起 position 行
	 */
	public void toggle(int position) {
		setExpand(position, !isViewExpand(position));
	}

	public void setExpand(int position, boolean expand) {
		if (position < 0) {
			return;
		}
		if (expand) {
			// Example: with row 3 open and auto-collapse on, expanding row 7 clears 3, sets 7 and
			// records 7. Collapsing 7 resets the record to -1, so the next expansion closes
			// nothing.
			if (autoCollapseLastOne && lastOpenPosition >= 0 && lastOpenPosition != position) {
				openItems.clear(lastOpenPosition);
			}
			openItems.set(position);
			lastOpenPosition = position;
		} else {
			openItems.clear(position);
			if (lastOpenPosition == position) {
				lastOpenPosition = -1;
			}
		}
		// Observers are notified on every call, even when the state did not change.
		notifyDataSetChanged();
	}

	/**
	 * 收起所有已展开的行
	 * 
	 * @return 原来是否有展开的行
	 */
	public boolean collapseAll() {
		// Notifies only when something was open, and returns that fact.
		boolean hadOpen = !openItems.isEmpty();
		openItems.clear();
		lastOpenPosition = -1;
		if (hadOpen) {
			notifyDataSetChanged();
		}
		return hadOpen;
	}

	/**
	 * 让列表重新绑定各行（展开状态改变后）
	 */
	public void notifyDataSetChanged() {
		observable.notifyChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// The returned view may be a recycled row. enableFor re-applies this position's state on
		// every bind, so a row never shows another position's expansion.
		View view = wrapped.getView(position, convertView, parent);
		if (view != null) {
			enableFor(view, position);
		}
		return view;
	}

	/**
	 * 按 position 的展开状态设置行的操作区，并给触发视图挂上点击
	 */
	public void enableFor(View parentView, final int position) {
		View expandable = getExpandableView(parentView);
		if (expandable != null) {
			expandable.setVisibility(isViewExpand(position) ? View.VISIBLE : View.GONE);
		}
		View toggleButton = getExpandToggleButton(parentView);
		if (toggleButton != null) {
			// A new listener is attached on each bind and captures this position, replacing the
			// one set during the view's earlier use.
			toggleButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					toggle(position);
				}
			});
		}
		setExpandItemStatView(parentView, position);
	}

	@Override
	public ListAdapter getWrappedAdapter() {
		return wrapped;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return wrapped.areAllItemsEnabled();
	}

	@Override
	public boolean isEnabled(int position) {
		return wrapped.isEnabled(position);
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			wrapped.registerDataSetObserver(observer);
			// Joining both sources lets the list hear wrapped data changes and expansion changes
			// alike.
			observable.registerObserver(observer);
		}
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null) {
			wrapped.unregisterDataSetObserver(observer);
			try {
				// DataSetObservable throws IllegalStateException for an observer that is not
				// registered; that case is ignored here.
				observable.unregisterObserver(observer);
			} catch (IllegalStateException e) {
				// 未注册过
			}
		}
	}

	@Override
	public int getCount() {
		return wrapped.getCount();
	}

	@Override
	public Object getItem(int position) {
		return wrapped.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return wrapped.getItemId(position);
	}

	@Override
	public boolean hasStableIds() {
		return wrapped.hasStableIds();
	}

	@Override
	public int getItemViewType(int position) {
		return wrapped.getItemViewType(position);
	}

	@Override
	public int getViewTypeCount() {
		return wrapped.getViewTypeCount();
	}

	@Override
	public boolean isEmpty() {
		return wrapped.isEmpty();
	}
}
