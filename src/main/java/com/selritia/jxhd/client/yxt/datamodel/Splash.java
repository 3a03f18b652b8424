/*
 * Carries whether custom startup and login background images are enabled, plus their two image
 * addresses. enabled is false until it is set.
 */
package com.selritia.jxhd.client.yxt.datamodel;

import java.io.Serializable;

/**
 * 启动画面和登录背景（CMD 10301）
 */
public class Splash implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 是否启用自定义的启动图和登录背景
	 */
	public boolean enabled = false;

	/**
	 * 启动过渡图片地址
	 */
	public String splashImage;

	/**
	 * 登录背景图片地址
	 */
	public String loginBackGround;
}
