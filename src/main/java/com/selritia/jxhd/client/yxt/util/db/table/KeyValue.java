/*
 * Holds a column name and a value for one condition; both are set once in the constructor, and
 * toString renders them as key=value.
 */
package com.selritia.jxhd.client.yxt.util.db.table;

/**
 * 列名与值（用于 WhereBuilder 的条件）
 */
public class KeyValue {

	private final String key;
	private final Object value;

	public KeyValue(String key, Object value) {
		this.key = key;
		this.value = value;
	}

	public String getKey() {
		return key;
	}

	public Object getValue() {
		return value;
	}

	@Override
	public String toString() {
		return key + "=" + value;
	}
}
