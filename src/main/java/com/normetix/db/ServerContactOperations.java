/*
 * Writes and reads the server-contacts table. As in OnlineListOperation, open() must run before
 * any data method to set the handle and create the table, and close() after the last one; the data
 * methods do neither.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nortarex.models.ServerContact;

import java.util.ArrayList;
import java.util.List;

public class ServerContactOperations {
	private SQLiteDatabase database;
	private SDatabase dbHelper;

	public ServerContactOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database.execSQL(SDatabase.SERVER_CONTACT);
	}

	public void close() {
		dbHelper.close();
	}

	public void addServerContact(String number, String name, String photo,
			String nick, int groupId) {
		ContentValues values = new ContentValues();
		values.put(SDatabase.NUMBER, number);
		values.put(SDatabase.NAME, name);
		values.put(SDatabase.NICK, nick);
		values.put(SDatabase.PHOTO, photo);
		values.put(SDatabase.GROUP_ID, groupId);
		values.put(SDatabase.LAST_MESSAGE_SUM, "");
		// A new contact starts with no message summary and a contact time of 0.
		values.put(SDatabase.LAST_CONTACT_TIME, 0L);
		database.insert(SDatabase.SERVER_CONTACTS, null, values);
	}

	public void deleteServerContact(String number) {
		// The number is passed as a bound ? argument, so every row holding exactly that text is
		// removed.
		database.delete(SDatabase.SERVER_CONTACTS, SDatabase.NUMBER + " = ?",
				new String[] { String.valueOf(number) });
	}

	public void deleteAllServerContacts() {
		database.delete(SDatabase.SERVER_CONTACTS, null, null);
	}

	public List<String> getAllServerContactNumber() {
		List<String> serverContacts = new ArrayList<String>();
		String[] COLUMNS = { SDatabase.NUMBER };
		Cursor cursor = database.query(SDatabase.SERVER_CONTACTS, COLUMNS,
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			serverContacts.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return serverContacts;
	}
	
	/**
	 * Returns the cursor still open; the caller owns it and must read and close it before close()
	 * is called on this object.
	 */
	public Cursor getAllServerContactsCursor(){
		String[] COLUMNS = { SDatabase.NUMBER,SDatabase.NAME,SDatabase.PHOTO,SDatabase.NICK,SDatabase.GROUP_ID };
		Cursor cursor = database.query(SDatabase.SERVER_CONTACTS, COLUMNS,
				null, null, null, null, null);
		return cursor;
	}

	public ArrayList<ServerContact> getAllServerContacts() {
		ArrayList<ServerContact> serverContacts = new ArrayList<ServerContact>();
		String[] COLUMNS = { SDatabase.NUMBER,SDatabase.NAME,SDatabase.PHOTO,SDatabase.NICK,SDatabase.GROUP_ID };
		Cursor cursor = database.query(SDatabase.SERVER_CONTACTS, COLUMNS,
				null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			
			// ServerContact takes group id, name, nick, number and photo, so indexes 4, 1, 3, 0
			// and 2 pick those from the NUMBER, NAME, PHOTO, NICK, GROUP_ID column list.
			ServerContact contact = new ServerContact(cursor.getInt(4), cursor.getString(1), cursor.getString(3), cursor.getString(0), cursor.getString(2));
			serverContacts.add(contact);
			cursor.moveToNext();
		}
		cursor.close();
		return serverContacts;
	}


}
