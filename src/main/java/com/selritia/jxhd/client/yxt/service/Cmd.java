/*
 * Builds one server request: a parameter map seeded with CMD by the constructor, an optional
 * address, the cache flag, the update flag and the dependent command numbers. Setters and put
 * return this, so a request can be built in one chain. toString() derives a key from the address
 * and the parameters sorted by name, so equal requests give equal text whatever order put was
 * called in.
 */
package com.selritia.jxhd.client.yxt.service;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * 一个服务器请求命令：请求参数（含"CMD"）、请求地址、是否缓存，以及它所关联的缓存命令。
 * <p>
 * 读命令的 dependency 是它自己的缓存命令（收到相关消息时据此清除缓存）；写命令的 dependency 是写成功后要清除的读缓存命令
 * （BaseService.isAddSuccess(JSONObject, Cmd)）。toString() 作为命令的标识（同一请求地址和参数得到相同的文字）。
 */
public class Cmd {

	private final HashMap<String, Object> paramsMap = new HashMap<String, Object>();

	/**
	 * 请求地址；null 时用默认地址
	 */
	private String requestUrl;

	/**
	 * Never null, because setDependency swaps null for an empty array.
	 */
	private int[] dependency = new int[0];

	/**
	 * 是否缓存其返回数据（读命令）
	 */
	private boolean cacheData = false;

	/**
	 * 是否为后台更新/同步请求
	 */
	private boolean updating = false;

	public Cmd(Object cmd) {
		paramsMap.put("CMD", cmd);
	}

	/**
	 * @param cmd
	 *            命令号
	 * @param cacheData
	 *            是否缓存
	 * @param dependency
	 *            关联的缓存命令
	 */
	public Cmd(Object cmd, boolean cacheData, int... dependency) {
		this(cmd);
		this.cacheData = cacheData;
		// With no dependency arguments, varargs passes an empty array.
		setDependency(dependency);
	}

	/**
	 * 增加请求参数
	 */
	public Cmd put(String key, Object value) {
		paramsMap.put(key, value);
		return this;
	}

	public HashMap<String, Object> getParamsMap() {
		// Returns the live map, so caller changes alter this command and its toString().
		return paramsMap;
	}

	public String getRequestUrl(String defaultUrl) {
		return requestUrl == null ? defaultUrl : requestUrl;
	}

	public Cmd setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
		return this;
	}

	public int[] getDependency() {
		return dependency;
	}

	public Cmd setDependency(int... dependency) {
		this.dependency = dependency == null ? new int[0] : dependency;
		return this;
	}

	public boolean isCacheData() {
		return cacheData;
	}

	public Cmd setCacheData(boolean cacheData) {
		this.cacheData = cacheData;
		return this;
	}

	public boolean isUpdating() {
		return updating;
	}

	public Cmd setUpdating(boolean updating) {
		this.updating = updating;
		return this;
	}

	/**
	 * 命令的标识：请求地址加按参数名排序的参数
	 */
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(requestUrl == null ? "" : requestUrl).append('?');
		// The TreeMap sorts keys by name, so CMD 21401 and PageIndex 1 with no address give
		// ?CMD=21401&PageIndex=1& whichever was put first.
		for (Map.Entry<String, Object> entry : new TreeMap<String, Object>(paramsMap).entrySet()) {
			// String.valueOf writes a null value as the text null rather than failing.
			sb.append(entry.getKey()).append('=').append(String.valueOf(entry.getValue())).append('&');
		}
		return sb.toString();
	}
}
