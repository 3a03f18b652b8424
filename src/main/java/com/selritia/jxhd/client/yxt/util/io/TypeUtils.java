/*
 * Decodes a byte range in the named charset; a len of zero or less, such as -1 from a finished
 * read, gives an empty string.
 */
package com.selritia.jxhd.client.yxt.util.io;

import java.io.UnsupportedEncodingException;

/**
 * 类型转换
 */
public class TypeUtils {

	/**
	 * 字节转字符串，len 小于 0（流已结束）时为空串
	 */
	public static String byte2String(byte[] b, int off, int len, String charset)
			throws UnsupportedEncodingException {
		if (len <= 0)
			return "";
		return new String(b, off, len, charset);
	}
}
