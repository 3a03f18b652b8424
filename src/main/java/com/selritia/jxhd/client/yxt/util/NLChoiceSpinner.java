/*
 * Shows a single-choice list in a PopupWindow, anchored to a TextView, and reports the picked
 * item. Items are added with addItem. show(et) clears all checks, remembers et as the anchor and
 * opens the list under or above it. A row tap checks only that row and rebuilds map through
 * getResult. It then writes the text into the anchor and passes map and the anchor to
 * OnResultListener. getText and getId read the cached map, so they return "" until the first pick.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;

public class NLChoiceSpinner {
	private Activity activity;
	private TextView et;
	private PopupWindow popupWindow;
	private OnResultListener mOnResultListener;
	private ArrayList<ItemData> itemDataList = new ArrayList<ItemData>();
	/** 是否为下拉，用来设置不同的背景 */
	private boolean isDownBackbground = true;
	/** 屏幕宽 */
	private int screenWidth = ApplicationUtils.getScreenWidth();
	private LayoutInflater inflater;
	/** 记录最后一次选中的值 */
	private HashMap<String, String> map;
	/** 初始化的Id 只会用到一次 */
	private StringBuffer initId;
	
	private final class ItemData {
		public boolean check = false;
		public String id;
		public String text;
		public ItemData(String text, String id) {
			this.text = text;
			this.id = id;
		}
	}
	
	public NLChoiceSpinner(Activity activiyt) {
		activity = activiyt;
		inflater = activiyt.getLayoutInflater();
		initDialog();
		initListView();
	}
	
	public void initDialog() {
    	View view = inflater.inflate(R.layout.pop_window_listview, null);
    	// Two thirds of the screen wide and as tall as its content; focusable and
    	// outside-touchable, so touches outside close it.
    	popupWindow = new PopupWindow(view,ApplicationUtils.getScreenWidth() * 2 / 3, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    	popupWindow.setBackgroundDrawable(new BitmapDrawable());
    	popupWindow.setFocusable(true);
    	popupWindow.setOutsideTouchable(true);
	}

	private void initListView() {
		ListView listview = (ListView) findViewById(R.id.listview);
		RepeatAdapter adapter = new RepeatAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Clearing all flags first keeps exactly one item checked.
				resetList();
				itemDataList.get(position).check = true;
				showEditTextText();
				if (mOnResultListener != null)
					mOnResultListener.doResult(map, et);
				popupWindow.dismiss();
			}
		});
	}
	
	public HashMap<String, String> getResult() {
		StringBuffer textSB = new StringBuffer();
		StringBuffer idSB = new StringBuffer();
		// Walks the list in order, and the map is cached for getText and getId.
		for(ItemData item: itemDataList) {
			if (item.check) {
				textSB.append(item.text).append(",");
				idSB.append(item.id).append(",");
			}
		}
		
		if (textSB.length() > 0) textSB.deleteCharAt(textSB.length() - 1);
		if (idSB.length() > 0) idSB.deleteCharAt(idSB.length() - 1);
		map = new HashMap<String, String>();
		map.put("text", textSB.toString());
		map.put("id", idSB.toString());
		return map;
	}
	
	public void show(TextView et) {
		if (popupWindow != null) {
			this.et = et;
			// Each opening starts with no row checked, though map still holds the last pick.
			resetList();
			popupWindow.showAsDropDown(et,screenWidth,0);
			// The frame background is swapped only when the side changes: the up variant when the
			// popup sits above the anchor, the down variant otherwise.
			if (popupWindow.isAboveAnchor()) {
				if (isDownBackbground) {
					findViewById(R.id.ll_main).setBackgroundResource(R.drawable.popup_window_up_left_bg);
					isDownBackbground = false;
				}
			} else {
				if (!isDownBackbground) {
					findViewById(R.id.ll_main).setBackgroundResource(R.drawable.popup_window_down_left_bg);
					isDownBackbground = true;
				}
			}
		}
	}
	
	/** 填充初始化的值 */
	public void setInitId(String initId) {
		// Null or empty input keeps any earlier pending id.
		if (!TextUtils.isEmpty(initId)) {
			this.initId = new StringBuffer(initId); 
		}
	}
	/** 对外获取数据 */
	public String getText() {
		return map == null ? "" : map.get("text");
	}
	/** 对外获取数据 */
	public String getId() {
		return map == null ? "" : map.get("id");
	}
	/** 对编辑框设置数据 */
	public void showEditTextText() {
		// Does nothing before the first show, since et is only set there.
		if (et != null) {
			getResult();
			et.setText(getText());
		}
	}
	
	private void resetList() {
		if (itemDataList != null)
			for(ItemData item: itemDataList) {
				item.check = false;
			}
	}
	
	public void setOnResultListener(OnResultListener mOnResultListener) {
		this.mOnResultListener = mOnResultListener;
	}
	
	public interface OnResultListener {
		public void doResult(HashMap<String, String> resMap,View view);
	}
	
	private class RepeatAdapter extends BaseAdapter {
		public RepeatAdapter() {
		}
		@Override
		public int getCount() {
			return itemDataList.size();
		}

		@Override
		public Object getItem(int position) {
			return itemDataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.pop_listview_item, null);
				holder = new ViewHolder();
				holder.tvName = (TextView) convertView.findViewById(R.id.tv_name);
				holder.rbCheck = (RadioButton) convertView.findViewById(R.id.rb_check);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			ItemData item = itemDataList.get(position);
			// Applied while the row is drawn and then cleared, so later redraws do not re-check
			// that row after the user picks another.
			if (!TextUtils.isEmpty(initId) && initId.toString().equals(item.id)) {
				initId = null;
				item.check = true;
			}
			holder.tvName.setText(item.text);
			holder.rbCheck.setChecked(item.check);
			return convertView;
		}
	}
	private View findViewById(int id) {
		// Null when there is no activity or popup yet.
		return activity != null && popupWindow != null ? popupWindow.getContentView().findViewById(id) : null;
	}

	public NLChoiceSpinner addItem(String text, String id) {
		itemDataList.add(new ItemData(text, id));
		return this;
	}
	
	public final class ViewHolder {
		public TextView tvName;
		public RadioButton rbCheck;
	}
}
