/*
 * Maintains a single shared helper for device_id.db, whose one table stores device id strings,
 * plus a writable handle opened on first use. getInstance has to be called before getDatabase,
 * which otherwise returns null.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceIdDatabaseHelper extends SQLiteOpenHelper {

	private static class End {
		
		private static final String DATABASE_NAME = "device_id.db";

		private static final int DATABASE_VERSION = 1;

		private static final String COLUMN_ID = "_id";

		private static final String COLUMN_DEVICE_ID = "device_id";
	}	
	
	public static DeviceIdDatabaseHelper instance = null;
	
	private SQLiteDatabase db;
	public SQLiteDatabase database;
	
	/**
	 * The first call opens the database, creating the table through onCreate if needed, and caches
	 * the handle for later calls.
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
	
	public static synchronized DeviceIdDatabaseHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdDatabaseHelper(context);
		}
		return instance;
	}
	
	private DeviceIdDatabaseHelper(Context context) {
		super(context, End.DATABASE_NAME, null, End.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// UNIQUE has no conflict clause here, so inserting an id that already exists fails instead
		// of replacing the row.
		String createQuery = "CREATE TABLE device_id (" + End.COLUMN_ID
				+ " INTEGER PRIMARY KEY," + End.COLUMN_DEVICE_ID + " TEXT UNIQUE);";
		db.execSQL(createQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
