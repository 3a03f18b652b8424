/*
 * List adapter that shows members with checkboxes and filters them by a keyword. It starts with
 * one member list held under three references. Filtering builds a new matching list on a worker
 * thread, which resultList and then contactinfoList point to, while oldInfoList keeps the full
 * list. Row checkboxes and changeSelect write straight into the activity's selection map and
 * refresh its count, and unchecking a member clears select-all.
 */
package com.selritia.jxhd.client.yxt.activity.common;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.share.LetterParser;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class UserSelectorAdapter extends BaseAdapter implements Filterable {

	public UserSelector userSelector;

	private LayoutInflater inflater;

	/**
	 * The same map instance as UserSelector.selectId_Name, not a copy.
	 */
	public HashMap<Long, String> selectId_Name;

	// 创建ArrayList对象
	private ArrayList<Member> contactinfoList;
	/** 当输入框文字发生变化时保存原始数据所用 **/
	private ArrayList<Member> oldInfoList;
	/** 符合筛选结果的里面的元素，会存储到这里，方便去除 **/
	public ArrayList<Member> resultList;

	public LetterParser letterParser;
	/**
	 * Usernames in the same order as oldInfoList, so index i in one matches index i in the other
	 * while filtering.
	 */
	public List<String> nameList;
	private Filter mFilter;
	public String choiceTelephones = "", lastTextWatcher = "";

	@SuppressWarnings("unchecked")
	public UserSelectorAdapter(UserSelector userSelector,
			List<Member> memberList) {
		this.selectId_Name = userSelector.selectId_Name;
		this.userSelector = userSelector;
		inflater = LayoutInflater.from(userSelector);

		// 按关键字匹配名字所用的类
		letterParser = new LetterParser();
		if (contactinfoList != null)
			contactinfoList.clear();
		// The list is not copied. clear() therefore also empties the activity's teacherList or
		// parentList.
		contactinfoList = (ArrayList<Member>) memberList;
		oldInfoList = contactinfoList;
		resultList = contactinfoList;

		initSomeList();
	}

	private void initSomeList() {
		nameList = new ArrayList<String>();
		// 记录每个成员的名字
		for (Member contactinfo2 : contactinfoList) {
			nameList.add(contactinfo2.getUsername());
		}
	}

	/**
	 * Shows the empty-result view when the current filtered list has no members.
	 */
	private void setSearchEmptyVisibility() {
		try {
			if (userSelector.searchNotData != null && nameList != null) {
				if (contactinfoList.size() > 0) {
					userSelector.searchNotData.setVisibility(View.GONE);
				} else {
					userSelector.searchNotData.setVisibility(View.VISIBLE);
				}
			}
		} catch (Exception e) {
			Tools.printStackTrace("UserSelectorAdapter", e);
		}
	}

	@Override
	public int getCount() {
		return contactinfoList.size();
	}

	@Override
	public Object getItem(int position) {
		return contactinfoList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Member item = contactinfoList.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.common_userselector_item, null);
			holder = new ViewHolder();
			holder.face = (ImageView) convertView.findViewById(R.id.iv_face);
			holder.tvName = (TextView) convertView
					.findViewById(R.id.tv_member_name);
			holder.tvPosition = (TextView) convertView
					.findViewById(R.id.tv_member_position);
			holder.cbCheck = (CheckBox) convertView
					.findViewById(R.id.cb_common_check);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// 把数据放到控件中
		convertView.setTag(holder);
		AsyncImageLoader.loadDrawableSuitableImage(holder.face,
				item.getImgUrl());
		holder.tvName.setText(item.getUsername());
		holder.tvPosition.setText(item.getPosition());
		// The tag carries the member so the click listener knows which row was changed. The
		// listener is set again on each bind because views are recycled.
		holder.cbCheck.setTag(item);
		// The checkbox is reset first so a recycled view does not keep another member's tick, and
		// then it is set from selectId_Name.
		holder.cbCheck.setChecked(false);
		holder.cbCheck.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				changeSelect((Member) v.getTag(), ((CheckBox) v).isChecked());
				userSelector.showSelectedNumber();
			}
		});

		if (selectId_Name.containsKey(item.getId())) {
			holder.cbCheck.setChecked(true);
		}

		return convertView;
	}

	/**
	 * 调用getFilter().filter(name)方法时，会进入到这里，实现过滤的方法
	 * **/
	@Override
	public Filter getFilter() {
		// One Filter instance is created and reused for all searches.
		if (mFilter != null)
			return mFilter;
		Filter filter = new Filter() {
			// 该方法在子线程中执行
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
				FilterResults results = new FilterResults();
				// Runs off the UI thread. Each lowercased keyword is tested against every name,
				// and matches are taken from oldInfoList at the same index, so the full list is
				// always what gets searched.
				letterParser.setKeyword(constraint.toString().toLowerCase());

				resultList = new ArrayList<Member>();
				// 判断是否符合过滤的结果
				if (oldInfoList != null && oldInfoList.size() != 0) {
					for (int i = 0; i < nameList.size(); i++) {
						if (letterParser.alphaMatch(nameList.get(i)))
							resultList.add(oldInfoList.get(i));
					}
				}

				results.values = resultList;
				results.count = resultList.size();
				return results;
			}

			/** 在UI线程中调用 **/
			@SuppressWarnings("unchecked")
			@Override
			protected void publishResults(CharSequence constraint,
					FilterResults results) {
				// Runs on the UI thread and swaps in the filtered list. An empty result calls
				// notifyDataSetInvalidated instead of notifyDataSetChanged.
				contactinfoList = (ArrayList<Member>) results.values;
				setSearchEmptyVisibility();

				if (results.count > 0) {
					notifyDataSetChanged();
				} else {
					notifyDataSetInvalidated();
				}
			}
		};
		mFilter = filter;
		return filter;
	}

	public void doFilter(CharSequence constraint) {
		// Stores the trimmed text, but filters using the untrimmed constraint.
		lastTextWatcher = constraint.toString().trim();
		this.getFilter().filter(constraint);
	}

	public final class ViewHolder {
		public ImageView face;
		public TextView tvName;
		public TextView tvPosition;
		public CheckBox cbCheck;
	}

	/**
	 * Empties the lists, which are shared with the activity, along with the parser, and drops the
	 * activity reference.
	 */
	public void clear() {
		if (contactinfoList != null) {
			this.contactinfoList.clear();
		}
		
		if (oldInfoList != null) {
			this.oldInfoList.clear();
		}
		
		if (resultList != null) {
			this.resultList.clear();
		}
		
		if (nameList != null) {
			this.nameList.clear();
		}
		
		if (letterParser != null) {
			this.letterParser.clear();
		}

		userSelector = null;
	}

	/**
	 * 单选改变
	 * 
	 * @param item
	 * @param check
	 */
	public void changeSelect(Member item, Boolean check) {
		// True adds id to username, and a repeated id overwrites the entry. False removes the id
		// and clears select-all for the current page.
		if (check) {
			selectId_Name.put(item.getId(), item.getUsername());
		} else {
			selectId_Name.remove(item.getId());
		}

		if (!check) {
			userSelector.setSelectAllNotCheck();
		}
	}
}
