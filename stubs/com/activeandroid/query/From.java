/*
 * Stand-in for ActiveAndroid's query.From (no registry serves ActiveAndroid): the body of a
 * SELECT or DELETE, kept as a reusable value and run by execute()/executeSingle(). Written for
 * this app from its call sites.
 */
package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Cache;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The clauses are written out in SQL order (joins, WHERE, GROUP BY, ORDER BY) whatever order they
 * were called in. A later where() replaces the earlier clause and its arguments. Arguments are
 * bound as strings, enums by name.
 */
public final class From {
    private final Class<? extends Model> mType;
    /**
     * Result columns of a SELECT; null for a DELETE.
     */
    private final String mColumns;
    private final List<Join> mJoins = new ArrayList<>();
    private String mWhere;
    private Object[] mWhereArgs = new Object[0];
    private String mGroupBy;
    private String mOrderBy;

    From(Class<? extends Model> type, String columns) {
        mType = type;
        mColumns = columns;
    }

    /**
     * The Model class of the FROM table.
     */
    public Class<? extends Model> getType() {
        return mType;
    }

    public Join innerJoin(Class<? extends Model> table) {
        final Join join = new Join(this, table);
        mJoins.add(join);
        return join;
    }

    public From where(String where) {
        return where(where, new Object[0]);
    }

    public From where(String where, Object... args) {
        mWhere = where;
        mWhereArgs = args;
        return this;
    }

    public From groupBy(String groupBy) {
        mGroupBy = groupBy;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    /**
     * A SELECT returns a new mutable list of the FROM table's models (empty when no row
     * matches); a DELETE deletes and returns an empty list.
     */
    public <T extends Model> List<T> execute() {
        return run(false);
    }

    /**
     * The first row of a SELECT, or null; a DELETE deletes and returns null.
     */
    public <T extends Model> T executeSingle() {
        final List<T> models = run(true);
        return models.isEmpty() ? null : models.get(0);
    }

    private <T extends Model> List<T> run(boolean single) {
        final TableInfo info = Cache.getTableInfo(mType);
        final StringBuilder sql = new StringBuilder();
        if (mColumns == null) {
            sql.append("DELETE FROM ").append(info.getTableName());
            appendClause(sql, " WHERE ", mWhere);
            Cache.openDatabase().execSQL(sql.toString(), toStrings(mWhereArgs));
            return new ArrayList<>();
        }
        sql.append("SELECT ").append(mColumns).append(" FROM ").append(info.getTableName());
        for (Join join : mJoins) {
            sql.append(join.toSql());
        }
        appendClause(sql, " WHERE ", mWhere);
        appendClause(sql, " GROUP BY ", mGroupBy);
        appendClause(sql, " ORDER BY ", mOrderBy);
        if (single) {
            sql.append(" LIMIT 1");
        }
        final Cursor cursor = Cache.openDatabase().rawQuery(sql.toString(), toStrings(mWhereArgs));
        return info.readAll(cursor);
    }

    static void appendClause(StringBuilder sql, String keyword, String clause) {
        if (clause != null && !clause.isEmpty()) {
            sql.append(keyword).append(clause);
        }
    }

    static String[] toStrings(Object[] args) {
        final String[] strings = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            final Object arg = args[i];
            strings[i] = arg instanceof Enum ? ((Enum<?>) arg).name() : String.valueOf(arg);
        }
        return strings;
    }
}
