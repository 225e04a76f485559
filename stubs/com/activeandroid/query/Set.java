/*
 * Stand-in for ActiveAndroid's query.Set (no registry serves ActiveAndroid): the SET and WHERE
 * parts of an UPDATE chain. Written for this app from its call sites.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * Runs {@code UPDATE table SET set WHERE where}, binding the SET arguments before the WHERE ones.
 */
public final class Set {
    private final Class<? extends Model> mType;
    private final String mSet;
    private final Object[] mSetArgs;
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];

    Set(Class<? extends Model> type, String set, Object[] args) {
        mType = type;
        mSet = set;
        mSetArgs = args;
    }

    public Set where(String where) {
        return where(where, new Object[0]);
    }

    public Set where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    public void execute() {
        final StringBuilder sql = new StringBuilder("UPDATE ")
                .append(Cache.getTableInfo(mType).getTableName()).append(" SET ").append(mSet);
        From.appendClause(sql, " WHERE ", mWhere);
        final Object[] args = new Object[mSetArgs.length + mWhereArgs.length];
        System.arraycopy(mSetArgs, 0, args, 0, mSetArgs.length);
        System.arraycopy(mWhereArgs, 0, args, mSetArgs.length, mWhereArgs.length);
        Cache.openDatabase().execSQL(sql.toString(), From.toStrings(args));
    }
}
