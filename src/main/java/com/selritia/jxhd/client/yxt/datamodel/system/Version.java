package com.selritia.jxhd.client.yxt.datamodel.system;

import java.io.Serializable;

/**
 * 客户端版本信息（CMD 10004 或统一的version.json）
 */
public class Version implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * 最新版本号
	 */
	private int versionCode;

	/**
	 * 安装包下载地址。Static: the last version read holds the address for the whole app, and
	 * callers read it as Version.getDownloadUrl().
	 */
	private static String downloadUrl;

	/**
	 * 平台地址
	 */
	private String webserverPath;

	/**
	 * 更新内容
	 */
	public String content = "";

	/**
	 * 是否必须更新（当前版本低于minVersionCode）
	 */
	public boolean isMandatory = false;

	/**
	 * 最低可用版本号
	 */
	public int minVersionCode = 0;

	public Version() {
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public static String getDownloadUrl() {
		return downloadUrl;
	}

	public void setDownloadUrl(String downloadUrl) {
		Version.downloadUrl = downloadUrl;
	}

	public String getWebserverPath() {
		return webserverPath;
	}

	public void setWebserverPath(String webserverPath) {
		this.webserverPath = webserverPath;
	}
}
