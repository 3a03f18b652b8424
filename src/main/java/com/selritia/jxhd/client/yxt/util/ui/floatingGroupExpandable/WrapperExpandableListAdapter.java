/*
 * Forwards every adapter call to the wrapped BaseExpandableListAdapter. It also keeps one expanded
 * flag per group, updated by onGroupExpanded and onGroupCollapsed and read by isGroupExpanded.
 * Observers register directly on the wrapped adapter, so change notifications come from the
 * wrapped adapter's own observable.
 */
package com.selritia.jxhd.client.yxt.util.ui.floatingGroupExpandable;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;

/**
 * FloatingGroupExpandableListView 用的包装适配器：转发到被包装的适配器，
 * 并记录各组的展开状态，供浮动组头使用。
 */
public class WrapperExpandableListAdapter extends BaseExpandableListAdapter {

	private final BaseExpandableListAdapter mWrappedAdapter;
	/**
	 * Starts empty and grows only when a group is expanded or collapsed; a group never reported
	 * reads as not expanded.
	 */
	private boolean[] mGroupExpandedState = new boolean[0];

	public WrapperExpandableListAdapter(BaseExpandableListAdapter adapter) {
		mWrappedAdapter = adapter;
	}

	public BaseExpandableListAdapter getWrappedAdapter() {
		return mWrappedAdapter;
	}

	/**
	 * groupPosition 组是否展开
	 */
	public boolean isGroupExpanded(int groupPosition) {
		// Negative positions and positions beyond the array report false rather than throwing.
		return groupPosition >= 0 && groupPosition < mGroupExpandedState.length
				&& mGroupExpandedState[groupPosition];
	}

	/**
	 * Flags are stored only by group position; nothing here moves them when the wrapped data
	 * changes.
	 */
	private void setGroupExpanded(int groupPosition, boolean expanded) {
		if (groupPosition < 0) {
			return;
		}
		if (groupPosition >= mGroupExpandedState.length) {
			// The array grows to at least the current group count, so one allocation usually
			// covers the list. Example: length 0, five groups, expanding group 2 gives length 5
			// with index 2 true. If the count is smaller, it grows to position + 1.
			boolean[] states = new boolean[Math.max(groupPosition + 1, getGroupCount())];
			System.arraycopy(mGroupExpandedState, 0, states, 0, mGroupExpandedState.length);
			mGroupExpandedState = states;
		}
		mGroupExpandedState[groupPosition] = expanded;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
		mWrappedAdapter.registerDataSetObserver(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		mWrappedAdapter.unregisterDataSetObserver(observer);
	}

	@Override
	public void notifyDataSetChanged() {
		mWrappedAdapter.notifyDataSetChanged();
	}

	@Override
	public void notifyDataSetInvalidated() {
		mWrappedAdapter.notifyDataSetInvalidated();
	}

	@Override
	public int getGroupCount() {
		return mWrappedAdapter.getGroupCount();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return mWrappedAdapter.getChildrenCount(groupPosition);
	}

	@Override
	public Object getGroup(int groupPosition) {
		return mWrappedAdapter.getGroup(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChild(groupPosition, childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return mWrappedAdapter.getGroupId(groupPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChildId(groupPosition, childPosition);
	}

	@Override
	public boolean hasStableIds() {
		return mWrappedAdapter.hasStableIds();
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return mWrappedAdapter.getGroupView(groupPosition, isExpanded, convertView, parent);
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent) {
		return mWrappedAdapter.getChildView(groupPosition, childPosition, isLastChild, convertView,
				parent);
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return mWrappedAdapter.isChildSelectable(groupPosition, childPosition);
	}

	@Override
	public boolean areAllItemsEnabled() {
		return mWrappedAdapter.areAllItemsEnabled();
	}

	@Override
	public boolean isEmpty() {
		return mWrappedAdapter.isEmpty();
	}

	@Override
	public int getGroupType(int groupPosition) {
		return mWrappedAdapter.getGroupType(groupPosition);
	}

	@Override
	public int getGroupTypeCount() {
		return mWrappedAdapter.getGroupTypeCount();
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		return mWrappedAdapter.getChildType(groupPosition, childPosition);
	}

	@Override
	public int getChildTypeCount() {
		return mWrappedAdapter.getChildTypeCount();
	}

	@Override
	public void onGroupExpanded(int groupPosition) {
		// The flag is recorded first; the wrapped adapter's own callback still runs afterwards, so
		// any work it does on expansion is kept.
		setGroupExpanded(groupPosition, true);
		mWrappedAdapter.onGroupExpanded(groupPosition);
	}

	@Override
	public void onGroupCollapsed(int groupPosition) {
		// Same order as onGroupExpanded: record the flag, then forward.
		setGroupExpanded(groupPosition, false);
		mWrappedAdapter.onGroupCollapsed(groupPosition);
	}

	@Override
	public long getCombinedChildId(long groupId, long childId) {
		return mWrappedAdapter.getCombinedChildId(groupId, childId);
	}

	@Override
	public long getCombinedGroupId(long groupId) {
		return mWrappedAdapter.getCombinedGroupId(groupId);
	}
}
