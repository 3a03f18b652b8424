package com.selritia.jxhd.client.yxt.util.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;

/**
 * ListViewHelper 的数据与列表项接口
 */
public interface ListViewListener
{
	/**
	 * 取一页数据（在工作线程中调用）
	 * 
	 * @param pageSize
	 *            每页条数
	 * @param pageNum
	 *            页码，从1开始
	 * @return 该页数据；null 表示加载失败
	 */
	PageData getPageData(int pageSize, int pageNum);

	/**
	 * 把 position 处的数据绑定到列表项
	 */
	void setItemView(View view, int position);

	/**
	 * 列表项点击，position 已去掉列表头部
	 */
	void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
