/*
 * Holds the usage rule for one feature key: a message and two flags, both false by default, that
 * say whether the feature is blocked or needs a prompt first.
 */
package com.selritia.jxhd.client.yxt.datamodel.system;

import java.io.Serializable;

/**
 * 功能使用限制（CMD 10022）
 */
public class FunctionLimit implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 功能的Key（菜单的appId或category）
	 */
	public String msgKey;

	/**
	 * 提示信息
	 */
	public String msg;

	/**
	 * 是否禁止使用
	 */
	public boolean isLimit = false;

	/**
	 * 是否使用前提示
	 */
	public boolean isAlert = false;
}
