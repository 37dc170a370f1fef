// Part of the ahibernate stand-in (com.tgb.lk.ahibernate): the table mapping read from an entity class's annotations.
package com.tgb.lk.ahibernate.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Table name, columns and id column of one entity class. Columns are the fields annotated
 * {@code @Column} or {@code @Id}, in the class and its superclasses (superclass fields first).
 */
public final class TableInfo {

	private static final Map<Class<?>, TableInfo> CACHE = new ConcurrentHashMap<Class<?>, TableInfo>();

	public final Class<?> entityClass;
	public final String tableName;
	/** Every mapped field, the id field included. */
	public final List<Field> fields;
	public final List<String> columnNames;
	/** The {@code @Id} field, or null when the class has none. */
	public final Field idField;
	public final String idColumn;

	private TableInfo(Class<?> clazz) {
		entityClass = clazz;
		Table table = clazz.getAnnotation(Table.class);
		tableName = table != null && table.name().length() > 0 ? table.name() : clazz.getSimpleName();

		List<Class<?>> chain = new ArrayList<Class<?>>();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			chain.add(c);
		}
		Collections.reverse(chain);

		List<Field> fs = new ArrayList<Field>();
		List<String> names = new ArrayList<String>();
		Field id = null;
		String idName = null;
		for (Class<?> c : chain) {
			for (Field f : c.getDeclaredFields()) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Column column = f.getAnnotation(Column.class);
				boolean isId = f.isAnnotationPresent(Id.class);
				if (column == null && !isId) {
					continue;
				}
				String name = column != null && column.name().length() > 0 ? column.name() : f.getName();
				if (names.contains(name)) {
					throw new IllegalArgumentException(clazz.getName() + ": column " + name + " mapped twice");
				}
				sqlType(f);
				f.setAccessible(true);
				fs.add(f);
				names.add(name);
				if (isId) {
					if (id != null) {
						throw new IllegalArgumentException(clazz.getName() + ": more than one @Id field");
					}
					id = f;
					idName = name;
				}
			}
		}
		if (fs.isEmpty()) {
			throw new IllegalArgumentException(clazz.getName() + " has no @Column fields");
		}
		fields = Collections.unmodifiableList(fs);
		columnNames = Collections.unmodifiableList(names);
		idField = id;
		idColumn = idName;
	}

	public static TableInfo of(Class<?> clazz) {
		TableInfo info = CACHE.get(clazz);
		if (info == null) {
			info = new TableInfo(clazz);
			CACHE.put(clazz, info);
		}
		return info;
	}

	/** An identifier in double quotes, for SQL text (identifiers cannot be ? parameters). */
	public static String quote(String identifier) {
		return "\"" + identifier.replace("\"", "\"\"") + "\"";
	}

	public String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(quote(tableName)).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			if (i > 0) {
				sql.append(", ");
			}
			Field f = fields.get(i);
			sql.append(quote(columnNames.get(i))).append(' ');
			if (f == idField) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(sqlType(f));
			}
		}
		return sql.append(')').toString();
	}

	public String dropTableSql() {
		return "DROP TABLE IF EXISTS " + quote(tableName);
	}

	private static String sqlType(Field f) {
		Class<?> t = f.getType();
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class || t == byte.class || t == Byte.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		if (t == byte[].class) {
			return "BLOB";
		}
		throw new IllegalArgumentException("unsupported column type " + t.getName() + " of field "
				+ f.getDeclaringClass().getName() + "." + f.getName());
	}

	/** The id value of an entity as a long, or 0 when unset (null). */
	public long idOf(Object entity) {
		if (idField == null) {
			throw new IllegalStateException(entityClass.getName() + " has no @Id field");
		}
		try {
			Object v = idField.get(entity);
			return v == null ? 0 : ((Number) v).longValue();
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Column values of an entity (keys are quoted column names); the id column is included only when withId is true. */
	public ContentValues toValues(Object entity, boolean withId) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				if (f == idField && !withId) {
					continue;
				}
				// Quoted, so a column may be named like an SQL keyword (order, desc, ...).
				String name = quote(columnNames.get(i));
				Object v = f.get(entity);
				if (v == null) {
					values.putNull(name);
				} else if (v instanceof String) {
					values.put(name, (String) v);
				} else if (v instanceof Boolean) {
					values.put(name, ((Boolean) v) ? 1 : 0);
				} else if (v instanceof Double || v instanceof Float) {
					values.put(name, ((Number) v).doubleValue());
				} else if (v instanceof Number) {
					values.put(name, ((Number) v).longValue());
				} else if (v instanceof byte[]) {
					values.put(name, (byte[]) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** A new entity filled from the cursor's current row; columns missing from the cursor are left as constructed. */
	public <T> T fromCursor(Cursor cursor, Class<T> clazz) {
		T entity;
		try {
			java.lang.reflect.Constructor<T> constructor = clazz.getDeclaredConstructor();
			constructor.setAccessible(true);
			entity = constructor.newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + clazz.getName() + " (needs a no-argument constructor)", e);
		}
		try {
			for (int i = 0; i < fields.size(); i++) {
				int index = cursor.getColumnIndex(columnNames.get(i));
				if (index < 0) {
					continue;
				}
				Field f = fields.get(i);
				Class<?> t = f.getType();
				if (cursor.isNull(index)) {
					if (!t.isPrimitive()) {
						f.set(entity, null);
					}
					continue;
				}
				if (t == String.class) {
					f.set(entity, cursor.getString(index));
				} else if (t == int.class || t == Integer.class) {
					f.set(entity, cursor.getInt(index));
				} else if (t == long.class || t == Long.class) {
					f.set(entity, cursor.getLong(index));
				} else if (t == short.class || t == Short.class) {
					f.set(entity, cursor.getShort(index));
				} else if (t == byte.class || t == Byte.class) {
					f.set(entity, (byte) cursor.getInt(index));
				} else if (t == boolean.class || t == Boolean.class) {
					f.set(entity, cursor.getInt(index) != 0);
				} else if (t == double.class || t == Double.class) {
					f.set(entity, cursor.getDouble(index));
				} else if (t == float.class || t == Float.class) {
					f.set(entity, cursor.getFloat(index));
				} else if (t == byte[].class) {
					f.set(entity, cursor.getBlob(index));
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return entity;
	}
}
