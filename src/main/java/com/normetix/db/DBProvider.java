package com.normetix.db;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import com.normetix.api.SipMessage;

/**
 * Content provider of the SIP side (authority com.normetix.db): accounts, messages, the
 * messages of one conversation (thread/<sip uri>), call logs and outgoing filters.
 * A path segment after a table name is the row id.
 */
public class DBProvider extends ContentProvider {
	private static final String AUTHORITY = "com.normetix.db";

	public static final String[] ACCOUNT_FULL_PROJECTION = new String[] { "id", "display_name", "wizard", "acc_id",
			"reg_uri", "realm", "scheme", "username", "datatype", "data", "proxy", "transport", "mwi_enabled" };

	private static final String[] TABLES = { "accounts", "messages", "calllogs", "outgoing_filters" };
	// primary key column of each table
	private static final String[] KEYS = { "id", "id", "id", "_id" };
	private static final int THREAD = 8;

	private static final UriMatcher URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		for (int i = 0; i < TABLES.length; i++) {
			URI_MATCHER.addURI(AUTHORITY, TABLES[i], 2 * i);
			URI_MATCHER.addURI(AUTHORITY, TABLES[i] + "/#", 2 * i + 1);
		}
		URI_MATCHER.addURI(AUTHORITY, "thread/*", THREAD);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, "sip.db", null, 1);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE accounts (id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, wizard TEXT,"
					+ " acc_id TEXT, reg_uri TEXT, realm TEXT, scheme TEXT, username TEXT, datatype INTEGER,"
					+ " data TEXT, proxy TEXT, transport INTEGER, mwi_enabled INTEGER)");
			db.execSQL("CREATE TABLE messages (id INTEGER PRIMARY KEY AUTOINCREMENT, sender TEXT, receiver TEXT,"
					+ " contact TEXT, body TEXT, mime_type TEXT, type INTEGER, date INTEGER, status INTEGER,"
					+ " read INTEGER, full_sender TEXT)");
			db.execSQL("CREATE TABLE calllogs (id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER, duration INTEGER,"
					+ " number TEXT, type INTEGER, account_id INTEGER, status_code INTEGER, status_text TEXT)");
			db.execSQL("CREATE TABLE outgoing_filters (_id INTEGER PRIMARY KEY AUTOINCREMENT, account INTEGER,"
					+ " action INTEGER, priority INTEGER, matcher_type INTEGER, matches TEXT, replace TEXT)");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
	}

	private DatabaseHelper helper;

	@Override
	public boolean onCreate() {
		helper = new DatabaseHelper(getContext());
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	// thread/<sip uri> can only be queried
	private int match(Uri uri, boolean query) {
		int code = URI_MATCHER.match(uri);
		if (code < 0 || (code == THREAD && !query)) {
			throw new IllegalArgumentException("Unknown URI " + uri);
		}
		return code;
	}

	// adds the row id of table/<id> to the caller's selection
	private static String where(int code, Uri uri, String selection) {
		if (code % 2 == 0) {
			return selection;
		}
		String byId = KEYS[code / 2] + "=" + ContentUris.parseId(uri);
		return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		int code = match(uri, true);
		String table;
		if (code == THREAD) {
			table = "messages";
			String contact = uri.getLastPathSegment();
			selection = DatabaseUtils.concatenateWhere(selection, "sender=? OR receiver=?");
			selectionArgs = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] { contact, contact });
		} else {
			table = TABLES[code / 2];
			selection = where(code, uri, selection);
		}
		if (projection == null && !table.equals("outgoing_filters")) {
			// list adapters need an _id column
			projection = new String[] { "*", "id AS _id" };
		}
		Cursor c = helper.getReadableDatabase().query(table, projection, selection, selectionArgs, null, null,
				sortOrder);
		// a thread's rows change with the messages table
		c.setNotificationUri(getContext().getContentResolver(), code == THREAD ? SipMessage.MESSAGE_URI : uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		int code = match(uri, false);
		long id = helper.getWritableDatabase().insert(TABLES[code / 2], null, values);
		if (id < 0) {
			return null;
		}
		notifyChange(uri);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int code = match(uri, false);
		int count = helper.getWritableDatabase().update(TABLES[code / 2], values, where(code, uri, selection),
				selectionArgs);
		notifyChange(uri);
		return count;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int code = match(uri, false);
		int count = helper.getWritableDatabase().delete(TABLES[code / 2], where(code, uri, selection), selectionArgs);
		notifyChange(uri);
		return count;
	}

	private void notifyChange(Uri uri) {
		getContext().getContentResolver().notifyChange(uri, null);
	}
}
