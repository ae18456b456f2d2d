// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.exception.DbException;

/**
 * A table per class (full name, dots as '_'), made on first save, with a column per instance field:
 * String as TEXT; int, long, boolean (0/1) and boxes as INTEGER; other types are left out. The key
 * "_xid" lets equal objects make separate rows.
 */
public class DbUtils {
	private static final String KEY = "_xid";

	public static class DaoConfig {
		private final Context mContext;
		private String mDbDir;
		private String mDbName = "xUtils.db";
		// Kept only: tables are made from the classes, there are no upgrade steps.
		private int mDbVersion = 1;

		public DaoConfig(Context context) {
			mContext = context;
		}

		public void setDbDir(String dbDir) {
			mDbDir = dbDir;
		}

		public void setDbName(String dbName) {
			mDbName = dbName;
		}

		public void setDbVersion(int dbVersion) {
			mDbVersion = dbVersion;
		}
	}

	private final SQLiteDatabase mDb;
	private boolean bAllowTransaction;

	private DbUtils(SQLiteDatabase db) {
		mDb = db;
	}

	public static DbUtils create(DaoConfig config) {
		File file = config.mDbDir == null ? config.mContext.getDatabasePath(config.mDbName)
				: new File(config.mDbDir, config.mDbName);
		file.getParentFile().mkdirs();
		return new DbUtils(SQLiteDatabase.openOrCreateDatabase(file, null));
	}

	public void configAllowTransaction(boolean allowTransaction) {
		bAllowTransaction = allowTransaction;
	}

	public void save(Object entity) throws DbException {
		saveAll(Collections.singletonList(entity));
	}

	public void saveAll(List<?> entities) throws DbException {
		boolean tx = bAllowTransaction;
		try {
			if (tx) {
				mDb.beginTransaction();
			}
			try {
				Class<?> made = null;
				for (Object o : entities) {
					if (o.getClass() != made) {
						made = o.getClass();
						createTable(made);
					}
					insert(o);
				}
				if (tx) {
					mDb.setTransactionSuccessful();
				}
			} finally {
				if (tx) {
					mDb.endTransaction();
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> type) throws DbException {
		try {
			if (exists(table(type))) {
				mDb.execSQL("DELETE FROM " + table(type));
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/** null when the table was never made or nothing matches. */
	public <T> T findFirst(Selector selector) throws DbException {
		List<T> list = query(selector, " LIMIT 1");
		return list == null || list.isEmpty() ? null : list.get(0);
	}

	/** null when the table was never made, else the matches in the order saved. */
	public <T> List<T> findAll(Selector selector) throws DbException {
		return query(selector, "");
	}

	@SuppressWarnings("unchecked")
	private <T> List<T> query(Selector selector, String limit) throws DbException {
		Class<?> type = selector.getEntityType();
		try {
			if (!exists(table(type))) {
				return null;
			}
			List<Field> fields = columns(type);
			Constructor<?> ctor = type.getDeclaredConstructor();
			ctor.setAccessible(true);
			List<T> list = new ArrayList<T>();
			Cursor c = mDb.rawQuery("SELECT * FROM " + table(type) + selector.getWhere()
					+ " ORDER BY " + KEY + limit, selector.getArgs());
			try {
				while (c.moveToNext()) {
					Object o = ctor.newInstance();
					for (Field f : fields) {
						int i = c.getColumnIndex(f.getName());
						Class<?> t = f.getType();
						// Columns added to the class later, and NULL for primitives, keep the default.
						if (i < 0 || c.isNull(i) && t.isPrimitive()) {
							continue;
						}
						if (c.isNull(i)) {
							f.set(o, null);
						} else if (t == String.class) {
							f.set(o, c.getString(i));
						} else if (t == int.class || t == Integer.class) {
							f.set(o, c.getInt(i));
						} else if (t == long.class || t == Long.class) {
							f.set(o, c.getLong(i));
						} else {
							f.set(o, c.getInt(i) != 0);
						}
					}
					list.add((T) o);
				}
			} finally {
				c.close();
			}
			return list;
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	private void createTable(Class<?> type) {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table(type))
				.append(" (" + KEY + " INTEGER PRIMARY KEY AUTOINCREMENT");
		for (Field f : columns(type)) {
			sql.append(", ").append(f.getName()).append(' ').append(sqlType(f.getType()));
		}
		mDb.execSQL(sql.append(')').toString());
	}

	private void insert(Object entity) throws IllegalAccessException {
		ContentValues values = new ContentValues();
		for (Field f : columns(entity.getClass())) {
			String col = f.getName();
			Object v = f.get(entity);
			if (v == null) {
				values.putNull(col);
			} else if (v instanceof String) {
				values.put(col, (String) v);
			} else if (v instanceof Boolean) {
				values.put(col, (Boolean) v ? 1 : 0);
			} else {
				values.put(col, ((Number) v).longValue());
			}
		}
		// KEY as the null column hack lets a class without columns still insert a row.
		mDb.insertOrThrow(table(entity.getClass()), KEY, values);
	}

	private boolean exists(String table) {
		return DatabaseUtils.longForQuery(mDb, "SELECT COUNT(*) FROM sqlite_master WHERE type='table'"
				+ " AND name=?", new String[] { table }) > 0;
	}

	private static String table(Class<?> type) {
		return type.getName().replace('.', '_');
	}

	private static List<Field> columns(Class<?> type) {
		List<Field> list = new ArrayList<Field>();
		for (Field f : type.getDeclaredFields()) {
			int mod = f.getModifiers();
			if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || f.isSynthetic()
					|| sqlType(f.getType()) == null) {
				continue;
			}
			f.setAccessible(true);
			list.add(f);
		}
		return list;
	}

	private static String sqlType(Class<?> t) {
		if (t == String.class) {
			return "TEXT";
		}
		if (t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		return null;
	}
}
