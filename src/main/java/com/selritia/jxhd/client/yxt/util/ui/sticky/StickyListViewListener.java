package com.selritia.jxhd.client.yxt.util.ui.sticky;

import android.view.View;
import android.view.ViewGroup;

import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;

/**
 * ListViewHelper 用于分组头列表（StickyListHeadersListView）的监听：在 ListViewListener 之外提供每行的组头
 */
public interface StickyListViewListener extends ListViewListener {

	/**
	 * 取 position 所在组的头部视图，convertView 可复用
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * position 所在组的标识，相邻行标识相同则属同一组
	 */
	long getHeaderId(int position);
}
