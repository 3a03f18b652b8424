/*
 * Selects which bars a quick-return listener moves: header, footer or both.
 */
package com.selritia.jxhd.client.yxt.util.ui.quickreturn.enums;

/**
 * 快速返回栏的类型：列表下滑时隐藏、上滑时立即出现的是头部、底部还是两者
 */
public enum QuickReturnType {
	HEADER, FOOTER, BOTH
}
