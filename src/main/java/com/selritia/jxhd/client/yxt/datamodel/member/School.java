/*
 * Holds one department's direct children, its sub-departments and its members, as two lists. The
 * setters replace null with a new empty list, so neither getter returns null.
 */
package com.selritia.jxhd.client.yxt.datamodel.member;

import com.selritia.jxhd.client.yxt.datamodel.user.Department;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 部门的下级：下级部门和成员（CMD 20003）
 */
public class School implements Serializable {

	private static final long serialVersionUID = 1L;

	private List<Department> deptList = new ArrayList<Department>();

	private List<Member> memberList = new ArrayList<Member>();

	public School() {
	}

	/**
	 * Never null.
	 */
	public List<Department> getDeptList() {
		return deptList;
	}

	public void setDeptList(List<Department> deptList) {
		this.deptList = deptList == null ? new ArrayList<Department>() : deptList;
	}

	public List<Member> getMemberList() {
		// Returns the stored list itself, so changes the caller makes show up in this object.
		return memberList;
	}

	public void setMemberList(List<Member> memberList) {
		this.memberList = memberList == null ? new ArrayList<Member>() : memberList;
	}
}
