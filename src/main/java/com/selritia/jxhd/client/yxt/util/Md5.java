package com.selritia.jxhd.client.yxt.util;

import java.security.MessageDigest;

/**
 * MD5 摘要（如用下载地址生成唯一的本地文件名）
 */
public class Md5 {

	private static final char[] HEX = "0123456789abcdef".toCharArray();

	/**
	 * @return UTF-8 字节的 MD5，32 位小写十六进制；null 按 "" 计算
	 */
	public static String toMd5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(
					(text == null ? "" : text).getBytes("UTF-8"));
			char[] out = new char[digest.length * 2];
			for (int i = 0; i < digest.length; i++) {
				out[i * 2] = HEX[(digest[i] >> 4) & 0x0f];
				out[i * 2 + 1] = HEX[digest[i] & 0x0f];
			}
			return new String(out);
		} catch (Exception e) {
			// MD5 与 UTF-8 是每个 Java 平台都必须提供的
			throw new IllegalStateException(e);
		}
	}
}
