/*
 * Holds one saved login per account and platform, with the data needed to list the account and
 * sign in again. The password goes in only as plain text through setPassword, which encrypts it,
 * and comes back only decrypted through getDecryptPassword. Most string getters turn a null field
 * into "". equals and hashCode use userId and getServerName(), so a null serverName and an empty
 * one count as the same platform.
 */
package com.selritia.jxhd.client.yxt.datamodel.sqlite;

import com.selritia.jxhd.client.yxt.util.AESEncryptor;

/**
 * 本机登录过的帐号（DbUtils 表），用于切换帐号。
 * 一个帐号由 userId 与平台 serverName 确定（equals/hashCode 也按这两项）；密码以 AESEncryptor 加密保存。
 */
public class CacheUser {

	private long id;
	private long userId;
	/** 平台 key（与 SPUtil.getEspecialValue("serverName") 同值） */
	private String serverName;
	/** 平台名称（Global.appName） */
	private String appName;
	/** 登录帐号 */
	private String account;
	/** 加密后的密码 */
	private String password;
	private String userName;
	private int userType;
	private String imageUrl;
	/** 最近一次登录时间，毫秒 */
	private long loginTime;

	public CacheUser() {
	}

	public long getId() {
		return id;
	}

	public long getUserId() {
		return userId;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public String getServerName() {
		return serverName == null ? "" : serverName;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
	}

	public String getAppName() {
		return appName == null ? "" : appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAccount() {
		return account == null ? "" : account;
	}

	public void setAccount(String account) {
		this.account = account;
	}

	/**
	 * @param password 明文密码，加密后保存
	 */
	public void setPassword(String password) {
		// Pass plain text only: an already encrypted value would be encrypted again and would then
		// decrypt to the ciphertext.
		this.password = AESEncryptor.encrypt(password);
	}

	/**
	 * @return 明文密码，没有或无法解密时为 ""
	 */
	public String getDecryptPassword() {
		return AESEncryptor.decrypt(password);
	}

	public String getUserName() {
		return userName == null ? "" : userName;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public int getUserType() {
		return userType;
	}

	public void setUserType(int userType) {
		this.userType = userType;
	}

	/**
	 * 40 老师，50 学生，60 家长，70 临时用户，其它为 ""
	 */
	public String getUserTypeName() {
		// A userType that was never set is 0 and falls to the default branch, giving "".
		switch (userType) {
		case 40:
			return "老师";
		case 50:
			return "学生";
		case 60:
			return "家长";
		case 70:
			return "临时用户";
		default:
			return "";
		}
	}

	public String getImageUrl() {
		return imageUrl;
	}

	public void setImageUrl(String imageUrl) {
		this.imageUrl = imageUrl;
	}

	public long getLoginTime() {
		return loginTime;
	}

	public void setLoginTime(long loginTime) {
		this.loginTime = loginTime;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof CacheUser)) {
			return false;
		}
		CacheUser other = (CacheUser) o;
		// Going through getServerName() rather than the field avoids a NullPointerException when
		// serverName was never set.
		return userId == other.userId && getServerName().equals(other.getServerName());
	}

	@Override
	public int hashCode() {
		// Consistent with equals because both use the same null-to-"" mapping. For example, userId
		// 3 with a null serverName hashes as 31*3 + 0 = 93.
		return 31 * (int) (userId ^ (userId >>> 32)) + getServerName().hashCode();
	}
}
