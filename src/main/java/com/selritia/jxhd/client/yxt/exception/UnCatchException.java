/*
 * Checked exception carrying no message or cause; only its type signals the condition.
 */
package com.selritia.jxhd.client.yxt.exception;

/**
 * 已处理过的异常：抛出前已向用户提示过（如 checkValid 中的状态码提示），
 * 捕获者不应再次提示，只需静默结束当前操作。
 */
public class UnCatchException extends Exception {

	private static final long serialVersionUID = 1L;

	public UnCatchException() {
		super();
	}
}
