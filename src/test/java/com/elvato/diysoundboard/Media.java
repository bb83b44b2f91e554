/*
 * Answers each query with the cursor stored for exactly that URI, ignoring projection, selection
 * and order, and with null for any other URI; inserts, updates and deletes change nothing.
 */
package com.elvato.diysoundboard;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;
import java.util.Map;

/** The device's media store as the tests fill it: the rows a query on each URI returns. */
public class Media extends ContentProvider {
	/**
	 * Filled by the tests; each image URI needs its own entry.
	 */
	final Map<Uri, Cursor> rows = new HashMap<Uri, Cursor>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
		return rows.get(uri);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
