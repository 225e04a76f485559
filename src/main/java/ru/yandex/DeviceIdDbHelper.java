/*
 * Same shape as DeviceIdDatabaseHelper: a lone shared helper for device_id.db with an identical
 * device_id table, and a writable handle opened on first use. getDatabase gives null until
 * getInstance has created the helper.
 */
package ru.yandex;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DeviceIdDbHelper extends SQLiteOpenHelper {

	private static class End {
		private static final String DATABASE_NAME = "device_id.db";

		private static final int DATABASE_VERSION = 1;

		private static final String COLUMN_ID = "_id";

		private static final String COLUMN_DEVICE_ID = "device_id";
	}	
	
	public static DeviceIdDbHelper instance = null;
	
	private SQLiteDatabase db;
	public SQLiteDatabase database;
	
	/**
	 * Opening happens once, and later calls return the cached handle without reopening.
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
	
	public static synchronized DeviceIdDbHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DeviceIdDbHelper(context);
		}
		return instance;
	}
	
	private DeviceIdDbHelper(Context context) {
		super(context, End.DATABASE_NAME, null, End.DATABASE_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// A duplicate device id makes the insert fail, since UNIQUE here keeps SQLite's default
		// abort behaviour.
		String createQuery = "CREATE TABLE device_id (" + End.COLUMN_ID
				+ " INTEGER PRIMARY KEY," + End.COLUMN_DEVICE_ID + " TEXT UNIQUE);";
		db.execSQL(createQuery);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
