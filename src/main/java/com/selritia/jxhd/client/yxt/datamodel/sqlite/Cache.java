/*
 * Stores one cached server response together with the request that produced it. The three-argument
 * constructor stamps the entry with the current user and platform.
 */
package com.selritia.jxhd.client.yxt.datamodel.sqlite;

import com.selritia.jxhd.client.yxt.util.UserUtils;

/**
 * 网络请求缓存（DbUtils 表）：请求参数的 JSON 串与服务器的应答。
 * 每条记录属于一个用户和平台（userId、serverName，WhereBuilder.appendUserServer 按它们筛选），
 * time 为过期时刻（毫秒）。
 */
public class Cache {

	private long id;
	private String request;
	private String response;
	/** 过期时刻，毫秒 */
	private long time;
	private long userId;
	private String serverName;

	public Cache() {
	}

	/**
	 * 当前用户、当前平台的一条缓存
	 * @param expiry 有效时长（毫秒），从现在算起
	 */
	public Cache(String request, String response, long expiry) {
		this.request = request;
		this.response = response;
		// The expiry is an absolute time: created at time T with expiry 60000, the entry expires
		// at T+60000, so a reader compares time with the clock.
		this.time = System.currentTimeMillis() + expiry;
		// The user and platform are read once here, so an entry built before an account switch
		// stays with the earlier account.
		this.userId = UserUtils.getCurrentUserId();
		this.serverName = UserUtils.getCurrentServerName();
	}

	public long getId() {
		return id;
	}

	public String getRequest() {
		return request;
	}

	public String getResponse() {
		return response;
	}

	public long getTime() {
		return time;
	}

	public long getUserId() {
		return userId;
	}

	public String getServerName() {
		return serverName;
	}
}
