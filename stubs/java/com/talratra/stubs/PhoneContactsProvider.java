// Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric lacks.
// Filled from a UTF-8 text file of "name,number" lines named by the system property talratra.contacts
// (unset: no contacts). Every line is one contact with one phone; all ContactsContract URIs are answered
// from one table with the data columns ContactsWrapper reads (_id, contact_id, display_name,
// data1 = number, data2 = type, data3 = label, photo_id, mimetype), so a query for other kinds of
// data (e.g. photos) finds no rows. Register it with
// Robolectric.setupContentProvider(PhoneContactsProvider.class, PhoneContactsProvider.AUTHORITY).
package com.talratra.stubs;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

public class PhoneContactsProvider extends ContentProvider {

	public static final String AUTHORITY = "com.android.contacts";

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY, contact_id INTEGER, display_name TEXT, data1 TEXT,"
				+ " data2 INTEGER, data3 TEXT, photo_id INTEGER, mimetype TEXT)");
		String file = System.getProperty("talratra.contacts");
		if (file == null) {
			return true;
		}
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
			String line;
			int id = 0;
			while ((line = in.readLine()) != null) {
				int comma = line.lastIndexOf(',');
				if (comma < 0) {
					continue;
				}
				id++;
				ContentValues row = new ContentValues();
				row.put("_id", id);
				row.put("contact_id", id);
				row.put("display_name", line.substring(0, comma).trim());
				row.put("data1", line.substring(comma + 1).trim());
				row.put("data2", 2); // Phone.TYPE_MOBILE
				row.put("mimetype", "vnd.android.cursor.item/phone_v2");
				db.insert("data", null, row);
			}
			in.close();
		} catch (IOException e) {
			throw new RuntimeException("cannot read contacts file " + file, e);
		}
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query("data", projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only contacts");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only contacts");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only contacts");
	}
}
