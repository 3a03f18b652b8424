package com.selritia.jxhd.client.yxt.util;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 带有效期的键集合（线程安全）。put(key, 时长毫秒) 记下 key 的过期时刻 = 现在 + 时长；
 * 过期的 key 在 containsKey / get / size 时被移除，不再算作存在。
 * 第二个类型参数只是为了写法上与 Map 一致，保存的值总是过期时刻（Long）。
 */
public class KeyExpiryMap<K, V> extends ConcurrentHashMap<K, Long> {

	private static final long serialVersionUID = 1L;

	public KeyExpiryMap() {
		super();
	}

	/**
	 * @param key 键
	 * @param durationMs 有效时长（毫秒）
	 * @return 原来的过期时刻，没有时为 null
	 */
	@Override
	public Long put(K key, Long durationMs) {
		return super.put(key, System.currentTimeMillis() + durationMs);
	}

	@Override
	public boolean containsKey(Object key) {
		Long expiry = super.get(key);
		if (expiry == null) {
			return false;
		}
		if (expiry.longValue() < System.currentTimeMillis()) {
			super.remove(key, expiry);
			return false;
		}
		return true;
	}

	/**
	 * @return 过期时刻；不存在或已过期时为 null
	 */
	@Override
	public Long get(Object key) {
		return containsKey(key) ? super.get(key) : null;
	}

	/**
	 * @return 未过期的键的个数
	 */
	@Override
	public int size() {
		long now = System.currentTimeMillis();
		for (Iterator<Map.Entry<K, Long>> it = entrySet().iterator(); it.hasNext();) {
			if (it.next().getValue().longValue() < now) {
				it.remove();
			}
		}
		return super.size();
	}
}
