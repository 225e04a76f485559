/*
 * Keeps one process-wide SQLite helper for the accounts database and a cached writable handle to
 * it. getInstance must run first to create the helper; until then getDatabase returns null. The
 * first getDatabase call opens the file, which runs onCreate to build the accounts table when the
 * database is new.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AccountDbHelper extends SQLiteOpenHelper {

	/**
	 * Holds the file name, schema version and column names that the constructor and onCreate
	 * share.
	 */
	private static class End {
		
		// ====== Constants =======================================================

		private static final String DATABASE_NAME = "accounts.db";
		private static final int DATABASE_VERSION = 1;
		
		// ====== Members =========================================================
		
		/** Внутренний идентификатор записи. */
		private static final String COLUMN_ID = "_id";

		/** Логин. */
		private static final String COLUMN_LOGIN = "login";

		/** OAuth-токен. */
		private static final String COLUMN_OAUTH_TOKEN = "oauth_token";
		
		/** Время последнего логина. */
		private static final String COLUMN_LAST_TIME_LOGGED_IN = "last_time_logged_in";
	}
	
	public static AccountDbHelper instance = null;
	
	private SQLiteDatabase db;
	public SQLiteDatabase database;
	
	/**
	 * Opens the writable database on the first call only and returns that same handle on every
	 * later call.
	 */
	public static SQLiteDatabase getDatabase() {
		if (instance == null) {
			return null;
		}
		if (instance.db == null) {
			instance.db = instance.getWritableDatabase();
			instance.db.setLockingEnabled(false);
		}

		return instance.db;
	}
	
	public static synchronized AccountDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new AccountDbHelper(context);
		}
		return instance;
	}
	
	private AccountDbHelper(Context context) {
		super(context, End.DATABASE_NAME, null, End.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// Because login is UNIQUE ON CONFLICT REPLACE, inserting a login that already exists
		// deletes the old row and stores the new one, and last_time_logged_in is 0 when an insert
		// leaves it out.
		String createQuery = "CREATE TABLE accounts (" + End.COLUMN_ID
				+ " INTEGER PRIMARY KEY," + End.COLUMN_LOGIN + " TEXT UNIQUE ON CONFLICT REPLACE,"
				+ End.COLUMN_OAUTH_TOKEN + " TEXT," + End.COLUMN_LAST_TIME_LOGGED_IN  + " INTEGER DEFAULT 0);";
		db.execSQL(createQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
