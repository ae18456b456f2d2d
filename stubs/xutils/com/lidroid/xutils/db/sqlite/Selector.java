// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Conditions joined by AND; values become bind arguments, read back by DbUtils. */
public class Selector {
	// Column and operator go into the SQL text, so only these are let through.
	private static final List<String> OPS = Arrays.asList("=", "!=", "<", ">", "<=", ">=", "like");

	private final Class<?> mType;
	private final StringBuilder mWhere = new StringBuilder();
	private final List<String> mArgs = new ArrayList<String>();

	private Selector(Class<?> type) {
		mType = type;
	}

	public static Selector from(Class<?> type) {
		return new Selector(type);
	}

	public Selector where(String column, String op, Object value) {
		return and(column, op, value);
	}

	public Selector and(String column, String op, Object value) {
		if (column == null || !column.matches("[A-Za-z_][A-Za-z0-9_]*") || !OPS.contains(op)) {
			throw new IllegalArgumentException("bad condition: " + column + " " + op);
		}
		mWhere.append(mWhere.length() == 0 ? " WHERE " : " AND ").append(column).append(' ');
		if (value == null) {
			// A bind argument cannot be null, so = and != become IS (NOT) NULL.
			mWhere.append("=".equals(op) ? "IS NULL" : "!=".equals(op) ? "IS NOT NULL" : op + " NULL");
		} else {
			mWhere.append(op).append(" ?");
			// Booleans are stored as 0/1.
			mArgs.add(value instanceof Boolean ? ((Boolean) value ? "1" : "0") : String.valueOf(value));
		}
		return this;
	}

	public Class<?> getEntityType() {
		return mType;
	}

	/** "" or " WHERE ..." with ? for each argument. */
	public String getWhere() {
		return mWhere.toString();
	}

	public String[] getArgs() {
		return mArgs.toArray(new String[0]);
	}
}
