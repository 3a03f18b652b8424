/*
 * Serializable holder for one video monitoring device: a name or id, a login account and password,
 * and an address. These are read and written through plain getters and setters.
 */
package com.selritia.jxhd.client.yxt.datamodel.video;

import java.io.Serializable;

/**
 * 视频监控设备
 */
public class Device implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 设备名称（部分平台为设备Id）
	 */
	public String deviceName;

	/**
	 * 登录账号和密码
	 */
	private String username;

	private String password;

	/**
	 * 设备地址（RTSP）
	 */
	private String ip;

	/**
	 * schoolName and deviceId are public fields with no getters or setters, so callers read and
	 * write them directly.
	 */
	public String schoolName;

	public long deviceId;

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getIp() {
		return ip;
	}

	public void setIp(String ip) {
		this.ip = ip;
	}
}
