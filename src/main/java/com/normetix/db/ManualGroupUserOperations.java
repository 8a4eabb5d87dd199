/*
 * Keeps the members of groups in a MANUALGROUPUSERS table, with one row per number and GROUP_ID
 * pair, and reads them back as numbers, a raw cursor or ServerContact lists. Most methods require
 * that open() has set the database field first. getAllServerContacts(int) is the exception: it
 * opens and closes the helper itself, so a caller using the same instance must call open() again
 * afterwards.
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

public class ManualGroupUserOperations {

	private SQLiteDatabase database;

	private SDatabase dbHelper;

	public ManualGroupUserOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();

		database.execSQL("CREATE TABLE IF NOT EXISTS MANUALGROUPUSERS(number,nick,name,photo,GROUP_ID,last_message_sum,last_contact_time);");
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * Inserts with no duplicate check. A new member starts with an empty summary and contact time
	 * 0.
	 */
	public void addServerContact(String number, String name,String photo,String nick,int groupID) {
		ContentValues values = new ContentValues();
		values.put("number", number);
		values.put("name", name);
		values.put("nick", nick);
		values.put("photo", photo);
		values.put("GROUP_ID", groupID);
		values.put("last_message_sum", "");
		values.put("last_contact_time", 0L);
		
		database.insert("MANUALGROUPUSERS", null, values);
	}

	public void deleteServerContact(String number) {

		// Matches on number alone, so the member is removed from every group it belongs to.
		database.delete("MANUALGROUPUSERS", "number = ?", new String[] { String.valueOf(number) });

	}

	public void deleteAllServerContacts() {
		database.delete("MANUALGROUPUSERS", null, null);

	}
	
	
	/**
	 * Duplicates are kept, so a number in three groups appears three times, in table order.
	 */
	public List<String> getAllServerContactNumber() {

		List<String> serverContacts = new ArrayList<String>();
		String COLUMNS[] = new String[] { "number" };
		Cursor cursor = database.query("MANUALGROUPUSERS", COLUMNS, null,
				null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
			serverContacts.add(cursor.getString(0));
			
			cursor.moveToNext();

		}
		// make sure to close the cursor
		cursor.close();
		return serverContacts;

	}

	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor getAllServerContactsCursor() {

		String COLUMNS[] = new String[] { "number", "name", "photo","nick","GROUP_ID" };
		Cursor cursor = database.query("MANUALGROUPUSERS", COLUMNS, null,
				null, null, null, null);

		return cursor;
	}
	
	public ArrayList<ServerContact> getAllServerContacts() {

		ArrayList<ServerContact> serverContacts = new ArrayList<ServerContact>();
		String COLUMNS[] = new String[] { "number", "name", "photo","nick" ,"GROUP_ID" };
		Cursor cursor = database.query("MANUALGROUPUSERS", COLUMNS, null,
				null, null, null, null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			// ServerContact takes, in order, group ID, name, nick, number and photo, which is why
			// the column indexes are 4, 1, 3, 0, 2.
			serverContacts.add(new ServerContact(cursor.getInt(4),cursor.getString(1),cursor.getString(3),cursor.getString(0),cursor.getString(2)));
			
			cursor.moveToNext();

		}
		cursor.close();
		return serverContacts;

	}
	public ArrayList<ServerContact> getAllServerContacts(int groupID) {
		// The method opens the database here and closes it before returning, so it works without a
		// prior open(). Any cursor or later query through this instance needs a fresh open().
		open();
		ArrayList<ServerContact> serverContacts = new ArrayList<ServerContact>();
		String COLUMNS[] = new String[] { "number", "name", "photo","nick" ,"GROUP_ID" };
		// groupID is an int, so the filter is always a numeric literal such as "GROUP_ID = 3".
		Cursor cursor = database.query("MANUALGROUPUSERS", COLUMNS, "GROUP_ID = " + groupID,
				null, null, null, null);

		cursor.moveToFirst();
		
		while (!cursor.isAfterLast()) {
			
			serverContacts.add(new ServerContact(cursor.getInt(4),cursor.getString(1),cursor.getString(3),cursor.getString(0),cursor.getString(2)));
			
			cursor.moveToNext();

		}
		cursor.close();
		close();
		return serverContacts;

	}

}
