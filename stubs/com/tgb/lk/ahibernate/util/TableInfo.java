// Part of the ahibernate stand-in (com.tgb.lk.ahibernate): the table mapping read from an entity class's annotations.
package com.tgb.lk.ahibernate.util;

import android.content.ContentValues;
import android.database.Cursor;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * Table name, columns and id column of one entity class. Columns are the fields annotated
 * {@code @Column}, in the class and its superclasses; the {@code @Id} one is an int key the
 * database assigns. Other columns are String (TEXT) or int (INTEGER).
 */
public final class TableInfo {

	public final String tableName;
	public final List<Field> fields = new ArrayList<Field>();
	public final List<String> columnNames = new ArrayList<String>();
	public Field idField;
	public String idColumn;

	public TableInfo(Class<?> clazz) {
		tableName = clazz.getAnnotation(Table.class).name();
		for (Class<?> c = clazz; c != Object.class; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				Column column = f.getAnnotation(Column.class);
				if (column == null) {
					continue;
				}
				f.setAccessible(true);
				fields.add(f);
				columnNames.add(column.name());
				if (f.isAnnotationPresent(Id.class)) {
					idField = f;
					idColumn = column.name();
				}
			}
		}
	}

	public String createTableSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(tableName).append(" (");
		for (int i = 0; i < fields.size(); i++) {
			Field f = fields.get(i);
			sql.append(i > 0 ? ", " : "").append(columnNames.get(i)).append(' ').append(
					f == idField ? "INTEGER PRIMARY KEY AUTOINCREMENT" : f.getType() == String.class ? "TEXT" : "INTEGER");
		}
		return sql.append(')').toString();
	}

	public String dropTableSql() {
		return "DROP TABLE IF EXISTS " + tableName;
	}

	public int idOf(Object entity) {
		try {
			return idField.getInt(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Column values of an entity, without the id column. */
	public ContentValues toValues(Object entity) {
		ContentValues values = new ContentValues();
		try {
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				if (f == idField) {
					continue;
				}
				Object v = f.get(entity);
				if (v instanceof Integer) {
					values.put(columnNames.get(i), (Integer) v);
				} else {
					values.put(columnNames.get(i), (String) v);
				}
			}
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
		return values;
	}

	/** A new entity filled from the cursor's current row. */
	public <T> T fromCursor(Cursor cursor, Class<T> clazz) {
		try {
			T entity = clazz.newInstance();
			for (int i = 0; i < fields.size(); i++) {
				Field f = fields.get(i);
				int index = cursor.getColumnIndexOrThrow(columnNames.get(i));
				if (f.getType() == String.class) {
					f.set(entity, cursor.getString(index));
				} else {
					f.setInt(entity, cursor.getInt(index));
				}
			}
			return entity;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
