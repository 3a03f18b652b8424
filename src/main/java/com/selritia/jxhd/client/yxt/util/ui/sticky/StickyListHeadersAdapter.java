package com.selritia.jxhd.client.yxt.util.ui.sticky;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * 带分组头的列表适配器：相邻且 getHeaderId 相同的行归为一组，组的第一行上方显示 getHeaderView
 * 
 * @see StickyListHeadersListView
 */
public interface StickyListHeadersAdapter extends ListAdapter {

	/**
	 * 取 position 所在组的头部视图
	 * 
	 * @param convertView
	 *            可复用的头部视图，可能为 null
	 */
	View getHeaderView(int position, View convertView, ViewGroup parent);

	/**
	 * position 所在组的标识；相邻行标识相同则共用一个头部
	 */
	long getHeaderId(int position);
}
