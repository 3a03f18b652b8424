/*
 * Lets the user tick classes from the current user's class list and returns the picks to the
 * caller. Ids passed in the "ids" extra mark classes to start ticked. When a row is bound and its
 * id is still in ids, the row clicks its own checkbox, which adds the class to selectList and cuts
 * that id out of ids, so each preset is applied once. On submit, selectList is turned into
 * comma-joined "Name" and "ID" strings returned with RESULT_OK. A "choose all" box ticks the
 * visible checkboxes and adds or removes every loaded class.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.BaseActivity;
import com.selritia.jxhd.client.yxt.datamodel.PageData;
import com.selritia.jxhd.client.yxt.datamodel.user.Department;
import com.selritia.jxhd.client.yxt.service.user.UserInfoService;
import com.selritia.jxhd.client.yxt.util.ui.ListViewHelper;
import com.selritia.jxhd.client.yxt.util.ui.ListViewListener;
import com.selritia.jxhd.client.yxt.util.ui.NLTopbar;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

public class ClassSelectorNew extends BaseActivity implements NLTopbar.OnSubmitListener {

	

	private ListViewHelper lvhDepartment;
	private HashSet<Department> selectList = new HashSet<Department>();
	/**
	 * Comma-separated ids still waiting to be pre-ticked. Only initView appends to it, and entries
	 * are cut out as they are applied or changed.
	 */
	private StringBuffer ids = new StringBuffer();



	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initView();
		initParent();
		initWidgetEvent();
	}

	private void initView() {
		setContentView(R.layout.common_classselector);
		mNLTopbar.setSubmitListener("确定", this);
		if (getIntent() != null && !TextUtils.isEmpty(getIntent().getStringExtra("ids"))) {
			ids.append(getIntent().getStringExtra("ids"));
		}
	}

	private void initParent() {
		lvhDepartment = new ListViewHelper(this);
		lvhDepartment.setLayoutItemId(R.layout.common_class_selector_item);
		lvhDepartment.setListView((ListView) findViewById(R.id.class_list));
		ListViewListener listener = new Listener(lvhDepartment);
		lvhDepartment.setListener(listener);
		lvhDepartment.bindData();
	}

	private void initWidgetEvent() {
		CheckBox cbChild = (CheckBox) findViewById(R.id.checkbox_common_choiceAll);
		cbChild.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Walks only the row views the ListView currently holds, setting the first
				// CheckBox in each. setChecked does not fire their click listeners, so the
				// selection itself is updated by the loop below.
				int count = lvhDepartment.getListView().getChildCount();
				for (int i = 0; i < count; i++) {
					RelativeLayout rl = (RelativeLayout) lvhDepartment.getListView().getChildAt(i);
					int rl_count = rl.getChildCount();
					for (int j = 0; j < rl_count; j++) {
						if (rl.getChildAt(j) instanceof CheckBox) {
							CheckBox cb = (CheckBox) rl.getChildAt(j);
							cb.setChecked(isChecked);
							break;
						}
					}
				}
				
				// Every loaded class is added or removed, including rows not on screen.
				// changeSelect also strips each class's id from ids, so a preset id can no longer
				// tick a row bound later.
				if (lvhDepartment != null && lvhDepartment.getPageData() != null) {
					@SuppressWarnings("unchecked")
					ArrayList<Department> datas = (ArrayList<Department>) lvhDepartment.getPageData().getList();
					int len = datas.size();
					for (int j = 0; j < len; j++) {
						changeSelect(datas.get(j), isChecked);
					}
				}
			}

		});
	}

	/**
	 * selectList is a set, so ticking an item twice keeps one entry. The first occurrence of the
	 * id as a whole entry is also cut from ids. For example, "5,7" with id 5 becomes ",7".
	 */
	private void changeSelect(Department item, Boolean check) {
		if (check) {
			selectList.add(item);
		} else {
			selectList.remove(item);
		}
		String id = String.valueOf(item.getDepartmentId());
		int position = indexOfId(id);
		if (position != -1) {
			ids.replace(position, position + id.length(), "");
		}

	}

	/**
	 * Returns the start of id only where it stands as a whole comma-delimited entry, else -1. For
	 * ids "15,5" and id "5", the hit at 1 follows '1', so the search resumes from 2; the hit at 3
	 * follows ',' and ends the string, so 3 is returned.
	 */
	private int indexOfId(String id) {
		int from = 0;
		int position;
		while ((position = ids.indexOf(id, from)) != -1) {
			int end = position + id.length();
			if ((position == 0 || ids.charAt(position - 1) == ',') && (end == ids.length() || ids.charAt(end) == ',')) {
				return position;
			}
			from = position + 1;
		}
		return -1;
	}

	/**
	 * Joins the selected class names with commas and then drops the trailing one. For example, A
	 * and B give "A,B," and then "A,B", while an empty selection gives "".
	 */
	private String getNameList() {
		Iterator<Department> it = selectList.iterator();
		String nameList = "";
		while (it.hasNext()) {
			Department item = it.next();
			nameList += item.getDepartmentName();
			nameList += ",";
		}
		if (nameList.endsWith(",")) {
			nameList = nameList.substring(0, nameList.length() - 1);
		}
		return nameList;
	}

	/**
	 * Same join as getNameList but with department ids; with nothing selected it returns "".
	 */
	private String getIdList() {
		Iterator<Department> it = selectList.iterator();
		String idList = "";
		while (it.hasNext()) {
			Department item = it.next();
			idList += item.getDepartmentId();
			idList += ",";
		}
		if (idList.endsWith(",")) {
			idList = idList.substring(0, idList.length() - 1);
		}
		return idList;
	}

	@Override
	public void TbSubmit() {
		Bundle bundle = new Bundle();
		bundle.putString("Name", getNameList());
		bundle.putString("ID", getIdList());
		// The intent only carries the result extras back to the caller through setResult, and the
		// activity finishes right after.
		Intent intent = new Intent(ClassSelectorNew.this, ClassSelectorNew.class);
		intent.putExtras(bundle);
		this.setResult(RESULT_OK, intent);
		finish();
	}

	class Listener implements ListViewListener {
		ListViewHelper helper;

		public Listener(ListViewHelper helper) {
			this.helper = helper;
		}

		@Override
		public PageData getPageData(int pageSize, int pageNum) {
			// Copies into a new ArrayList, the type the choose-all handler casts getList() to. The
			// page arguments are ignored, and the record count is the full list size.
			List<Department> slist = UserInfoService.UserInfo_2.getClassList();
			ArrayList<Department> list = new ArrayList<Department>();
			list.addAll(slist);
			PageData pageData = new PageData();
			pageData.setRecordCount(slist.size());
			pageData.setList(list);
			return pageData;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		}

		@Override
		public void setItemView(View view, int position) {
			ViewHolder holder = null;
			Object obj = view.getTag();
			if (obj == null) {
				holder = new ViewHolder();
				holder.tvName = (TextView) view.findViewById(R.id.tv_member_name);
				holder.cbCheck = (CheckBox) view.findViewById(R.id.cb_common_check);
				view.setTag(holder);
			} else {
				holder = (ViewHolder) view.getTag();
			}
			final Department item = (Department) this.helper.getPageData().getList().get(position);
			holder.tvName.setText(item.getDepartmentName());

			holder.cbCheck.setTag(item);
			// Reset first because row views are reused; the checks below then decide whether this
			// class shows as ticked.
			holder.cbCheck.setChecked(false);
			holder.cbCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Department item = (Department) v.getTag();
					boolean bCheck = ((CheckBox) v).isChecked();
					changeSelect(item, bCheck);
				}
			});

			// 首次选中
			if (indexOfId(String.valueOf(item.getDepartmentId())) == -1) {
				// With no preset entry left for this id, the box is ticked only if this very
				// object is in selectList, since == compares references rather than equals.
				for (Department temp : selectList) {
					if (temp == item) {
						holder.cbCheck.setChecked(true);
						break;
					}
				}
			} else {
				// performClick flips the box from the unchecked state set above to checked and
				// runs its onClick. changeSelect then adds the class and cuts that entry of its id
				// from ids.
				holder.cbCheck.performClick();
			}
		}

	}

	/**
	 * Row views cached in each item view's tag by setItemView.
	 */
	public final class ViewHolder {
		public TextView tvName;
		public CheckBox cbCheck;
	}

}
