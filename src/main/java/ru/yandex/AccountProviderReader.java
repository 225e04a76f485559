/*
 * Reads the first account with a non-empty login from another app's content provider, addressed by
 * that provider's authority plus "/accounts".
 */
package ru.yandex;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;

public class AccountProviderReader {

	public static Account readAccount(ContentResolver resolver,
			ProviderInfo info) {
		Cursor c = null;
		// Any failure, such as a provider without this path or a missing column, ends in null, and
		// the finally block closes the cursor in every case.
		try {
			Uri uri = Uri.parse("content://" + info.authority + "/accounts");
			c = resolver.query(uri, null, null, null, null);
			if (c != null) {
				while (c.moveToNext()) {
					String login = c.getString(c.getColumnIndex("login"));
					String oauthToken = c.getString(c.getColumnIndex("oauth_token"));
					if (login != null && login.length() > 0) {
						return new Account(login, oauthToken);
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

}
