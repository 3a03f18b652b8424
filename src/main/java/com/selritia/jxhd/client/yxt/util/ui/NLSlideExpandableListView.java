/*
 * Shows a list through a SlideExpandableListAdapter whose rows open an action area when their
 * toggle view is tapped, and routes taps on chosen buttons in each row to an
 * OnActionClickListener. The view keeps the current slide adapter so that expand queries,
 * collapsing and the auto-collapse setting reach it, and it forgets that adapter when an unrelated
 * adapter is set. setAdapter may also wrap a sticky-header adapter in a SectionAdapter to show
 * group headers.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListHeadersAdapter;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListHeadersListView;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import android.widget.WrapperListAdapter;

import com.selritia.jxhd.client.yxt.util.ui.slideExpandableListAdapter.SlideExpandableListAdapter;

/**
 * 行可展开的列表：点击行内的触发视图展开操作区（如电话、短信按钮），操作区里按钮的点击交给
 * OnActionClickListener（位置为适配器中的位置，不含列表头）。
 */
public class NLSlideExpandableListView extends ListView {

	private SlideExpandableListAdapter mSlideAdapter;
	private OnActionClickListener mActionListener;
	private int[] mActionButtonIds;
	private boolean mAutoCollapseLastOne = true;

	public NLSlideExpandableListView(Context context) {
		super(context);
	}

	public NLSlideExpandableListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public NLSlideExpandableListView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	/**
	 * 用可展开的包装适配器显示 adapter
	 * 
	 * @param listener
	 *            StickyListViewListener 时同时提供组头，可为 null
	 * @param toggleId
	 *            行内触发展开的视图 id
	 * @param expandableId
	 *            行内被展开的操作区 id
	 * @param stateId
	 *            行内状态图标（ImageView）id，0 表示无
	 */
	public void setSlideExpandableListAdapter(ListAdapter adapter, ListViewListener listener,
			int toggleId, int expandableId, int stateId) {
		SlideExpandableListAdapter slideAdapter = new SlideExpandableListAdapter(adapter, listener,
				toggleId, expandableId, stateId) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// Buttons are bound on every getView because rows are recycled; each binding
				// captures the row's current position.
				View view = super.getView(position, convertView, parent);
				bindActionButtons(view, position);
				return view;
			}
		};
		// The setting is kept in a field so that a slide adapter created later starts with the
		// value chosen earlier.
		slideAdapter.setAutoCollapseLastOne(mAutoCollapseLastOne);
		// setAdapter runs before mSlideAdapter is updated, so it still sees the old slide adapter,
		// finds it not wrapped by the new one and clears it; the next line then stores the new
		// one.
		setAdapter(slideAdapter);
		mSlideAdapter = slideAdapter;
	}

	public void setSlideExpandableListAdapter(ListAdapter adapter, int toggleId, int expandableId,
			int stateId) {
		setSlideExpandableListAdapter(adapter, null, toggleId, expandableId, stateId);
	}

	/**
	 * ListViewHelper 的监听器是 StickyListViewListener 时（如按月分组的成绩列表），每组第一行上方显示组头
	 */
	@Override
	public void setAdapter(ListAdapter adapter) {
		OnItemClickListener l = getOnItemClickListener();
		// Wrapping requires that a ListViewHelper with a StickyListViewListener is already set as
		// the item click listener; an adapter that is already a SectionAdapter is not wrapped
		// again.
		if (adapter instanceof StickyListHeadersAdapter && !(adapter instanceof StickyListHeadersListView.SectionAdapter)
				&& l instanceof ListViewHelper && ((ListViewHelper) l).getListener() instanceof StickyListViewListener) {
			adapter = new StickyListHeadersListView.SectionAdapter(getContext(), (StickyListHeadersAdapter) adapter);
		}
		// 换成别的适配器后不再有展开状态
		if (mSlideAdapter != null && !wraps(adapter, mSlideAdapter)) {
			mSlideAdapter = null;
		}
		super.setAdapter(adapter);
	}

	private static boolean wraps(ListAdapter adapter, ListAdapter target) {
		// Follows WrapperListAdapter.getWrappedAdapter() down the chain, so a slide adapter
		// wrapped inside another adapter still counts as current.
		while (adapter != null) {
			if (adapter == target) {
				return true;
			}
			adapter = adapter instanceof WrapperListAdapter ? ((WrapperListAdapter) adapter)
					.getWrappedAdapter() : null;
		}
		return false;
	}

	/**
	 * 操作区按钮的点击监听
	 * 
	 * @param buttonIds
	 *            行内按钮 id
	 */
	public void setItemActionListener(OnActionClickListener listener, int... buttonIds) {
		mActionListener = listener;
		mActionButtonIds = buttonIds;
		if (mSlideAdapter != null) {
			// Refreshing the rows makes getView bind the new button ids on rows already on screen.
			mSlideAdapter.notifyDataSetChanged();
		}
	}

	private void bindActionButtons(final View itemView, final int position) {
		if (itemView == null || mActionButtonIds == null) {
			return;
		}
		for (int id : mActionButtonIds) {
			View button = itemView.findViewById(id);
			if (button != null) {
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The listener field is read at click time, so replacing or clearing it
						// also applies to rows bound earlier.
						if (mActionListener != null) {
							mActionListener.onActionClick(itemView, v, position);
						}
					}
				});
			}
		}
	}

	/**
	 * position（适配器中的位置）行是否已展开
	 */
	public boolean isViewExpand(int position) {
		// Without a slide adapter, no row counts as expanded.
		return mSlideAdapter != null && mSlideAdapter.isViewExpand(position);
	}

	/**
	 * 展开一行时是否收起上一行（默认是）
	 */
	public void setAutoCollapseLastOne(boolean autoCollapseLastOne) {
		mAutoCollapseLastOne = autoCollapseLastOne;
		if (mSlideAdapter != null) {
			mSlideAdapter.setAutoCollapseLastOne(autoCollapseLastOne);
		}
	}

	/**
	 * 收起所有展开的行
	 * 
	 * @return 原来是否有展开的行
	 */
	public boolean collapse() {
		// With no slide adapter there is nothing to collapse, so it returns false.
		return mSlideAdapter != null && mSlideAdapter.collapseAll();
	}

	public interface OnActionClickListener {
		/**
		 * @param itemView
		 *            按钮所在的行
		 * @param buttonView
		 *            被点击的按钮
		 * @param position
		 *            行在适配器中的位置
		 */
		void onActionClick(View itemView, View buttonView, int position);
	}
}
