/*
 * Stand-in for ActiveAndroid's query.Update (no registry serves ActiveAndroid): start of an
 * UPDATE chain. Written for this app from its call sites.
 */
package com.activeandroid.query;

import com.activeandroid.Model;

/**
 * {@code new Update(X.class).set("Col = ?", v).where(...).execute()}; sends no change notice.
 */
public final class Update {
    private final Class<? extends Model> mType;

    public Update(Class<? extends Model> table) {
        mType = table;
    }

    public Set set(String set) {
        return set(set, new Object[0]);
    }

    public Set set(String set, Object... args) {
        return new Set(mType, set, args);
    }
}
