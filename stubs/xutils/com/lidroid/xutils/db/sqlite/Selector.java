// Stand-in for xUtils 2 (not served by any registry), written for this project.
package com.lidroid.xutils.db.sqlite;

import java.util.ArrayList;
import java.util.List;

/** Conditions joined by AND; values become bind arguments, read back by DbUtils. */
public class Selector {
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
		mWhere.append(mWhere.length() == 0 ? " WHERE " : " AND ").append(column).append(' ').append(op).append(" ?");
		mArgs.add(String.valueOf(value));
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
