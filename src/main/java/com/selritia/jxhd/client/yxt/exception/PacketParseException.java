package com.selritia.jxhd.client.yxt.exception;

/**
 * 服务器返回的数据包无法解析。message 为给用户看的提示文字
 * （BaseService.handleException 直接以 toast 显示）。
 */
public class PacketParseException extends Exception {

	private static final long serialVersionUID = 1L;

	public PacketParseException(String message) {
		super(message);
	}
}
