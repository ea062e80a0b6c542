/*
 * Stand-in for the device's media provider as the app's legacy MediaStore calls expect it (Robolectric's own
 * provider refuses the _data column): images live in one SQLite table that keeps _data, derives bucket_id and
 * bucket_display_name from the file's folder, and runs the selections (in parentheses, as the platform does)
 * and orders it is given as they are. As on a device, a row's Uri opens its _data file and a deleted row's file
 * is deleted with it.
 */
package com.melnetor.stub;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;

import org.robolectric.Robolectric;

public class LegacyMediaStore extends ContentProvider {
	private SQLiteDatabase mDb;

	/** Registers a fresh provider under the "media" authority in place of Robolectric's. */
	public static LegacyMediaStore install() {
		return Robolectric.buildContentProvider(LegacyMediaStore.class).create(MediaStore.AUTHORITY).get();
	}

	@Override
	public boolean onCreate() {
		mDb = SQLiteDatabase.create(null);
		mDb.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _size INTEGER,"
				+ " _display_name TEXT, title TEXT, description TEXT, mime_type TEXT, date_added INTEGER,"
				+ " date_modified INTEGER, datetaken INTEGER, orientation INTEGER, latitude REAL, longitude REAL,"
				+ " width INTEGER, height INTEGER, bucket_id TEXT, bucket_display_name TEXT)");
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// The Uri is never looked at here: every insert lands in the one images table, where the
		// platform's media provider picks the table from the Uri.
		ContentValues row = new ContentValues(values);
		String data = row.getAsString(MediaStore.MediaColumns.DATA);
		if (data != null) {
			File file = new File(data);
			String folder = file.getParent();
			row.put("bucket_id", String.valueOf(folder.toLowerCase().hashCode()));
			row.put("bucket_display_name", new File(folder).getName());
			if (!row.containsKey(MediaStore.MediaColumns.SIZE)) {
				row.put(MediaStore.MediaColumns.SIZE, file.length());
			}
		}
		if (!row.containsKey(MediaStore.MediaColumns.DATE_ADDED)) {
			row.put(MediaStore.MediaColumns.DATE_ADDED, System.currentTimeMillis() / 1000);
		}
		long id = mDb.insert("images", null, row);
		return id < 0 ? null : ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		StringBuilder sql = new StringBuilder("SELECT ");
		sql.append(projection == null ? "*" : String.join(",", projection)).append(" FROM images");
		String where = where(uri, selection);
		if (where != null) {
			sql.append(" WHERE (").append(where).append(")");
		}
		if (sortOrder != null) {
			sql.append(" ORDER BY ").append(sortOrder);
		}
		return mDb.rawQuery(sql.toString(), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		Cursor rows = query(uri, new String[] {MediaStore.MediaColumns.DATA}, selection, selectionArgs, null);
		while (rows.moveToNext()) {
			if (rows.getString(0) != null) {
				new File(rows.getString(0)).delete();
			}
		}
		rows.close();
		return mDb.delete("images", where(uri, selection), selectionArgs);
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		return openFileHelper(uri, mode);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.update("images", values, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Always null here, where the platform's media provider answers with a MIME type for its
		// Uris.
		return null;
	}

	/** An item Uri selects its own row; the collection Uri takes the selection as given. */
	private static String where(Uri uri, String selection) {
		if (!uri.getPathSegments().isEmpty() && uri.getLastPathSegment().matches("\\d+")) {
			String byId = "_id=" + uri.getLastPathSegment();
			return selection == null ? byId : byId + " AND (" + selection + ")";
		}
		return selection;
	}
}
