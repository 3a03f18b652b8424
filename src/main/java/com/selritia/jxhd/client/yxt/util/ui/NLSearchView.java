/*
 * Search box that filters a caller's list by a parallel list of name keys. initSearchWidget links
 * the listener, the keys in nameList and the items in oldInfoList, which share indices. Until that
 * call, doFilter does nothing. doFilter skips a query whose trimmed text equals the last one.
 * Otherwise it runs a Filter: on a worker thread, LetterParser matches each key, with an optional
 * extra test, and the item at each matching index is collected. The result list is then handed to
 * the listener on the UI thread, and the no-data panel is shown or hidden.
 */
package com.selritia.jxhd.client.yxt.util.ui;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.Filterable;
import android.widget.LinearLayout;

import com.selritia.jxhd.client.yxt.activity.share.LetterParser;
import com.selritia.jxhd.client.yxt.util.ApplicationUtils;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;

/**
 * 一个带搜索框的视图
 * 
 * <p/>
 * <strong>需要使用简易解析器</strong>
 * 
 * @see com.selritia.jxhd.client.yxt.activity.share.LetterParser
 * 
 */
public class NLSearchView extends LinearLayout implements Filterable {

	private EditText etSearch;
	private LetterParser mLetterParser = new LetterParser();
	private ArrayList<String> nameList;
	private ArrayList<Object> oldInfoList;

	/**
	 * 存储查询结果
	 */
	private ArrayList<Object> resultList;

	/**
	 * 查询回调接口，此接口做为一个对象引用，将对象数据源进行刷新
	 * 
	 */
	public interface OnPublishResultsListener {
		/**
		 * 查询完成后，通过此回调函数通知调用者刷新
		 * 
		 * @see {@link android.widget.Filter#publishResults}
		 * @param list
		 *            所有数据源的一个引用，<strong>注意：此时引用的是查询的结果数据</strong>
		 */
		public void publishResultsAndRefresh(ArrayList<?> list);
	}

	private OnPublishResultsListener mOnPublishResultsListener;

	/**
	 * 可以让当前字典搜索从此处获取额外的过滤信息
	 * 
	 */
	public interface OtherFilterListener {

		/**
		 * 提供额外的过滤处理
		 * 
		 * @param s
		 *            搜索关键字
		 * @param key
		 *            提供搜索字典中的索引键
		 * @return 查询结果，如果符合搜索条件，则放入结果集，否则，舍弃
		 */
		public boolean otherFilter(CharSequence s, String key);
	}

	private OtherFilterListener mOtherFilterListener;
	public String lastTextWatcher = "";// 表查询的字符串

	private LinearLayout llSearchNotData;

	public boolean isInitialize = false;// 是否初始化字典等数据完毕
	public boolean isShowNotData = true;// 是否自已控制没有查询到数据就显示提示...,默认true

	public NLSearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View view = inflater.inflate(R.layout.nl_search_view, this, true);
		etSearch = (EditText) view.findViewById(R.id.et_search);
		llSearchNotData = (LinearLayout) view
				.findViewById(R.id.ll_search_not_data);
		// The clear helper is given a Runnable that reruns the search with the box's current text.
		Tools.addClearToEditText(new Runnable() {

			@Override
			public void run() {
				doFilter(etSearch.getText());
			}
		}, etSearch);
	}

	/**
	 * 初始化搜索控件
	 * 
	 * @param onPublishResultsListener
	 *            回调接口
	 * @param nameList
	 *            将用于搜索的字典
	 * @param oldInfoList
	 *            原始list，用于存放结果
	 */
	public void initSearchWidget(
			OnPublishResultsListener onPublishResultsListener,
			ArrayList<String> nameList, ArrayList<?> oldInfoList) {
		try {
			// When the caller passes the same list instances again, the fields are dropped first
			// so clear() does not empty the lists being installed.
			if (this.nameList == nameList) {
				this.nameList = null;
			}
			if (this.oldInfoList == oldInfoList) {
				this.oldInfoList = null;
			}
			clear();
			lastTextWatcher = "";
			this.mOnPublishResultsListener = onPublishResultsListener;
			this.nameList = nameList;
			this.oldInfoList = (ArrayList<Object>) oldInfoList;
			isInitialize = true;
		} catch (Exception e) {
			isInitialize = false;
			ApplicationUtils.toastMakeTextLong("初始化查询控件失败！");
			Tools.printStackTrace("NLSearchView", e);
		}

	}

	public void setHintText(CharSequence hintText) {
		etSearch.setHint(hintText);
	}

	public void doFilter(CharSequence charSequence) {
		// Comparison uses trimmed text, so typing "ab " after "ab" starts no new filter pass.
		if (!lastTextWatcher.equals(charSequence.toString().trim())
				&& !isEmpty()) {
			lastTextWatcher = charSequence.toString().trim();
			getFilter().filter(lastTextWatcher);
		}
	}

	/**
	 * 获得焦点
	 */
	public void getFocus() {
		doFilter(etSearch.getText());
	}

	public void setOtherFilterListener(OtherFilterListener otherFilterListener) {
		this.mOtherFilterListener = otherFilterListener;
	}

	public boolean isEmpty() {
		return !isInitialize || nameList == null;
	}
	/**
	 * 是否关键字为空
	 */
	public boolean isSearchTextEmpty(){
		return TextUtils.isEmpty(lastTextWatcher);
	}

	@Override
	public android.widget.Filter getFilter() {

		// A new Filter is made on every call. Android runs performFiltering on a worker thread and
		// publishResults on the UI thread, which stores the results in the resultList field.
		return new android.widget.Filter() {

			@Override
			protected void publishResults(CharSequence constraint,
					android.widget.Filter.FilterResults results) {

				resultList = (ArrayList<Object>) results.values;
				if (mOnPublishResultsListener != null) {
					mOnPublishResultsListener
							.publishResultsAndRefresh(resultList);
				}

				// The no-data panel is toggled only when this view manages it and the widget is
				// initialised.
				if (isShowNotData && !isEmpty()) {
					if (resultList.size() > 0) {
						llSearchNotData.setVisibility(View.GONE);
					} else {// 没有查询到数据，则显示提示
						llSearchNotData.setVisibility(View.VISIBLE);
					}

				}

			}

			@Override
			protected android.widget.Filter.FilterResults performFiltering(
					CharSequence s) {

				android.widget.Filter.FilterResults filterResults = new android.widget.Filter.FilterResults();
				ArrayList<Object> resultList = new ArrayList<Object>();
				// The parser holds the keyword as state and is shared by every Filter instance, so
				// overlapping passes are serialised on it.
				synchronized (mLetterParser) {
					mLetterParser.setKeyword(s.toString().toLowerCase());

					// nameList and oldInfoList are read by the same index i, so oldInfoList must
					// have at least as many entries as nameList.
					if (oldInfoList != null && oldInfoList.size() != 0) {
						// 字典表的过滤
						for (int i = 0; i < nameList.size(); i++) {
							String key = nameList.get(i);
							if (mLetterParser.alphaMatch(key)) {
								resultList.add(oldInfoList.get(i));
							} else {// 额外的筛选处理
								// The extra filter is consulted only for keys the parser rejected
								// and only when the query is not empty.
								if (!TextUtils.isEmpty(s)
										&& mOtherFilterListener != null
										&& mOtherFilterListener.otherFilter(s, key)) {
									resultList.add(oldInfoList.get(i));
								}
							}
						}
					}
				}
				filterResults.values = resultList;
				filterResults.count = resultList.size();

				return filterResults;
			}

		};
	}

	public void clear() {
		// Empties the caller's own list objects, not copies, and marks the widget uninitialised so
		// doFilter is ignored until initSearchWidget runs again.
		try {
			if (nameList != null) {
				nameList.clear();
			}
			if (oldInfoList != null) {
				oldInfoList.clear();
			}

			if (mLetterParser != null) {
				mLetterParser.clear();
			}

			isInitialize = false;
		} catch (Exception e) {
			Tools.printStackTrace("NLSearchView", e);
		}
	}
}
