/*
 * Reads and writes the device id through content providers: either another app's provider, found
 * by its ProviderInfo, or this app's DeviceIdProvider. writeDeviceId calls readDeviceId first, so
 * a new value is stored only while no id can be read. Provider errors are swallowed and surface as
 * null or as a skipped write.
 */
package ru.yandex;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

import ru.yandex.core.device.id.DeviceIdProvider;

public class DeviceIdStore {

	/**
	 * Scans every row and returns the first non-empty device_id, while an empty table, all-empty
	 * values or an unknown path give null.
	 */
	public static String readDeviceIdFromProvider(
			ContentResolver resolver, ProviderInfo info) {
		Cursor c = null;
		try {
			Uri uri = Uri.parse("content://" + info.authority + "/device_id");
			c = resolver.query(uri, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String deviceId = c.getString(c.getColumnIndex("device_id"));
					if (deviceId != null && deviceId.length() > 0) {
						return deviceId;
					}
				}
			}
		} catch (Exception e) {
			// uri is not defined for current provider, just ignore this exception
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}
	
	
	public static String readDeviceId(Context context) {
		String deviceId = null;
		ContentResolver contentResolver = context.getContentResolver();
		
		// read device id from provider
		Cursor c = null;
		try {
			c = contentResolver.query(DeviceIdProvider.getContentUri(),
					null, null, null, null);
			// Only the first row is checked, so if it holds null or an empty string the method
			// returns null even when later rows have a value.
			if (c != null && c.moveToNext()) {
				deviceId = c.getString(c.getColumnIndex("device_id"));
				if (deviceId != null && deviceId.length() > 0) {
					return deviceId;
				}
			}
		} catch (Exception e) {
			// error while reading data from provider
		} finally {
			if (c != null) {
				c.close();
			}
		}
		return null;
	}

	public static void writeDeviceId(Context context, String deviceId) {
		ContentResolver contentResolver = context.getContentResolver();
		
		try {
			if (readDeviceId(context) == null) {
				ContentValues values = new ContentValues();
				values.put("device_id", deviceId);
				contentResolver.insert(DeviceIdProvider.getContentUri(), values);
			}
		} catch (Exception e) {
			// error while writing data to provider
		}
	}
}
