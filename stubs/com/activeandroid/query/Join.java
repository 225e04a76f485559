/*
 * Stand-in for ActiveAndroid's query.Join (no registry serves ActiveAndroid): an INNER JOIN of a
 * SELECT chain, completed by on(). Written for this app from its call sites.
 */
package com.activeandroid.query;

import com.activeandroid.Cache;
import com.activeandroid.Model;

/**
 * {@code from.innerJoin(X.class).on("A.Col = X.Id")} returns the same From.
 */
public final class Join {
    private final From mFrom;
    private final Class<? extends Model> mTable;
    private String mOn;

    Join(From from, Class<? extends Model> table) {
        mFrom = from;
        mTable = table;
    }

    public From on(String on) {
        mOn = on;
        return mFrom;
    }

    String toSql() {
        return " INNER JOIN " + Cache.getTableInfo(mTable).getTableName() + (mOn != null ? " ON " + mOn : "");
    }
}
