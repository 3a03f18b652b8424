package com.selritia.jxhd.client.yxt.util.ui;

import android.view.View;
import android.widget.AdapterView;

import com.selritia.jxhd.client.yxt.datamodel.PageData;

/**
 * GridViewHelper 的数据与表格项接口
 */
public interface GridViewListener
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
	 * 把 position 处的数据绑定到表格项
	 */
	void setItemView(View view, int position);

	/**
	 * 表格项点击
	 */
	void onItemClick(AdapterView<?> parent, View view, int position, long id);
}
