/*
 * Stand-in for ActiveAndroid's query.Select (no registry serves ActiveAndroid): start of a SELECT
 * chain. Written for this app from its call sites.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Select()} selects *, {@code new Select("Orders.*")} the given result columns.
 */
public final class Select {
    private final String mColumns;

    public Select() {
        mColumns = "*";
    }

    public Select(String... columns) {
        mColumns = columns.length == 0 ? "*" : join(columns);
    }

    public From from(Class<? extends Model> table) {
        return new From(table, mColumns);
    }

    private static String join(String[] parts) {
        final StringBuilder sb = new StringBuilder();
        for (String part : parts) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(part);
        }
        return sb.toString();
    }
}
