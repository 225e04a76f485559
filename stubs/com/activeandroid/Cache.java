/*
 * Stand-in for ActiveAndroid's Cache (no registry serves ActiveAndroid): holds the context given
 * to ActiveAndroid.initialize, the one shared SQLite database and the table descriptions of the
 * Model classes. Written for this app from its call sites.
 */
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Shared state of the ORM. All threads use the same database handle, so a transaction begun on
 * one thread covers the saves that thread makes until it ends.
 */
public final class Cache {
    /**
     * The name and version are fixed in this stub, unlike ActiveAndroid, which reads them from the
     * AA_DB_NAME and AA_DB_VERSION manifest entries.
     */
    private static final String DATABASE_NAME = "models.db";
    private static final int DATABASE_VERSION = 1;

    private static Context sContext;
    private static SQLiteOpenHelper sHelper;
    private static final Map<Class<? extends Model>, TableInfo> sTables = new HashMap<>();

    private Cache() {
    }

    /**
     * Returns the context passed to ActiveAndroid.initialize.
     */
    public static Context getContext() {
        return sContext;
    }

    /**
     * Opens the database for this context, closing one left over from an earlier initialize.
     */
    static synchronized void initialize(Context context) {
        if (sHelper != null) {
            sHelper.close();
        }
        sTables.clear();
        sContext = context;
        sHelper = new SQLiteOpenHelper(context, DATABASE_NAME, null, DATABASE_VERSION) {
            @Override
            public void onConfigure(SQLiteDatabase db) {
                // ON DELETE CASCADE works only with foreign keys switched on.
                db.setForeignKeyConstraintsEnabled(true);
            }

            @Override
            public void onCreate(SQLiteDatabase db) {
                // Tables are created by getTableInfo, with IF NOT EXISTS, on every start.
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * The shared database; ActiveAndroid.initialize must have run.
     */
    public static synchronized SQLiteDatabase openDatabase() {
        if (sHelper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize has not been called");
        }
        return sHelper.getWritableDatabase();
    }

    /**
     * The table description of a Model class; the first request for a class creates its table and
     * the tables its foreign keys point to (SQLite refuses rows that reference a missing table).
     */
    public static synchronized TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            openDatabase().execSQL(info.getCreateSql());
            sTables.put(type, info);
            for (Class<? extends Model> referenced : info.getReferencedTypes()) {
                getTableInfo(referenced);
            }
        }
        return info;
    }
}
