/*
 * Describes one department (a class, grade or school) with its school, its parent link and whether
 * the user is class master there. The type code from the server is kept in deptType, and
 * getDeptType and getDeptCategory both return that same field. isYouer works out the kindergarten
 * case from the free-text schoolType.
 */
package com.selritia.jxhd.client.yxt.datamodel.user;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * 部门：班级、年级或学校
 */
public class Department implements Serializable {

	/**
	 * Objects of this class are serialized inside UserInfo's classList and inside School, so the
	 * class must stay Serializable.
	 */
	private static final long serialVersionUID = 1L;

	private long schoolId;

	private String schoolName;

	/**
	 * 部门Id（班级时为ClassId）
	 */
	private long departmentId;

	private String departmentName;

	/**
	 * 是否班主任
	 */
	private boolean classMaster = false;

	/**
	 * 部门类别（服务器的Type）：1 往届
	 */
	private int deptType;

	/**
	 * 部门属性：0 班级，1 年级，2 学校
	 */
	private int deptAttribute;

	/**
	 * 上级部门Id
	 */
	private long parentDeptId;

	/**
	 * 学校类型（SchoolType），如"幼儿园"
	 */
	public String schoolType;

	/**
	 * 是否幼儿园
	 */
	public boolean isYouer() {
		if (TextUtils.isEmpty(schoolType)) {
			return false;
		}
		// Matches any text containing 幼, or youer or kindergarten in any letter case. "幼儿园" and
		// "KINDERGARTEN" give true; "小学" gives false.
		return schoolType.contains("幼") || "youer".equalsIgnoreCase(schoolType)
				|| "kindergarten".equalsIgnoreCase(schoolType);
	}

	public long getSchoolId() {
		return schoolId;
	}

	public void setSchoolId(long schoolId) {
		this.schoolId = schoolId;
	}

	public String getSchoolName() {
		return schoolName;
	}

	public void setSchoolName(String schoolName) {
		this.schoolName = schoolName;
	}

	public long getDepartmentId() {
		return departmentId;
	}

	public void setDepartmentId(long departmentId) {
		this.departmentId = departmentId;
	}

	public String getDepartmentName() {
		return departmentName;
	}

	public void setDepartmentName(String departmentName) {
		this.departmentName = departmentName;
	}

	public boolean isClassMaster() {
		return classMaster;
	}

	public void setClassMaster(boolean classMaster) {
		this.classMaster = classMaster;
	}

	public int getDeptType() {
		return deptType;
	}

	public void setDeptType(int deptType) {
		this.deptType = deptType;
	}

	/**
	 * The department list (CMD 20003) sends the category as Type, which is stored by setDeptType.
	 */
	public int getDeptCategory() {
		return deptType;
	}

	public int getDeptAttribute() {
		return deptAttribute;
	}

	public void setDeptAttribute(int deptAttribute) {
		this.deptAttribute = deptAttribute;
	}

	public long getParentDeptId() {
		return parentDeptId;
	}

	public void setParentDeptId(long parentDeptId) {
		this.parentDeptId = parentDeptId;
	}
}
