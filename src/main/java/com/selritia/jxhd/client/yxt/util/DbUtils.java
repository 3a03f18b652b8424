/*
 * Maps plain Java objects to SQLite rows by reflection, with one lazily created instance and one
 * database file. Every public operation first calls getDatabase, which builds the open helper on
 * first use and runs createTableSql once per class. getFields supplies one cached, ordered field
 * list to table creation, inserts and reads. putValue and readValue are the two halves of the type
 * conversion, so a type added to columnType needs matching branches in both. The helpers that
 * touch the shared caches are synchronized on the single instance, as are delete, saveBindingId
 * and query.
 */
package com.selritia.jxhd.client.yxt.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.selritia.jxhd.client.yxt.util.db.sqlite.WhereBuilder;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.regex.Pattern;

/**
 * 本地 SQLite 存储（数据库 ykt_data.db），每个保存的类一张表，表在第一次使用时建立。
 * <p>
 * 表名为类的全名（点换成下划线），列为类（含父类）中非 static、非 transient 的字段：
 * String 为 TEXT；int/long/short/byte/boolean/Date 及其包装类为 INTEGER（boolean 存 1/0，Date 存毫秒）；
 * float/double 为 REAL；其它类型的字段不保存。名为 "id" 的 long/int 字段是自增主键，
 * saveBindingId 插入后把生成的值写回该字段。实体类需有无参构造方法。
 * 条件由 WhereBuilder 给出，值全部以参数传递。
 */
public class DbUtils {

	private static final String DB_NAME = "ykt_data.db";
	/**
	 * Raising this makes the helper call onUpgrade, which does nothing, so existing tables keep
	 * the columns they were created with.
	 */
	private static final int DB_VERSION = 1;
	private static final String ID = "id";
	/**
	 * Shape allowed for an orderBy column: a letter or underscore, then letters, digits or
	 * underscores. It is checked because that name is pasted into the ORDER BY text, while
	 * WhereBuilder values travel as arguments; "time" passes, "time; x" is rejected.
	 */
	private static final Pattern COLUMN = Pattern.compile("[A-Za-z_][A-Za-z0-9_]*");

	private static DbUtils instance;

	private SQLiteOpenHelper helper;
	/**
	 * Classes whose CREATE TABLE IF NOT EXISTS has already run in this process. The set starts
	 * empty after each restart, so the statement runs once per class per process and does nothing
	 * when the table exists.
	 */
	private final HashSet<Class<?>> createdTables = new HashSet<Class<?>>();
	/**
	 * Storable fields per class, built once by getFields; the list order fixes the column order
	 * when the table is created.
	 */
	private final HashMap<Class<?>, List<Field>> fieldCache = new HashMap<Class<?>, List<Field>>();

	private DbUtils() {
	}

	/**
	 * 数据库在第一次读写时才打开，所以可以在 Application 初始化之前取得实例
	 */
	public static synchronized DbUtils getInstance() {
		if (instance == null) {
			instance = new DbUtils();
		}
		return instance;
	}

	/**
	 * Tables are created here on first read or write, not in onCreate. Because the statement is
	 * CREATE TABLE IF NOT EXISTS, an existing table keeps its columns even if the class later
	 * gains fields.
	 */
	private synchronized SQLiteDatabase getDatabase(Class<?> entityType) {
		if (helper == null) {
			Context context = ApplicationUtils.getAppInstance();
			helper = new SQLiteOpenHelper(context, DB_NAME, null, DB_VERSION) {
				@Override
				public void onCreate(SQLiteDatabase db) {
					// 表按类在第一次使用时建立
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}
			};
		}
		SQLiteDatabase db = helper.getWritableDatabase();
		// The class is added only after execSQL returns, so a CREATE that throws is tried again on
		// the next call.
		if (!createdTables.contains(entityType)) {
			db.execSQL(createTableSql(entityType));
			createdTables.add(entityType);
		}
		return db;
	}

	/**
	 * 查询符合条件的全部记录
	 * @param where 为 null 时查全部
	 * @return 不为 null
	 */
	public <T> List<T> findAll(Class<T> entityType, WhereBuilder where) {
		// No ORDER BY and no limit, so rows come back in whatever order SQLite produces them.
		return query(entityType, where, null, false, null);
	}

	/**
	 * 查询第一条符合条件的记录
	 * @param orderBy 排序的列名，为 null 时不排序
	 * @param desc 是否倒序
	 * @return 没有时为 null
	 */
	public <T> T findFirst(Class<T> entityType, WhereBuilder where, String orderBy, boolean desc) {
		// "1" becomes the SQL LIMIT, so at most one entity is built; with orderBy null the row is
		// whichever SQLite returns first.
		List<T> list = query(entityType, where, orderBy, desc, "1");
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * 删除符合条件的记录
	 * @param where 为 null 时删除该表全部记录
	 * @return 删除的条数
	 */
	public synchronized int delete(Class<?> entityType, WhereBuilder where) {
		// Going through getDatabase creates the table if it was missing, so deleting for a class
		// that was never saved returns 0 instead of failing.
		SQLiteDatabase db = getDatabase(entityType);
		return db.delete(tableName(entityType),
				where == null ? null : where.getWhereClause(),
				where == null ? null : where.getWhereArgs());
	}

	/**
	 * 插入一条记录，并把生成的主键写回实体的 id 字段（如有）
	 * @return 是否成功
	 */
	public synchronized boolean saveBindingId(Object entity) {
		Class<?> entityType = entity.getClass();
		SQLiteDatabase db = getDatabase(entityType);
		ContentValues values = new ContentValues();
		Field idField = null;
		try {
			// The id field is held back from the values so AUTOINCREMENT assigns it; every other
			// stored field is written, nulls included.
			for (Field field : getFields(entityType)) {
				if (ID.equals(field.getName())) {
					idField = field;
					continue;
				}
				putValue(values, field.getName(), field.get(entity));
			}
			// insert reports failure as -1 instead of throwing; that becomes the false result and
			// the id field is left unchanged.
			long rowId = db.insert(tableName(entityType), null, values);
			if (rowId == -1) {
				return false;
			}
			if (idField != null) {
				// The row id is a long, so an int id field gets it through a cast; rowId 5 sets id
				// to 5.
				if (idField.getType() == int.class || idField.getType() == Integer.class) {
					idField.set(entity, (int) rowId);
				} else {
					idField.set(entity, rowId);
				}
			}
			return true;
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private synchronized <T> List<T> query(Class<T> entityType, WhereBuilder where,
			String orderBy, boolean desc, String limit) {
		// Checked before the database is opened, so a bad name fails without creating the table.
		if (orderBy != null && !COLUMN.matcher(orderBy).matches()) {
			throw new IllegalArgumentException("bad column name: " + orderBy);
		}
		SQLiteDatabase db = getDatabase(entityType);
		ArrayList<T> list = new ArrayList<T>();
		// A null column list selects every column. The order column is double-quoted; orderBy
		// "time" with desc true gives "time" DESC.
		Cursor cursor = db.query(tableName(entityType), null,
				where == null ? null : where.getWhereClause(),
				where == null ? null : where.getWhereArgs(),
				null, null,
				orderBy == null ? null : "\"" + orderBy + "\"" + (desc ? " DESC" : " ASC"),
				limit);
		try {
			List<Field> fields = getFields(entityType);
			while (cursor.moveToNext()) {
				// Needs an accessible no-argument constructor; without one the reflection
				// exception is rethrown below as IllegalStateException.
				T entity = entityType.newInstance();
				for (Field field : fields) {
					// Columns are matched by field name; a field with no column (index -1) keeps
					// the value its constructor gave it.
					int index = cursor.getColumnIndex(field.getName());
					if (index != -1) {
						field.set(entity, readValue(cursor, index, field.getType()));
					}
				}
				list.add(entity);
			}
		} catch (InstantiationException e) {
			throw new IllegalStateException(e);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		} finally {
			// Closed in finally so a reflection failure part way through the rows still releases
			// the cursor.
			cursor.close();
		}
		return list;
	}

	private static String tableName(Class<?> entityType) {
		// A nested class a.b.Outer$Inner gives the table a_b_Outer_Inner.
		return entityType.getName().replace('.', '_').replace('$', '_');
	}

	private String createTableSql(Class<?> entityType) {
		// For fields id (long) and name (String) in that order this builds CREATE TABLE IF NOT
		// EXISTS "a_b_Note" ("id" INTEGER PRIMARY KEY AUTOINCREMENT, "name" TEXT).
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"")
				.append(tableName(entityType)).append("\" (");
		boolean first = true;
		for (Field field : getFields(entityType)) {
			if (!first) {
				sql.append(", ");
			}
			first = false;
			sql.append('"').append(field.getName()).append("\" ");
			// The key column is chosen by field name alone, before the type mapping is consulted.
			if (ID.equals(field.getName())) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(columnType(field.getType()));
			}
		}
		// first still true means getFields returned nothing and the statement would end in "()",
		// which is not valid SQL, so the class is rejected before execSQL.
		if (first) {
			throw new IllegalArgumentException("no storable field in " + entityType);
		}
		// 没有 id 字段的类使用 SQLite 自带的 rowid
		sql.append(")");
		return sql.toString();
	}

	private synchronized List<Field> getFields(Class<?> entityType) {
		// The cached list itself is returned, not a copy; every caller only iterates it.
		List<Field> fields = fieldCache.get(entityType);
		if (fields == null) {
			fields = new ArrayList<Field>();
			HashSet<String> names = new HashSet<String>();
			// Walks from the class up to, but not including, Object, so inherited fields become
			// columns too. Subclass fields are seen first, so when names.add fails the superclass
			// field of the same name is the one skipped.
			for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
				for (Field field : c.getDeclaredFields()) {
					int mod = field.getModifiers();
					if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
							|| columnType(field.getType()) == null || !names.add(field.getName())) {
						continue;
					}
					// Lets putValue and readValue callers read and write private fields.
					field.setAccessible(true);
					fields.add(field);
				}
			}
			fieldCache.put(entityType, fields);
		}
		return fields;
	}

	/**
	 * Returns null for any type it cannot store, and getFields drops such fields, so this method
	 * also decides which fields become columns.
	 */
	private static String columnType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class
				|| type == Byte.class || type == boolean.class || type == Boolean.class
				|| type == Date.class) {
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class
				|| type == Double.class) {
			return "REAL";
		}
		return null;
	}

	/**
	 * Dispatch is on the runtime value. Whatever is not matched earlier is taken as a Number and
	 * stored as a long, so a Short 3 or Byte 3 becomes 3L. getFields keeps only columnType's
	 * types, so the cast holds for stored fields.
	 */
	private static void putValue(ContentValues values, String column, Object value) {
		if (value == null) {
			values.putNull(column);
		} else if (value instanceof String) {
			values.put(column, (String) value);
		} else if (value instanceof Boolean) {
			// Written as 1 or 0, which readValue turns back with != 0.
			values.put(column, ((Boolean) value) ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(column, ((Date) value).getTime());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(column, ((Number) value).doubleValue());
		} else {
			values.put(column, ((Number) value).longValue());
		}
	}

	/**
	 * String and Date are handled before the null test because a NULL there always becomes Java
	 * null. For other types a NULL gives null to wrapper fields but falls through for primitives,
	 * which cannot hold null and get whatever the Cursor getter returns.
	 */
	private static Object readValue(Cursor cursor, int index, Class<?> type) {
		boolean isNull = cursor.isNull(index);
		if (type == String.class) {
			return isNull ? null : cursor.getString(index);
		}
		if (type == Date.class) {
			return isNull ? null : new Date(cursor.getLong(index));
		}
		if (isNull && !type.isPrimitive()) {
			return null;
		}
		if (type == int.class || type == Integer.class) {
			return cursor.getInt(index);
		}
		if (type == long.class || type == Long.class) {
			return cursor.getLong(index);
		}
		if (type == short.class || type == Short.class) {
			return cursor.getShort(index);
		}
		if (type == byte.class || type == Byte.class) {
			// Stored as a long, read back as int and narrowed to byte.
			return (byte) cursor.getInt(index);
		}
		if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(index) != 0;
		}
		if (type == float.class || type == Float.class) {
			return cursor.getFloat(index);
		}
		// Only float-free REAL fields reach here, double or Double, because columnType limited the
		// field types.
		return cursor.getDouble(index);
	}
}
