/*
 * Stores and reads message rows in the message table through an SDatabase helper. Every data
 * method calls open() first and close() last, so each call gets a fresh writable handle and
 * releases it before returning, and callers need no open or close of their own. open() also runs
 * the message table's CREATE TABLE IF NOT EXISTS, since SDatabase.onCreate does not create this
 * table. Rows map to MessageHelperPojo by column position: id, remote id, state, lifespan, then
 * location string.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nortarex.models.MessageHelperPojo;

import java.util.ArrayList;

public class MessageOperations {
	/**
	 * Handle set by the last open(); usable only between that open() and the matching close().
	 */
	private SQLiteDatabase database;
	private SDatabase dbHelper;
	

	public MessageOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		// Runs on every open so the message table exists even on databases whose onCreate never
		// made it; IF NOT EXISTS makes the repeats harmless.
		database.execSQL(SDatabase.MESSAGE_CREATE);
	}

	public void close() {
		dbHelper.close();
	}

	public void addMessage(MessageHelperPojo message) {
		open();
		ContentValues values = new ContentValues();
		values.put(SDatabase.MESSAGE_ID, message.getId());
		values.put(SDatabase.MESSAGE_REMOTE_ID, message.getRemoteId());
		values.put(SDatabase.MESSAGE_STATE, message.getState());
		values.put(SDatabase.MESSAGE_LIFESPAN, message.getLifeSpan());
		values.put(SDatabase.MESSAGE_LOCATIONSTR, message.getLocationStr());
		// The table declares no key or unique column, so adding a message whose id is already
		// stored leaves two rows with that id.
		database.insert(SDatabase.MESSAGE, null, values);
		close();
	}

	public void deleteMessage(int id) {
		open();
		// id is an int, so the concatenated clause reads e.g. MESSAGE_ID = 42, and every row with
		// that id is removed.
		database.delete(SDatabase.MESSAGE, SDatabase.MESSAGE_ID + " = " + id,
				null);
		close();
	}
	public void deleteAllMessage() {
		open();
		// A null where clause deletes every row but keeps the table itself.
		database.delete(SDatabase.MESSAGE,null,
				null);
		close();
	}
	public ArrayList<MessageHelperPojo> getAllMessages() {
		open();
		ArrayList<MessageHelperPojo> messages = new ArrayList<MessageHelperPojo>();
		String[] COLUMNS = { SDatabase.MESSAGE_ID, SDatabase.MESSAGE_REMOTE_ID,
				SDatabase.MESSAGE_STATE, SDatabase.MESSAGE_LIFESPAN,SDatabase.MESSAGE_LOCATIONSTR };
		Cursor cursor = database.query(SDatabase.MESSAGE, COLUMNS, null, null,
				null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			cursor.moveToNext();
		}
		cursor.close();
		close();
		return messages;
	}
	
	public ArrayList<MessageHelperPojo> getAllQueueMessages() {
		open();
		ArrayList<MessageHelperPojo> messages = new ArrayList<MessageHelperPojo>();
		// SELECT * returns columns in table order, which the index-based getInt/getString calls
		// below depend on: id, remote id, state, lifespan, location.
		Cursor cursor = database.rawQuery("SELECT * FROM "+SDatabase.MESSAGE+" WHERE "+SDatabase.MESSAGE_STATE+" = 0", null);
		
		// On a fresh cursor moveToNext steps from before the first row onto it, so no moveToFirst
		// is needed and an empty result skips the loop.
		while (cursor.moveToNext()) {
			MessageHelperPojo message = new MessageHelperPojo(
					cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4));
			messages.add(message);
		}
		cursor.close();
		close();
		return messages;
	}

	public MessageHelperPojo getMessage(int id) {
		open();
		// If several rows share the id, the first one returned is used; if none match, the result
		// is null.
		Cursor cursor = database.rawQuery("SELECT * FROM "+SDatabase.MESSAGE+" WHERE "+SDatabase.MESSAGE_ID+" = "+id, null);
		MessageHelperPojo tmpMsg = null;
		if (cursor.moveToFirst()) {
			tmpMsg = new MessageHelperPojo(cursor.getInt(0),
					cursor.getInt(1), cursor.getInt(2),
					cursor.getInt(3),cursor.getString(4));
		}
		cursor.close();
		close();
		return tmpMsg;
	}
	
	public MessageHelperPojo getLastMessage() {
		open();
		// Sorting by MESSAGE_ID descending puts the highest id first, so only the first row is
		// read; ids 3, 7 and 5 give the message with id 7.
		Cursor cursor = database.rawQuery("SELECT * FROM "+SDatabase.MESSAGE+" ORDER BY "+SDatabase.MESSAGE_ID+" DESC", null);
		MessageHelperPojo tmpMsg = null;
		if (cursor.moveToFirst()) {
			tmpMsg = new MessageHelperPojo(cursor.getInt(0),
					cursor.getInt(1), cursor.getInt(2),
					cursor.getInt(3),cursor.getString(4));
			cursor.close();
			close();
		} else {
			cursor.close();
			close();
			// An empty table yields null.
			return null;
		}
		return tmpMsg;
	}

	public void updateMessage(MessageHelperPojo message) {
		open();
		ContentValues values = new ContentValues();
		values.put(SDatabase.MESSAGE_ID, message.getId());
		values.put(SDatabase.MESSAGE_REMOTE_ID, message.getRemoteId());
		values.put(SDatabase.MESSAGE_STATE, message.getState());
		values.put(SDatabase.MESSAGE_LIFESPAN, message.getLifeSpan());
		values.put(SDatabase.MESSAGE_LOCATIONSTR, message.getLocationStr());
		// Rows are matched by the message's own id, so MESSAGE_ID is rewritten to the same value;
		// if no row has that id nothing is written and no row is added.
		database.update(SDatabase.MESSAGE, values, SDatabase.MESSAGE_ID
				+ "=" + message.getId(), null);
		close();
	}
	
	public ArrayList<MessageHelperPojo> getQueuedMessages() {
		open();
		ArrayList<MessageHelperPojo> messages = new ArrayList<MessageHelperPojo>();
		// Selects the same state-0 rows as getAllQueueMessages; the column name is written
		// literally and equals SDatabase.MESSAGE_STATE.
		Cursor cursor = database.rawQuery("SELECT * FROM "+SDatabase.MESSAGE +" WHERE MESSAGE_STATE = 0", null);
		// On an empty result moveToFirst leaves the cursor after the last row, so the loop body
		// does not run.
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			MessageHelperPojo message = new MessageHelperPojo(
					cursor.getInt(0), cursor.getInt(1),
					cursor.getInt(2), cursor.getInt(3),
					cursor.getString(4));
			messages.add(message);
			cursor.moveToNext();
		}
		cursor.close();
		close();
		return messages;
	}

}
