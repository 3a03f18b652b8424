/*
 * Shows a list of text/id choices in a dialog, in single-choice (radio) or multi-choice (checkbox)
 * mode, and copies the choice into an optional TextView. SUBJECT and CLASS fill the list from the
 * current user's subject or class list; OTHER starts empty and is filled through addItem. In radio
 * mode a tap selects an item, notifies the listener and closes the dialog after 200 ms. In multi
 * mode taps only flip each item's check flag, and the yes button copies the checked items into the
 * selection. getText, getId and getResult join the confirmed selection with commas; setValidateId
 * can limit which rows are selectable.
 */
package com.selritia.jxhd.client.yxt.util;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.datamodel.user.Subject;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class NLChoiceDialog {
    /**
     * Type codes for the constructors; SUBJECT and OTHER default to single choice, CLASS to multi
     * choice.
     */
    public static final int SUBJECT = 0;
    public static final int CLASS = 1;
    public static final int OTHER = 10;
	private Activity activity;
	private TextView et;
	private RepeatAdapter adapter;
	private Dialog mDialog;
	private OnResultListener mOnResultListener;
	private ArrayList<ItemData> itemDataList = new ArrayList<ItemData>();
	/**
	 * ItemData does not override equals, so membership is by identity, and iteration follows hash
	 * order, not list order.
	 */
	private HashSet<ItemData> itemSelected = new HashSet<ItemData>();
	/**
	 * Empty means every row is selectable; otherwise only the rows held here can be picked.
	 */
	private HashSet<ItemData> itemValidate = new HashSet<ItemData>();
	private boolean isRadio = false;
	private Handler handler = new Handler();
	
	public final static class ItemData {
		/**
		 * Per-row tick; in multi mode it can differ from itemSelected until the yes button commits
		 * it.
		 */
		public boolean check = false;
		public String id;
		public CharSequence text;
		public ItemData(CharSequence text, String id) {
			this.text = text;
			this.id = id;
		}
	}
	/** 科目或年级/班级 */
	public NLChoiceDialog(Activity activiyt, TextView et, int type) {
		activity = activiyt;
		this.et = et;
		// isRadio must be known before initDialog, which hides the button bar or wires the yes
		// button depending on it.
		initIsRadioByType(type);
		initDialog(type);
		initListView();
	}
	/** @param isRadio 为true时是单选 */
	public NLChoiceDialog(final Activity activiyt, TextView et, int type, boolean isRadio) {
		activity = activiyt;
		this.et = et;
		this.isRadio = isRadio;
		initDialog(type);
		initListView();
	}
	/**
	 * All three types use the same pop_listview layout; only SUBJECT and CLASS set a title and
	 * preload items.
	 */
	private void initDialog(int type) {
		if (type == NLChoiceDialog.SUBJECT) {
			mDialog = Tools.getDialog(activity, R.layout.pop_listview, null, null);
			setTitle(activity.getResources().getString(R.string.please_choice_subject));
			setSubjectList();
		} else if (type == NLChoiceDialog.CLASS) {
			mDialog = Tools.getDialog(activity, R.layout.pop_listview, null, null);
			setTitle(activity.getResources().getString(R.string.please_choice_class));
			setClassList();
		} else if (type == NLChoiceDialog.OTHER) {
			mDialog = Tools.getDialog(activity, R.layout.pop_listview, null, null);
		}
		if(isRadio) {
			// A tap already confirms in radio mode, so the yes button bar and its divider are
			// hidden.
			mDialog.findViewById(R.id.ll_btn).setVisibility(View.GONE);
			mDialog.findViewById(R.id.divider).setVisibility(View.GONE);
		} else {
			mDialog.findViewById(R.id.btn_yes).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Commits the ticks first, so the listener sees the new selection through
					// getText, getId or getResult.
					getCheckboxItem();
					if (mOnResultListener != null)
						mOnResultListener.doResult();
					mDialog.dismiss();
				}
			});
		}
	}
	
	private void initIsRadioByType(int type) {
		if(type ==NLChoiceDialog.SUBJECT) {
			isRadio = true;
		} else if (type == NLChoiceDialog.CLASS) {
			isRadio = false;
		} else if (type == NLChoiceDialog.OTHER) {
			isRadio = true;
		}
	}

	private void initListView() {
		ListView listview = (ListView) mDialog.findViewById(R.id.listview);
		adapter = new RepeatAdapter();
		listview.setAdapter(adapter);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ItemData item = itemDataList.get(position);
				ViewHolder holder = (ViewHolder) view.getTag();
				// Rows outside itemValidate have an INVISIBLE button, so taps on them are ignored.
				if (holder.rbCheck.getVisibility() != View.INVISIBLE) {
					if (isRadio) {
						// Tapping the already selected item only closes the dialog, without
						// calling the listener.
						if(itemSelected.contains(item)) {
							mDialog.dismiss();
						} else {
							item.check = true;
							// addSelectedItem clears the previous choice in radio mode; closing
							// 200 ms later lets the new check be seen.
							addSelectedItem(item);
							adapter.notifyDataSetChanged();
							holder.rbCheck.setChecked(item.check);
							if (mOnResultListener != null)
								mOnResultListener.doResult();
							handler.postDelayed(new Runnable() {
								@Override
								public void run() {
									mDialog.dismiss();
								}
							}, 200);
						}
					} else {
						// Multi mode only flips the flag and the row background; the selection,
						// the TextView and the listener wait for the yes button.
						item.check = !item.check;
						if (item.check) {
							holder.rbCheck.setChecked(true);
							view.setBackgroundResource(R.drawable.lv_perssed);
						} else {
							holder.rbCheck.setChecked(false);
							view.setBackgroundResource(R.drawable.white);
						}
					}
				}
			}
		});
	}
	
	/** 设置科目列表 */
	private void setSubjectList() {
		List<Subject> subjects = UserInfoService.UserInfo_2.getSubjectList();
		for (Subject sub : subjects) {
			// Numeric ids become strings so they can be matched by setInitId and setValidateId.
			addItem(sub.getSubjectName(), "" + sub.getSubjectId());
		}
	}
	/** 设置班级列表 */
	private void setClassList() {
		List<Department> departments = UserInfoService.UserInfo_2.getClassList();
		for (Department dpt : departments) {
			addItem(dpt.getDepartmentName(), "" + dpt.getDepartmentId());
		}
	}
	
	public void setTitle(String title) {
		((TextView) mDialog.findViewById(R.id.tv_title)).setText(title);
	}
	
	public void show() {
		if (mDialog != null)
			mDialog.show();
	}
	
	/** 填充初始化的值 */
	public void setInitId(String initId) {
		// Replaces any earlier selection. "3, 5" is split and trimmed to "3" and "5"; in radio
		// mode each match clears the previous one, so only the last matching item stays selected.
		// Ids that match no item are ignored.
		clearValue();
		if (!TextUtils.isEmpty(initId)) {
			String[] ids = initId.split(",");
			for(String id:ids) {
				for (ItemData item : itemDataList) {
					if (id.trim().equals(item.id)) {
						addSelectedItem(item);
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** 设置验证的Id,不是这些Id不能被选中 */
	public void setValidateId(String validateId) {
		itemValidate.clear();
		// Also drops the current selection. An empty or null argument leaves itemValidate empty,
		// which makes every row selectable again.
		clearValue();
		if (!TextUtils.isEmpty(validateId)) {
			String[] ids = validateId.split(",");
			for(String id:ids) {
				for (ItemData item : itemDataList) {
					if (id.trim().equals(item.id)) {
						itemValidate.add(item);
					}
				}
			}
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}
	}
	
	/** 对外获取数据 */
	public String getText() {
		StringBuffer str = new StringBuffer();
		// Joined in HashSet order, so with several items the order may differ from the list; no
		// selection gives "".
		for (ItemData item : itemSelected) {
			str.append(item.text).append(",");
		}
		if (str.length() > 0) str.deleteCharAt(str.length()-1);
		return str.toString();
	}
	/** 对外获取数据 */
	public String getId() {
		StringBuffer str = new StringBuffer();
		for (ItemData item : itemSelected) {
			str.append(item.id).append(",");
		}
		if (str.length() > 0) str.deleteCharAt(str.length()-1);
		return str.toString();
	}
	/** 对编辑框设置数据 */
	public void showEditTextText() {
		if (et != null) {
			if(et instanceof EditText) {
				// Clears any error marker on the field before the text is replaced.
				Tools.clearEidtTextError((EditText) et);
			}
			et.setText(getText());
		}
	}
	
	public void clearValue() {
		if (itemDataList != null)
			for(ItemData item: itemDataList) {
				item.check = false;
			}
		// Also empties the TextView, so setInitId and setValidateId blank the field before
		// reselecting.
		itemSelected.clear();
		if (et != null) {
			et.setText("");
		}
	}
	
	private void addSelectedItem(ItemData item) {
		if(isRadio) {
			clearValue();
		}
		item.check = true;
		itemSelected.add(item);
		// The TextView is rewritten on every addition, so after several additions it shows the
		// whole current selection.
		showEditTextText();
	}
	
	private void getCheckboxItem() {
		// Rebuilt from the check flags; only multi mode reaches here, so addSelectedItem keeps
		// adding without clearing.
		itemSelected.clear();
		for(ItemData item: itemDataList) {
			if (item.check) {
				addSelectedItem(item);
			}
		}
		// With nothing checked, addSelectedItem never ran, so the field is cleared here.
		if(itemSelected.size() < 1 && et != null) {
			et.setText("");
		}
	}

	
	public HashMap<String, String> getResult() {
		// Same joins as getText and getId, under the keys "text" and "id".
		StringBuffer textSB = new StringBuffer();
		StringBuffer idSB = new StringBuffer();
		for(ItemData item: itemSelected) {
			textSB.append(item.text).append(",");
			idSB.append(item.id).append(",");
		}
		
		if (textSB.length() > 0) textSB.deleteCharAt(textSB.length() - 1);
		if (idSB.length() > 0) idSB.deleteCharAt(idSB.length() - 1);
			
		HashMap<String, String> map = new HashMap<String, String>();
		map.put("text", textSB.toString());
		map.put("id", idSB.toString());
		return map;
	}
	
	public void addItems(String[] texts) {
		int len = texts.length;
		for (int i = 0; i < len; i++) {
			// Ids are the array indexes: {"A","B"} gives ids "0" and "1".
			addItem(texts[i], i);
		}
	}
	
	public NLChoiceDialog addItem(CharSequence text, String id) {
		return addItem(-1, text, id);
	}
	
	public NLChoiceDialog addItem(String text, int id) {
		return addItem(text, "" + id);
	}
	
	public NLChoiceDialog addItem(int position, CharSequence text, String id) {
		ItemData item = new ItemData(text, id);
		// -1 appends; any other value is an index into itemDataList.
		if (position == -1) {
			itemDataList.add(item);
		} else {
			itemDataList.add(position, item);
		}
		
		// An item whose text equals the field's current text is preselected as it is added.
		if (et != null && Tools.getText(et).equals(text)) {
			addSelectedItem(item);
		}
		return this;
	}
	
	public static String getValue(NLChoiceDialog dialog, String defualtValue) {
		return dialog != null ? dialog.getId() : defualtValue;
	}
	
	/**
	 * Expects the selection to be a single numeric id, since a joined value such as "1,2" does not
	 * parse.
	 */
	public static int getValue(NLChoiceDialog dialog, int defualtValue) {
		return dialog != null && !TextUtils.isEmpty(dialog.getId()) ? Integer
				.valueOf(dialog.getId()) : defualtValue;
	}
	
	public void setOnResultListener(OnResultListener mOnResultListener) {
		this.mOnResultListener = mOnResultListener;
	}
	
	public interface OnResultListener {
		public void doResult();
	}
	
	private static class ViewHolder {
		public TextView tvName;
		public RadioButton rbCheck;
	}

	private class RepeatAdapter extends BaseAdapter {
		private LayoutInflater inflater;
		{
			// Runs when the adapter is built in initListView, which the constructors call only
			// after activity is set.
			this.inflater = activity.getLayoutInflater();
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
			// The row's button shows a radio style or a checkbox style to match the mode.
			if(isRadio) {
				holder.rbCheck.setButtonDrawable(R.drawable.radio_button_bg);
			} else {
				holder.rbCheck.setButtonDrawable(R.drawable.checkbox_bg);
			}
			// The row is drawn from the item's check flag, which also holds unconfirmed
			// multi-choice ticks.
			if (item.check) {
				item.check = true;
				convertView.setBackgroundResource(R.drawable.lv_perssed);
			} else {
				item.check = false;
				convertView.setBackgroundResource(R.drawable.white);
			}
			// Unselectable rows hide their button (which onItemClick checks), get a suffix and are
			// drawn in gray.
			if (isValidate(item)) {
				holder.tvName.setText(item.text);
				holder.rbCheck.setChecked(item.check);
				holder.rbCheck.setVisibility(View.VISIBLE);
				holder.tvName.setTextColor(Color.BLACK);
			} else {
				holder.rbCheck.setVisibility(View.INVISIBLE);
				holder.tvName.setText(item.text + " (不可选)");
				holder.tvName.setTextColor(Color.GRAY);
			}
			return convertView;
		}
		
		private boolean isValidate(ItemData item) {
			return itemValidate.isEmpty() || itemValidate.contains(item);
		}
	}
}
