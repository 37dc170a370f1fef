// Stand-in for ahibernate's BaseDaoImpl (com.tgb.lk.ahibernate.dao.impl): insert/find/update/delete of one annotated entity class.
package com.tgb.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.util.TableInfo;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

/**
 * Data access for entity type T, taken from the type argument of the subclass
 * ({@code class FooDao extends BaseDaoImpl<Foo>}). Values always travel as ContentValues or
 * ? arguments, never inside the SQL text.
 */
public class BaseDaoImpl<T> {

	private final SQLiteOpenHelper dbHelper;
	private final Class<T> clazz;
	private final TableInfo info;

	public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.clazz = entityClass(getClass());
		this.info = TableInfo.of(clazz);
	}

	@SuppressWarnings("unchecked")
	private static <T> Class<T> entityClass(Class<?> daoClass) {
		for (Class<?> c = daoClass; c != null && c != Object.class; c = c.getSuperclass()) {
			Type type = c.getGenericSuperclass();
			if (type instanceof ParameterizedType
					&& ((ParameterizedType) type).getRawType() == BaseDaoImpl.class) {
				Type arg = ((ParameterizedType) type).getActualTypeArguments()[0];
				if (arg instanceof Class) {
					return (Class<T>) arg;
				}
				if (arg instanceof ParameterizedType && ((ParameterizedType) arg).getRawType() instanceof Class) {
					return (Class<T>) ((ParameterizedType) arg).getRawType();
				}
				break;
			}
		}
		throw new IllegalStateException(daoClass.getName()
				+ " must extend BaseDaoImpl<EntityClass> with a concrete entity class");
	}

	/**
	 * Inserts one row. An id of 0 (or null) is left out so the database assigns one; the entity
	 * itself is not changed.
	 *
	 * @return the new row id, or -1 on error
	 */
	public long insert(T entity) {
		boolean withId = info.idField != null && info.idOf(entity) != 0;
		ContentValues values = info.toValues(entity, withId);
		String nullColumnHack = null;
		if (values.size() == 0) {
			for (String name : info.columnNames) {
				if (info.idColumn == null || !info.idColumn.equals(name)) {
					nullColumnHack = TableInfo.quote(name);
					break;
				}
			}
		}
		return dbHelper.getWritableDatabase().insert(TableInfo.quote(info.tableName), nullColumnHack, values);
	}

	/** All rows of the table. */
	public List<T> find() {
		return find(null, null, null, null, null, null, null);
	}

	/**
	 * Rows chosen as by SQLiteDatabase.query: selection is a WHERE clause without "WHERE" whose ?
	 * are filled from selectionArgs; null arguments mean no restriction / default order.
	 */
	public List<T> find(String[] columns, String selection, String[] selectionArgs, String groupBy,
			String having, String orderBy, String limit) {
		SQLiteDatabase db = dbHelper.getReadableDatabase();
		List<T> list = new ArrayList<T>();
		Cursor cursor = db.query(TableInfo.quote(info.tableName), columns, selection, selectionArgs,
				groupBy, having, orderBy, limit);
		try {
			while (cursor.moveToNext()) {
				list.add(info.fromCursor(cursor, clazz));
			}
		} finally {
			cursor.close();
		}
		return list;
	}

	/** Writes every column of the entity to the row with the same id. */
	public void update(T entity) {
		requireId();
		ContentValues values = info.toValues(entity, false);
		dbHelper.getWritableDatabase().update(TableInfo.quote(info.tableName), values,
				TableInfo.quote(info.idColumn) + " = ?", new String[] { String.valueOf(info.idOf(entity)) });
	}

	/** Deletes the row with this id; nothing happens when there is none. */
	public void delete(int id) {
		requireId();
		dbHelper.getWritableDatabase().delete(TableInfo.quote(info.tableName),
				TableInfo.quote(info.idColumn) + " = ?", new String[] { String.valueOf(id) });
	}

	private void requireId() {
		if (info.idField == null) {
			throw new IllegalStateException(clazz.getName() + " has no @Id field");
		}
	}
}
