// Stand-in for ahibernate's BaseDaoImpl (com.tgb.lk.ahibernate.dao.impl): insert/find/update/delete of one annotated entity class.
package com.tgb.lk.ahibernate.dao.impl;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.util.TableInfo;

import java.lang.reflect.ParameterizedType;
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

	@SuppressWarnings("unchecked")
	public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		this.clazz = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
		this.info = new TableInfo(clazz);
	}

	/**
	 * Inserts one row; the database assigns its id and the entity itself is not changed.
	 *
	 * @return the new row id, or -1 on error
	 */
	public long insert(T entity) {
		return dbHelper.getWritableDatabase().insert(info.tableName, null, info.toValues(entity));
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
		Cursor cursor = db.query(info.tableName, columns, selection, selectionArgs,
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
		dbHelper.getWritableDatabase().update(info.tableName, info.toValues(entity),
				info.idColumn + " = ?", new String[] { String.valueOf(info.idOf(entity)) });
	}

	/** Deletes the row with this id; nothing happens when there is none. */
	public void delete(int id) {
		dbHelper.getWritableDatabase().delete(info.tableName, info.idColumn + " = ?", new String[] { String.valueOf(id) });
	}
}
