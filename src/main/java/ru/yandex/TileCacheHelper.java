/*
 * Keeps tile bytes in an SQLite table named cache inside cache.db, keyed by a long tile id.
 * saveTile replaces any row for that id and trims the table once it holds more than 5000 rows.
 * loadTile returns the stored blob, or null. onCreate builds the schema, and version 1 has no
 * upgrade steps.
 */
package ru.yandex;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class TileCacheHelper  extends SQLiteOpenHelper {

    public TileCacheHelper(Context context) {
        super(context, "cache.db", null, 1);
    }

    public void saveTile(long tileId, byte[] data) {
    
        SQLiteDatabase db = getWritableDatabase();
        long count = DatabaseUtils.queryNumEntries(db, "cache");
        int len = data.length;
        // Above 5000 rows, 1000 rows chosen by the subquery's LIMIT are deleted before the insert.
        if (count > 5000){
            db.execSQL("delete from cache where _id in (select _id from cache LIMIT 1000)");
        }
        ContentValues values = new ContentValues();
        values.put(CacheColumns.ID.toString(), tileId);
        values.put(CacheColumns.CACHE.toString(), data);
        
        // Deleting first keeps one row per id, since a plain insert would not replace an existing
        // primary key.
        db.delete("cache", CacheColumns.ID + " = ?", 
                new String[] { 
                Long.toString(tileId)
            });
        
        db.insert("cache", null, values);
    }

    public byte[] loadTile(long tileId) {
        SQLiteDatabase db = getReadableDatabase();

        Cursor cursor = db.query("cache", 
                new String[] {
                    CacheColumns.CACHE.toString()                
                }, 
                CacheColumns.ID + " = ?", 
                new String[] { 
                    Long.toString(tileId)
                }, null, null, null);
    
        byte[] bytes = null;

        try {
            // Only the first matching row is read; a missing id or a read error leaves the result
            // null.
            if (cursor.moveToNext()) {
                bytes = cursor.getBlob(cursor.getColumnIndex(CacheColumns.CACHE.toString()));
            }
        } catch(Exception e) {
        } finally {
            cursor.close();
        }

        return bytes;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE cache (" + 
                CacheColumns.ID + " LONG PRIMARY KEY" + "," + 
                CacheColumns.CACHE + " BLOB);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // nop
    }
}
