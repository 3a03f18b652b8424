/*
 * Groups members under one class, school staff list or chat group, and tracks which of them are
 * ticked for a selection. Members come in through addMember, which skips nulls. getCheckedMember,
 * isChecked() and showCheckedMsg read the per-member isChecked flags. A group with no members
 * falls back to its own isChecked field, and clear() resets both the list and that field.
 */
package com.selritia.jxhd.client.yxt.datamodel.member;

import android.view.View;
import android.widget.TextView;

import com.selritia.jxhd.client.yxt.service.user.UserInfoService;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashSet;

/**
 * 成员组：班级、学校老师或群组，及其成员
 */
public class GroupMember implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 组Id（班级Id或群组Id）
	 */
	public long id;

	public String name;

	/**
	 * 组类型：0 班级，1 学校老师，2 群组
	 */
	public int type = 0;

	/**
	 * 组成员
	 */
	public ArrayList<Member> mMemberList = new ArrayList<Member>();

	/**
	 * 整组选中。Only read by isChecked() when the group has no members.
	 */
	public boolean isChecked = false;

	public GroupMember() {
	}

	public GroupMember(long id, String name) {
		this.id = id;
		this.name = name;
	}

	/**
	 * 当前用户是否校长
	 */
	public static boolean isPrincipal() {
		// Reads the logged-in user held in UserInfoService.UserInfo_2, and gives false when no
		// user is loaded.
		return UserInfoService.UserInfo_2 != null && UserInfoService.UserInfo_2.isPrincipal;
	}

	public void addMember(Member member) {
		if (member != null) {
			mMemberList.add(member);
		}
	}

	public void addMember(ArrayList<Member> members) {
		if (members != null) {
			mMemberList.addAll(members);
		}
	}

	public int getMemberSize() {
		return mMemberList.size();
	}

	public Member getMember(int position) {
		// No bounds check: a position outside 0..getMemberSize()-1 throws
		// IndexOutOfBoundsException.
		return mMemberList.get(position);
	}

	public boolean isEmpty() {
		return mMemberList.isEmpty();
	}

	/**
	 * 选中的成员（按列表顺序）
	 */
	public LinkedHashSet<Member> getCheckedMember() {
		// The set uses Member.equals, so entries with the same id count once. For example, two
		// ticked copies of id 7 plus one unticked member give a set of size 1.
		LinkedHashSet<Member> set = new LinkedHashSet<Member>();
		for (Member m : mMemberList) {
			if (m.isChecked) {
				set.add(m);
			}
		}
		return set;
	}

	/**
	 * 整组是否选中：有成员时所有成员都选中才算选中；没有成员（如校长的班级）时看isChecked字段。
	 */
	public boolean isChecked() {
		if (mMemberList.isEmpty()) {
			return isChecked;
		}
		for (Member m : mMemberList) {
			if (!m.isChecked) {
				return false;
			}
		}
		return true;
	}

	/**
	 * 显示选中人数，如"已选3/40"；没有选中时隐藏
	 */
	public void showCheckedMsg(TextView textView) {
		if (textView == null) {
			return;
		}
		int checked = getCheckedMember().size();
		if (checked == 0) {
			textView.setVisibility(View.GONE);
		} else {
			textView.setVisibility(View.VISIBLE);
			// The total is the raw list size, so in the example above the text reads 已选1/3.
			textView.setText("已选" + checked + "/" + mMemberList.size());
		}
	}

	public void clear() {
		mMemberList.clear();
		isChecked = false;
	}
}
