/*
 * Result of one server operation: a success flag that starts false, a message text, and an
 * optional map of extra string values.
 */
package com.selritia.jxhd.client.yxt.datamodel;

import java.io.Serializable;
import java.util.HashMap;

/**
 * 服务器操作结果：是否成功、提示信息及其它返回值
 */
public class ReturnMsg implements Serializable {

	private static final long serialVersionUID = 1L;

	public boolean success = false;

	public String message;

	/**
	 * 其它返回值，如"contactPhone"；可能为null
	 */
	public HashMap<String, String> other;
}
