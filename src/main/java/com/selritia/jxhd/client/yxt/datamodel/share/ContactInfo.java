/*
 * Holds one phone number from the device contacts with its contact id and display name; all are
 * public fields that start as 0 or null.
 */
package com.selritia.jxhd.client.yxt.datamodel.share;

import java.io.Serializable;

/**
 * 手机通讯录中的一个号码
 */
public class ContactInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 联系人Id
	 */
	public long personId;

	/**
	 * 电话号码
	 */
	public String number;

	/**
	 * 显示名称
	 */
	public String name;

	public ContactInfo() {
	}
}
