/*
 * Backs a two-level selection list of groups and their members, with check boxes at both levels
 * and a name search. The host activity decides which mode is shown: with empty search text the
 * adapter shows the full group list, and otherwise it shows one synthetic result group that the
 * Filter fills. Check state is stored on the GroupMember and Member objects themselves, so both
 * modes and the select-all box read the same flags. Every change ends in notifyDataSetChanged,
 * which re-syncs the select-all box and, when only one group is shown, asks the activity to expand
 * it.
 */
package com.selritia.jxhd.client.yxt.activity.member;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.activity.album.AsyncImageLoader;
import com.selritia.jxhd.client.yxt.activity.share.LetterParser;
import com.selritia.jxhd.client.yxt.datamodel.member.GroupMember;
import com.selritia.jxhd.client.yxt.datamodel.member.Member;
import com.selritia.jxhd.client.yxt.util.Tools;
import com.selritia.jxhd.ykt.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;

public class UserSelectorAdapter extends BaseExpandableListAdapter implements ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener, Filterable{
	public static final String EXTRA_ID = "EXTRA_ID",
			EXTRA_NAME = "EXTRA_NAME",
			EXTRA_TEACHER_NAME = "EXTRA_TEACHER_NAME",
			EXTRA_GROUP_ID = "EXTRA_GROUP_ID",
			EXTRA_CLASS_ID = "EXTRA_CLASS_ID",
			EXTRA_CLASS_NAME = "EXTRA_CLASS_NAME",
			EXTRA_GROUP_NAME = "EXTRA_GROUP_NAME";
	/**
	 * Holds the current search keyword between setKeyword and the alphaMatch calls made while
	 * filtering.
	 */
	public LetterParser letterParser = new LetterParser();

	private UserSelectorActivity mActivity;
	private LayoutInflater mLayoutInflater;
	private CheckBox cbChoiceAll;
	/**
	 * Synthetic group that holds search hits; it is used as the only group whenever the search
	 * text is non-empty, and its id is its creation time in milliseconds.
	 */
	private GroupMember mGroupMemberListSearchResult = new GroupMember(System.currentTimeMillis(), "搜索结果");
	/**
	 * nameList and contactinfoList are parallel: index i of nameList is the username of the member
	 * at index i of contactinfoList, which the filter relies on.
	 */
	private ArrayList<String> nameList;
	private ArrayList<Member> contactinfoList;
	private ArrayList<GroupMember> mGroupMemberList;
	private int mTabIndex = -1;
	private Filter mFilter;
	public static final int GROUP_VIEW_TAG_HOLDER = R.id.about;
	public UserSelectorAdapter(UserSelectorActivity activity, ArrayList<GroupMember> groupMemberList, int tabIndex) {
		mActivity = activity;
		mGroupMemberList = groupMemberList;
		mTabIndex = tabIndex;

		mLayoutInflater = (LayoutInflater) mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		cbChoiceAll = ((CheckBox)mActivity.findViewById(R.id.cb_choice_all));

		// Check flags are restored before the select-all box is synced, so the box reflects the
		// preselection.
		initLastChecked();
		initSearchView();
		changeChoiceAllVisibility();
	}

	/**
	 * Marks members from EXTRA_ID, and whole groups plus all their members from the union of
	 * EXTRA_CLASS_ID and EXTRA_GROUP_ID. The EXTRA_ID and EXTRA_CLASS_ID extras are removed after
	 * reading, so recreating the adapter on the same intent does not apply them again. With no
	 * extras bundle, nothing is marked and the selected count is not refreshed.
	 */
	private void initLastChecked() {
		Bundle bundle = mActivity.getIntent().getExtras();
		if(bundle == null){
			return;
		}

		HashSet<Long> idSet = null;
		if (bundle.containsKey(EXTRA_ID)) {
			idSet = (HashSet<Long>) bundle.getSerializable(EXTRA_ID);
			if(idSet != null && idSet.size() > 0 && mGroupMemberList != null){
				for (GroupMember g : mGroupMemberList) {
					for (Member m : g.mMemberList) {
						if(idSet.contains(m.getId())){
							m.isChecked = true;
						}
					}
				}
			}
			mActivity.getIntent().removeExtra(EXTRA_ID);
			idSet = null;
		}

		if (bundle.containsKey(EXTRA_CLASS_ID)) {
			idSet = (HashSet<Long>) bundle.getSerializable(EXTRA_CLASS_ID);
			mActivity.getIntent().removeExtra(EXTRA_CLASS_ID);
		}

		if (bundle.containsKey(EXTRA_GROUP_ID)) {
			// When both class and group ids are present, the group ids are merged into the set
			// read from EXTRA_CLASS_ID.
			if(idSet != null){
				idSet.addAll((HashSet<Long>) bundle.getSerializable(EXTRA_GROUP_ID));
			}else{
				idSet = (HashSet<Long>) bundle.getSerializable(EXTRA_GROUP_ID);
			}
		}
		if(idSet != null && idSet.size() > 0 && mGroupMemberList != null){
			for (GroupMember g : mGroupMemberList) {
				if(idSet.contains(g.id)){
					g.isChecked = true;
					for (Member m : g.mMemberList) {
						m.isChecked = true;
					}
				}
			}
		}
		mActivity.showSelectedNumber(true);
	}

	private void initSearchView() {
		if(mGroupMemberList == null || mGroupMemberList.size() == 0){
			return;
		}
		// Flattens every member of every group into the two parallel lists. Nothing is built when
		// there are no groups, and contactinfoList then stays null, which the filter treats as no
		// matches.
		if(nameList == null || nameList.size() != mGroupMemberList.size()){
			nameList = new ArrayList<String>();
			contactinfoList = new ArrayList<Member>();
			for (GroupMember g : mGroupMemberList) {
				for (Member e : g.mMemberList) {
					contactinfoList.add(e);
					nameList.add(e.getUsername());
				}
			}
		}
	}

	/**
	 * Sets one flag on every group and member. Exceptions are only reported, so a failure partway
	 * leaves some items changed.
	 */
	public void choiceAll(boolean isChecked) {
		try {
			if (mGroupMemberList != null) {
				for (GroupMember g : mGroupMemberList) {
					g.isChecked = isChecked;
					for (Member m : g.mMemberList) {
						m.isChecked = isChecked;
					}
				}
			}

			mActivity.showSelectedNumber(false);
			notifyDataSetChanged();
		} catch (Exception e) {
			Tools.printStackTrace(mActivity, e);
		}
	}

	//---搜索
	public void doFilter(CharSequence constraint) {
		getFilter().filter(constraint);
	}
	/**
	 * A null or empty result list leaves the search group empty. The hide/show of its check box is
	 * then handled in getGroupView.
	 */
	@Override
	public Filter getFilter() {
		// One Filter is built on the first call and reused. performFiltering runs on a worker thread and
		// publishResults on the UI thread. The constraint must not be null, because toString is
		// called on it.
		if (mFilter != null) {
			return mFilter;
		}
		mFilter = new Filter() {			
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
				mGroupMemberListSearchResult.clear();
				if(results.values != null){
					mGroupMemberListSearchResult.addMember((ArrayList<Member>) results.values);
				}
				// 更新搜索结果视图
				notifyDataSetChanged();
			}
			
			@Override
			protected FilterResults performFiltering(CharSequence s) {
				FilterResults results = new FilterResults();
				// 初始化汉字解析器
				letterParser.setKeyword(s.toString().toLowerCase());
				
				ArrayList<Member> resultList = new ArrayList<Member>();
				if(contactinfoList != null && contactinfoList.size() > 0){
					// For example, with nameList [A, B, C], a match on index 2 adds
					// contactinfoList.get(2), the member that supplied name C.
					for (int i = 0; i < nameList.size(); i++) {
						if (letterParser.alphaMatch(nameList.get(i))) {
							resultList.add(contactinfoList.get(i));
						}
					}
				}
				results.values = resultList;
				results.count = resultList.size();
				return results;
			}
		};
		return mFilter;
	}
	
	@Override
	public int getGroupCount() {
		// In search mode there is always exactly one group, even when it has no children.
		return mActivity.isSearchTextEmpty()?mGroupMemberList.size():1;
	}

	@Override
	public GroupMember getGroup(int groupPosition) {
		return mActivity.isSearchTextEmpty()? mGroupMemberList.get(groupPosition):mGroupMemberListSearchResult;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return getGroup(groupPosition).getMemberSize();
	}

	@Override
	public Member getChild(int groupPosition, int childPosition) {
		return getGroup(groupPosition).getMember(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		// Group ids are positions in normal mode and the fixed search-group id in search mode.
		// Because hasStableIds is false, the list does not rely on them across changes.
		return mActivity.isSearchTextEmpty()?groupPosition:mGroupMemberListSearchResult.id;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	/**
	 * The order is: sync the select-all box, refresh the views, then expand when there is a single
	 * group. In search mode that always expands the result group.
	 */
	@Override
	public void notifyDataSetChanged() {
		changeChoiceAllVisibility();
		super.notifyDataSetChanged();

		if (getGroupCount() == 1) {
			mActivity.expandGroup(UserSelectorAdapter.this);
		}
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
		ViewHolderGroup holderGroup = null;

		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.user_selector_list_group_item, parent, false);

			holderGroup = new ViewHolderGroup();
			holderGroup.ivState = (ImageView) convertView.findViewById(R.id.iv_group_state);
			holderGroup.tvName = (TextView) convertView.findViewById(R.id.tv_group_name);
			holderGroup.tvCheckedMsg = (TextView) convertView.findViewById(R.id.tv_checked_msg);
			holderGroup.cbCheck = (CheckBox) convertView.findViewById(R.id.cb_check);

			// The holder is stored under a keyed tag, so it does not clash with an untagged object
			// on the same view. Child rows use the plain setTag.
			convertView.setTag(GROUP_VIEW_TAG_HOLDER, holderGroup);
		} else {
			holderGroup = (ViewHolderGroup) convertView.getTag(GROUP_VIEW_TAG_HOLDER);
		}

		final GroupMember mGroupMember = getGroup(groupPosition);
		if (mGroupMember != null) {
			holderGroup.tvName.setText(mGroupMember.name);
			holderGroup.cbCheck.setChecked(mGroupMember.isChecked());
			holderGroup.ivState.setImageResource(isExpanded ? R.drawable.lv_item_icon_bottom : R.drawable.lv_item_icon_up);
			mGroupMember.showCheckedMsg(holderGroup.tvCheckedMsg);

			// The group check box is hidden only for an empty search-result group, so an empty
			// result set cannot be checked.
			if(mGroupMember == mGroupMemberListSearchResult && mGroupMemberListSearchResult.getMemberSize()<1){
				holderGroup.cbCheck.setVisibility(View.GONE);
			}else{
				holderGroup.cbCheck.setVisibility(View.VISIBLE);
			}
			final ViewHolderGroup group = holderGroup;
			// A new listener is attached on every bind, so a recycled row always acts on the group
			// it currently shows.
			holderGroup.cbCheck.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					boolean isChecked = group.cbCheck.isChecked();
					mGroupMember.isChecked = isChecked;

					// Checking a group forces every member to the same state, whatever each
					// member's state was before.
					for (Member mMember : mGroupMember.mMemberList) {
						mMember.isChecked = isChecked;
					}

					mActivity.showSelectedNumber(false);
					notifyDataSetChanged();
				}
			});
		}

		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		ViewHolderChild holderChild = null;
		if (convertView == null) {
			convertView = mLayoutInflater.inflate(R.layout.user_selector_list_child_item, parent, false);

			holderChild = new ViewHolderChild();
			holderChild.ivFace = (ImageView) convertView.findViewById(R.id.iv_face);
			holderChild.ivPhone = (ImageView) convertView.findViewById(R.id.iv_phone);
			holderChild.tvName = (TextView) convertView.findViewById(R.id.tv_member_name);
			holderChild.tvPosition = (TextView) convertView.findViewById(R.id.tv_member_position);
			holderChild.tvPhoneNum = (TextView) convertView.findViewById(R.id.tv_member_phoneNum);
			holderChild.cbCheck = (CheckBox) convertView.findViewById(R.id.cb_check);
			convertView.setTag(holderChild);
		} else {
			holderChild = (ViewHolderChild) convertView.getTag();
		}

		Member member = getChild(groupPosition, childPosition);
		if (member != null) {
			AsyncImageLoader.loadDrawableSuitableImage(holderChild.ivFace, member.getImgUrl());
			holderChild.tvName.setText(member.getUsername());
			holderChild.cbCheck.setChecked(member.isChecked);
			// On tab index 1 the position line is always shown. It shows the bare position for
			// user type 40 and is prefixed with the group name otherwise. On other tabs, it shows
			// the group name only during a search, so hits from different groups can be told
			// apart.
			if(mTabIndex == 1){
				holderChild.tvPosition.setVisibility(View.VISIBLE);

				if (member.getUserType() == 40) {
					holderChild.tvPosition.setText(member.getPosition());
				} else {
					holderChild.tvPosition.setText(member.groupName + " " + member.getPosition());
				}
			}else{
				if (mActivity.isSearchTextEmpty()) {
					holderChild.tvPosition.setVisibility(View.GONE);
				} else {
					holderChild.tvPosition.setVisibility(View.VISIBLE);
					holderChild.tvPosition.setText(member.groupName);
				}
			}

			// A phone stored as the literal text "null" is treated the same as a missing phone.
			if (TextUtils.isEmpty(member.getPhone()) || member.getPhone().equals("null")) {
				holderChild.ivPhone.setVisibility(View.GONE);
				holderChild.tvPhoneNum.setText("没有绑定手机");
			} else {
				holderChild.ivPhone.setVisibility(View.VISIBLE);
				holderChild.tvPhoneNum.setText(member.getFormatPhoneNumPartition());
			}
		
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Select-all is visible only outside search mode with at least one group. It is checked when
	 * no group reports unchecked, so an empty group list also leaves it checked.
	 */
	public void changeChoiceAllVisibility() {
		if (mActivity.isSearchTextEmpty() && getGroupCount()>0) {
			Tools.setVisible(cbChoiceAll);
		} else {
			cbChoiceAll.setVisibility(View.INVISIBLE);
		}

		if (mGroupMemberList != null) {
			boolean flag = true;
			for (GroupMember g : mGroupMemberList) {
				if (!g.isChecked()) {
					flag = false;
					break;
				}
			}
			cbChoiceAll.setChecked(flag);
		} else {
			cbChoiceAll.setChecked(false);
		}
	}

	/**
	 * Empties the lists, the parser and every group, then drops the activity reference. After
	 * this, most methods would dereference a null activity, so the adapter must not be used again.
	 * Failures are reported and the remaining steps are skipped.
	 */
	public void clear() {
		try {
			if (contactinfoList != null) {
				contactinfoList.clear();
			}
			
			if (nameList != null) {
				nameList.clear();
			}
			
			if (letterParser != null) {
				letterParser.clear();
			}
			
			if (mGroupMemberList != null) {
				for (GroupMember mGroupMember : mGroupMemberList) {
					mGroupMember.clear();
				}
				mGroupMemberList.clear();
			}
			
			if (mGroupMemberListSearchResult != null) {
				mGroupMemberListSearchResult.clear();
			}
			
			mActivity = null;
		} catch (Exception e) {
			Tools.printStackTrace(mActivity, e);
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v,	int groupPosition, long id) {
		Tools.hideSoftInput(mActivity, (EditText) mActivity.findViewById(R.id.et_serchContact));
		// Returning true consumes the click, so the list does not expand or collapse the group. In
		// search mode the result group therefore stays as notifyDataSetChanged left it. In normal
		// mode this depends on the group's isEmpty result.
		return mActivity.isSearchTextEmpty()?getGroup(groupPosition).isEmpty() : true;
	}
	
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,	int groupPosition, int childPosition, long id) {
		Member member = getChild(groupPosition, childPosition);
		if(member!=null){
			// Toggles a single member without updating its group's own flag.
			member.isChecked = !member.isChecked;

			mActivity.showSelectedNumber(false);
			notifyDataSetChanged();
		}
		// Returning false lets the list run its default child-click handling after the toggle.
		return false;
	}

	public final class ViewHolderGroup {
		public TextView tvName, tvCheckedMsg;
		public CheckBox cbCheck;
		public ImageView ivState;
	}

	public final class ViewHolderChild {
		public TextView  tvName, tvPosition, tvPhoneNum;
		public CheckBox cbCheck;
		public ImageView ivFace, ivPhone;
	}

}
