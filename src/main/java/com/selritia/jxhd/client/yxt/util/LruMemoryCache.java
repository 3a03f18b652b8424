/*
 * Keeps values in an access-ordered LinkedHashMap under a byte budget, so the least recently read
 * or written entry is first in iteration order and is the one trimToSize takes. size is kept in
 * step with the map by adding getSize on each put and subtracting it on each removal, always under
 * the lock. Departed entries are collected under the lock and passed to entryRemoved after it is
 * released. Subclasses size entries by overriding getSize.
 */
package com.selritia.jxhd.client.yxt.util;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 最近最少使用（LRU）内存缓存，容量为最大可用堆内存的一个比例（字节）。
 * 每条的大小由 getSize 给出（默认：String 按每字符 2 字节，其它按 1）；
 * 总大小超过容量时淘汰最久未用的条目。条目离开缓存（淘汰、移除、被替换）时调用 entryRemoved。
 */
public class LruMemoryCache<K, V> {

	/**
	 * The third argument true orders iteration by access, so get() moves its key to the end.
	 */
	private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>(16, 0.75f, true);
	private final long maxSize;
	private long size;

	/**
	 * @param percent 占 Runtime.maxMemory() 的比例，如 0.25f
	 */
	public LruMemoryCache(float percent) {
		if (percent <= 0 || percent > 1) {
			throw new IllegalArgumentException("percent must be in (0, 1]");
		}
		// With maxMemory 64 MB and percent 0.25 the budget is 16 MB.
		this.maxSize = (long) (Runtime.getRuntime().maxMemory() * percent);
	}

	/**
	 * 一条的大小（字节），子类按值的类型覆盖
	 */
	public int getSize(K key, V value) {
		if (value instanceof String) {
			// Two bytes per UTF-16 char, so a 1,000-character string counts as 2,000.
			return ((String) value).length() * 2;
		}
		return 1;
	}

	/**
	 * 条目离开缓存时调用（不持锁）
	 * @param evicted true 为因容量被淘汰；false 为 remove/evictAll/被 put 替换
	 * @param newValue 被 put 替换时的新值，其余为 null
	 */
	protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
	}

	public final V get(K key) {
		if (key == null) {
			return null;
		}
		synchronized (this) {
			// Locked even for a read, because an access-ordered get moves the entry and changes
			// the map.
			return map.get(key);
		}
	}

	/**
	 * @return 被替换的旧值，没有时为 null
	 */
	public final V put(K key, V value) {
		if (key == null || value == null) {
			throw new NullPointerException("key == null || value == null");
		}
		V previous;
		synchronized (this) {
			// The new value's size is added and the replaced one's subtracted; replacing a 10-char
			// string with a 12-char one moves size from 20 to 24.
			size += safeSize(key, value);
			previous = map.put(key, value);
			if (previous != null) {
				size -= safeSize(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, value);
		}
		// Runs outside the lock and can evict the entry just added if its size alone exceeds
		// maxSize.
		trimToSize(maxSize);
		return previous;
	}

	/**
	 * @return 被移除的值，没有时为 null
	 */
	public final V remove(K key) {
		if (key == null) {
			return null;
		}
		V previous;
		synchronized (this) {
			previous = map.remove(key);
			if (previous != null) {
				size -= safeSize(key, previous);
			}
		}
		if (previous != null) {
			entryRemoved(false, key, previous, null);
		}
		return previous;
	}

	/**
	 * 移除键（toString）以 keyPrefix 开头的全部条目，如一张图片的各种尺寸 "url_宽_高"
	 */
	public final void removeAllByKey(String keyPrefix) {
		if (keyPrefix == null) {
			return;
		}
		ArrayList<K> keys = new ArrayList<K>();
		synchronized (this) {
			// Keys are only gathered under the lock; remove() then drops each one, so entryRemoved
			// fires for every key without the lock held.
			for (K key : map.keySet()) {
				if (String.valueOf(key).startsWith(keyPrefix)) {
					keys.add(key);
				}
			}
		}
		for (K key : keys) {
			remove(key);
		}
	}

	/**
	 * 清空缓存
	 */
	public final void evictAll() {
		ArrayList<Map.Entry<K, V>> removed;
		synchronized (this) {
			removed = new ArrayList<Map.Entry<K, V>>(map.size());
			for (Map.Entry<K, V> entry : map.entrySet()) {
				// Key and value are copied into detached entries before clear(), so the callbacks
				// after unlocking do not rely on the map's own entry objects.
				removed.add(new AbstractMap.SimpleEntry<K, V>(entry));
			}
			map.clear();
			size = 0;
		}
		for (Map.Entry<K, V> entry : removed) {
			entryRemoved(false, entry.getKey(), entry.getValue(), null);
		}
	}

	/**
	 * @return 当前总大小（字节）
	 */
	public final synchronized long size() {
		return size;
	}

	private void trimToSize(long max) {
		while (true) {
			K key;
			V value;
			synchronized (this) {
				// map.isEmpty also ends the loop if size stays above max with nothing left to
				// remove, for example when getSize gave different numbers on put and on removal.
				if (size <= max || map.isEmpty()) {
					break;
				}
				Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
				// The first entry is the least recently accessed one because of access order.
				Map.Entry<K, V> eldest = it.next();
				key = eldest.getKey();
				value = eldest.getValue();
				it.remove();
				size -= safeSize(key, value);
			}
			entryRemoved(true, key, value, null);
		}
	}

	private int safeSize(K key, V value) {
		int result = getSize(key, value);
		// Negative sizes count as 0, so a removal can never make size grow.
		return result < 0 ? 0 : result;
	}
}
