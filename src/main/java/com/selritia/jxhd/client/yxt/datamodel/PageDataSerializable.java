package com.selritia.jxhd.client.yxt.datamodel;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 可序列化的分页数据，由列表页放入Bundle("list")传给详情页。
 * 详情页翻到尚未加载的位置时，get(int)通过LoadMordDataListener加载后续页。
 */
@SuppressWarnings({ "rawtypes", "unchecked" })
public class PageDataSerializable implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 加载更多数据的监听（一般为详情页Activity）
	 */
	public interface LoadMordDataListener {
		/**
		 * @return 第pageNum页的数据（每页pageSize条）；失败时返回null
		 */
		PageData loadMordData(int pageSize, int pageNum);
	}

	/**
	 * ListViewHelper的默认每页条数，列表没有给出页大小时使用
	 */
	private static final int DEFAULT_PAGE_SIZE = 12;

	/**
	 * 已加载的数据
	 */
	public ArrayList list = new ArrayList();

	/**
	 * 每页条数。0表示未指定：由list的大小和pageNum推算。
	 */
	public int pageSize;

	/**
	 * 下一次要加载的页码（与ListViewHelper/GridViewHelper相同，从1开始）
	 */
	public int pageNum = 1;

	/**
	 * 服务器上的记录总数
	 */
	public int recordCount;

	/**
	 * 最近一次加载更多是否失败
	 */
	public boolean isLoadMoreError = false;

	/**
	 * 不随对象序列化：接收方须再次调用setActivity
	 */
	private transient LoadMordDataListener listener;

	/**
	 * Set once the list has been copied; until then list may be the list a list screen still
	 * shows, which must not grow behind its adapter.
	 */
	private transient boolean isOwnList = false;

	/**
	 * 设置加载更多的监听。Takes any object, as the image preview registers itself without loading
	 * more; an object that is not a LoadMordDataListener leaves no listener, so nothing beyond the
	 * list is loaded.
	 */
	public void setActivity(Object activity) {
		this.listener = activity instanceof LoadMordDataListener ? (LoadMordDataListener) activity
				: null;
	}

	public int getListSize() {
		return list == null ? 0 : list.size();
	}

	/**
	 * 获取第position条数据。尚未加载时在当前线程中加载后续页（会访问网络，应在后台线程调用）。
	 * 
	 * @throws IndexOutOfBoundsException
	 *             position超出记录总数或没有更多数据
	 * @throws IllegalStateException
	 *             加载失败（isLoadMoreError随之为true）
	 */
	public synchronized Object get(int position) {
		if (list == null) {
			list = new ArrayList();
		}
		while (position >= list.size()) {
			if (listener == null || (recordCount > 0 && list.size() >= recordCount)) {
				throw new IndexOutOfBoundsException("position " + position + ", loaded "
						+ list.size() + ", recordCount " + recordCount);
			}
			int size = getPageSize();
			// The page that holds the first missing item. Items of that page already in the list
			// are skipped, so a list that does not end on a page boundary stays in order.
			int page = list.size() / size + 1;
			PageData data = listener.loadMordData(size, page);
			if (data == null || data.isError) {
				isLoadMoreError = true;
				throw new IllegalStateException("加载更多数据失败");
			}
			isLoadMoreError = false;
			ArrayList more = data.getList();
			int skip = list.size() - (page - 1) * size;
			if (more.size() <= skip) {
				throw new IndexOutOfBoundsException("no more data after " + list.size());
			}
			if (!isOwnList) {
				list = new ArrayList(list);
				isOwnList = true;
			}
			for (int i = skip; i < more.size(); i++) {
				list.add(more.get(i));
			}
			pageNum = page + 1;
		}
		return list.get(position);
	}

	private int getPageSize() {
		if (pageSize > 0) {
			return pageSize;
		}
		// The list screens fill list with pageNum - 1 full pages.
		if (pageNum > 1 && list.size() >= pageNum - 1 && list.size() > 0) {
			return list.size() / (pageNum - 1);
		}
		return DEFAULT_PAGE_SIZE;
	}
}
