/*
 * Wraps a ListAdapter as a slide-expandable adapter that also serves sticky headers. Stored view
 * ids tell the overridden hooks where to find the toggle button, the expandable area and an
 * optional state icon inside each row. Header calls go to the listener only when it is a
 * StickyListViewListener.
 */
package com.selritia.jxhd.client.yxt.util.ui.slideExpandableListAdapter;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;

import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListHeadersAdapter;
import com.selritia.jxhd.client.yxt.util.ui.sticky.StickyListViewListener;
import com.selritia.jxhd.ykt.R;

public class SlideExpandableListAdapter extends
		AbstractSlideExpandableListAdapter implements StickyListHeadersAdapter {
	/**
	 * This may be null, and then header lookups fall back to the defaults below.
	 */
	protected ListViewListener mListViewListener;
	private int toggle_button_id = 0;
	private int expandable_view_id = 0;
	/**
	 * A value of 0 means there is no state icon, and the shorter constructors pass 0 for it.
	 */
	private int state_view_id = 0;

	public SlideExpandableListAdapter(ListAdapter wrapped,ListViewListener mListViewListener,
			int toggle_button_id, int expandable_view_id, int state_view_id) {
		super(wrapped);
		this.mListViewListener =mListViewListener;

		this.toggle_button_id = toggle_button_id;
		this.expandable_view_id = expandable_view_id;
		this.state_view_id = state_view_id;
	}

	public SlideExpandableListAdapter(ListAdapter wrapped,ListViewListener mListViewListener,
			int toggle_button_id, int expandable_view_id) {
		this(wrapped, mListViewListener, toggle_button_id, expandable_view_id, 0);
	}


	public SlideExpandableListAdapter(ListAdapter wrapped, int toggle_button_id,
			int expandable_view_id, int state_view_id) {
		this(wrapped, null, toggle_button_id, expandable_view_id, state_view_id);
	}

	public SlideExpandableListAdapter(ListAdapter wrapped, int toggle_button_id,
			int expandable_view_id) {
		this(wrapped, null, toggle_button_id, expandable_view_id, 0);
	}

	@Override
	public View getExpandToggleButton(View parent) {
		return parent.findViewById(toggle_button_id);
	}

	@Override
	public View getExpandableView(View parent) {
		return parent.findViewById(expandable_view_id);
	}

	@Override
	public View getHeaderView(int position, View convertView, ViewGroup parent) {
		// With no sticky listener there is no header view, so this returns null.
		if(mListViewListener!=null&&mListViewListener instanceof StickyListViewListener)
			return ((StickyListViewListener)mListViewListener).getHeaderView(position, convertView, parent);
		
		return null;
	}
	
	/**
	 * 当前行若是header,请实现此方法
	 */
	@Override
	public long getHeaderId(int position) {

		if(mListViewListener!=null&&mListViewListener instanceof StickyListViewListener)
			return ((StickyListViewListener)mListViewListener).getHeaderId(position);
		// The fallback uses the row index as the id, so each row's id is distinct; for example,
		// row 3 gets 3.
		return position;
	}

	@Override
	public void setExpandItemStatView(View parentView, int position) {
		try {
			// This is skipped when no state id was given, so rows without an icon are never
			// searched.
			if (state_view_id != 0) {
				View mView = parentView.findViewById(state_view_id);
				if (mView != null && mView instanceof ImageView) {
					// An expanded row shows lv_item_icon_bottom and a collapsed row shows
					// lv_item_icon_up. Any exception is caught and logged, so it does not reach
					// the caller.
					if (this.isViewExpand(position))
						((ImageView) mView)
								.setImageResource(R.drawable.lv_item_icon_bottom);
					else
						((ImageView) mView)
								.setImageResource(R.drawable.lv_item_icon_up);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("SlideExpandableListAdapter", e);
		}
	}
}
