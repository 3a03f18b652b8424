package com.selritia.jxhd.client.yxt.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 分页数据：一页（或已合并的几页）数据及服务器上的记录总数。
 */
@SuppressWarnings("rawtypes")
public class PageData implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 数据集合。Never null after construction, so services add to getList() directly.
	 */
	private ArrayList list = new ArrayList();

	/**
	 * 服务器上的记录总数
	 */
	private int recordCount;

	/**
	 * 请求或解析失败时为true（列表为空）
	 */
	public boolean isError = false;

	public PageData() {
	}

	/**
	 * Returns the live list, not a copy. It is raw so callers may assign it to a typed list.
	 */
	public ArrayList getList() {
		return list;
	}

	/**
	 * A null list is replaced by an empty one, so getList() never returns null.
	 */
	public void setList(ArrayList list) {
		this.list = list == null ? new ArrayList() : list;
	}

	public int getRecordCount() {
		return recordCount;
	}

	public void setRecordCount(int recordCount) {
		this.recordCount = recordCount;
	}

	/**
	 * 删除一条数据后记录总数减一；不会小于0。
	 */
	public void decreaseRecordCount() {
		if (recordCount > 0) {
			recordCount--;
		}
	}
}
