package com.selritia.jxhd.client.yxt.util.ui.historyedittext;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * 记住输入历史的输入框：输入完成（输入法动作或离开输入框）时把内容记下，
 * 获得焦点或输入时在下拉列表中列出以前输入过的内容（最近的在前）。
 * 历史按控件 id 分开保存在 SharedPreferences 中。
 */
public class NLHistoryEditText extends AutoCompleteTextView {

	private static final String SP_NAME = "NLHistoryEditText";
	private static final String SEPARATOR = "\u0001";
	/** 最多保存的条数 */
	private int maxHistory = 10;

	private ArrayAdapter<String> mAdapter;

	public NLHistoryEditText(Context context) {
		super(context);
		init();
	}

	public NLHistoryEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NLHistoryEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setThreshold(1);
		setSingleLine(true);
		reloadAdapter();
		setOnEditorActionListener(new OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				saveHistory();
				return false;
			}
		});
	}

	private void reloadAdapter() {
		mAdapter = new ArrayAdapter<String>(getContext(),
				android.R.layout.simple_dropdown_item_1line, getHistory());
		setAdapter(mAdapter);
	}

	@Override
	public void setId(int id) {
		super.setId(id);
		// 历史按 id 保存，换 id 后列出该 id 的历史
		if (mAdapter != null) {
			reloadAdapter();
		}
	}

	private String getKey() {
		return "history_" + getId();
	}

	private SharedPreferences getPreferences() {
		return getContext().getSharedPreferences(SP_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * 已保存的历史，最近的在前
	 */
	public List<String> getHistory() {
		List<String> list = new ArrayList<String>();
		String value = getPreferences().getString(getKey(), "");
		if (!TextUtils.isEmpty(value)) {
			for (String item : value.split(SEPARATOR)) {
				if (!TextUtils.isEmpty(item)) {
					list.add(item);
				}
			}
		}
		return list;
	}

	/**
	 * 把当前内容记入历史（空内容不记）
	 */
	public void saveHistory() {
		String text = getText() == null ? "" : getText().toString().trim();
		if (TextUtils.isEmpty(text)) {
			return;
		}
		List<String> list = getHistory();
		list.remove(text);
		list.add(0, text);
		while (list.size() > maxHistory) {
			list.remove(list.size() - 1);
		}
		getPreferences().edit().putString(getKey(), TextUtils.join(SEPARATOR, list)).commit();
		reloadAdapter();
	}

	/**
	 * 清除历史
	 */
	public void clearHistory() {
		getPreferences().edit().remove(getKey()).commit();
		reloadAdapter();
	}

	public void setMaxHistory(int maxHistory) {
		this.maxHistory = Math.max(1, maxHistory);
	}

	@Override
	public boolean enoughToFilter() {
		// 内容为空时也列出全部历史
		return true;
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		super.onFocusChanged(focused, direction, previouslyFocusedRect);
		if (focused) {
			showHistory();
		} else {
			saveHistory();
		}
	}

	private void showHistory() {
		if (mAdapter != null && mAdapter.getCount() > 0 && getWindowToken() != null
				&& getWindowVisibility() == View.VISIBLE) {
			performFiltering(getText(), 0);
			showDropDown();
		}
	}
}
