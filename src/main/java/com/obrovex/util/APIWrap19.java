package com.obrovex.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

/**
 * Storage-access calls, which APIWrap uses from API 19 on.
 */
public class APIWrap19 {
	public static final void takePersistableUriPermission(ContentResolver resolver, Uri uri, int flags) {
		resolver.takePersistableUriPermission(uri,
				flags & (android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION | android.content.Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
	}

	/**
	 * The file path behind a link, or null when it has none: a file link gives its path, a
	 * document of the primary external storage its place there, any other content link the
	 * file column of its provider.
	 */
	public static final String getSpecialPath(Context context, Uri uri) {
		if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()))
			return uri.getPath();

		if (DocumentsContract.isDocumentUri(context, uri)) {
			if (!"com.android.externalstorage.documents".equals(uri.getAuthority()))
				return null;
			String[] split = DocumentsContract.getDocumentId(uri).split(":", 2);
			if (!"primary".equalsIgnoreCase(split[0]))
				return null;
			return Environment.getExternalStorageDirectory() + "/" + (split.length > 1 ? split[1] : "");
		}

		if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme()))
			return null;

		Cursor cursor = null;
		try {
			cursor = context.getContentResolver().query(uri, new String[] {"_data"}, null, null, null);
			if (cursor != null && cursor.moveToFirst())
				return cursor.getString(0);
		} catch (Exception e) {
		} finally {
			if (cursor != null)
				cursor.close();
		}
		return null;
	}
}
