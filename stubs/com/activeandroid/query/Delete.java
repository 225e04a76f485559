/*
 * Stand-in for ActiveAndroid's query.Delete (no registry serves ActiveAndroid): start of a DELETE
 * chain. Written for this app from its call sites.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Delete().from(X.class)[.where(...)].execute()} deletes rows without a change notice.
 */
public final class Delete {
    public Delete() {
    }

    public From from(Class<? extends Model> table) {
        return new From(table, null);
    }
}
