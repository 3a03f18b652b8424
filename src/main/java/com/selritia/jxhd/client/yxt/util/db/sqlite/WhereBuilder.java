package com.selritia.jxhd.client.yxt.util.db.sqlite;

import com.selritia.jxhd.client.yxt.util.UserUtils;
import com.selritia.jxhd.client.yxt.util.db.table.KeyValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * SQL WHERE 条件构造器。多个条件以 AND 连接；值一律作为参数（?）传给 SQLite，不拼进 SQL。
 * 值的存储形式与 DbUtils 一致：Date 为毫秒数，boolean 为 1/0，其余为 String.valueOf。
 */
public class WhereBuilder {

	/** 当前用户的列名（DbUtils 存储的实体需有同名字段才能用 appendUserServer） */
	public static final String COLUMN_USER_ID = "userId";
	/** 当前平台的列名 */
	public static final String COLUMN_SERVER_NAME = "serverName";

	private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");
	private static final List<String> OPERATORS = Arrays.asList(
			"=", "!=", "<>", "<", "<=", ">", ">=", "like", "not like");

	private final StringBuilder clause = new StringBuilder();
	private final ArrayList<String> args = new ArrayList<String>();

	public WhereBuilder() {
	}

	/**
	 * 限定为当前登录用户、当前平台的数据（userId 与 serverName 两列）
	 */
	public WhereBuilder appendUserServer() {
		append(new KeyValue(COLUMN_USER_ID, UserUtils.getCurrentUserId()), "=");
		append(new KeyValue(COLUMN_SERVER_NAME, UserUtils.getCurrentServerName()), "=");
		return this;
	}

	/**
	 * 追加条件 "列 op ?"
	 * @param keyValue 列名与值；值为 null 时 "=" 写作 IS NULL，"!="/"<>" 写作 IS NOT NULL
	 * @param op =, !=, <>, <, <=, >, >=, like, not like（不区分大小写）
	 */
	public WhereBuilder append(KeyValue keyValue, String op) {
		String column = keyValue.getKey();
		if (column == null || !COLUMN.matcher(column).matches()) {
			throw new IllegalArgumentException("bad column name: " + column);
		}
		String operator = op == null ? "" : op.trim().toLowerCase(Locale.US);
		if (!OPERATORS.contains(operator)) {
			throw new IllegalArgumentException("bad operator: " + op);
		}
		if (clause.length() > 0) {
			clause.append(" AND ");
		}
		clause.append('"').append(column).append('"');
		Object value = keyValue.getValue();
		if (value == null) {
			if ("=".equals(operator)) {
				clause.append(" IS NULL");
			} else if ("!=".equals(operator) || "<>".equals(operator)) {
				clause.append(" IS NOT NULL");
			} else {
				throw new IllegalArgumentException("null value with operator " + op);
			}
			return this;
		}
		clause.append(' ').append(operator.toUpperCase(Locale.US)).append(" ?");
		args.add(toArg(value));
		return this;
	}

	/**
	 * 值转换为 SQLite 参数（与 DbUtils 写入时的形式一致）
	 */
	public static String toArg(Object value) {
		if (value instanceof Date) {
			return String.valueOf(((Date) value).getTime());
		}
		if (value instanceof Boolean) {
			return ((Boolean) value) ? "1" : "0";
		}
		return String.valueOf(value);
	}

	/**
	 * @return 不含 "WHERE" 的条件，没有条件时为 null
	 */
	public String getWhereClause() {
		return clause.length() == 0 ? null : clause.toString();
	}

	/**
	 * @return 与 getWhereClause 中 ? 依次对应的参数，没有时为 null
	 */
	public String[] getWhereArgs() {
		return args.isEmpty() ? null : args.toArray(new String[args.size()]);
	}

	@Override
	public String toString() {
		return clause + " " + args;
	}
}
