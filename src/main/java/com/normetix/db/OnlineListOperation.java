/*
 * Keeps a one-column table of numbers. Unlike MessageOperations, the data methods neither open nor
 * close: open() must be called first to set the database handle and create the table, and close()
 * after the last call.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

public class OnlineListOperation {
	private SQLiteDatabase database;
	private SDatabase dbHelper;

	private String[] COLUMNS = { SDatabase.NUMBER };

	public OnlineListOperation(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database.execSQL(SDatabase.OnlineList_CREATE);
	}

	public void close() {
		dbHelper.close();
	}

	public void deleteOnline(String number) {
		// The number is bound as a ? argument; the printout shows the count of rows removed, e.g.
		// 2--12345 when two rows held 12345.
		String[] arg = {String.valueOf(number)};
		System.out.println(database.delete(SDatabase.OnlineList,SDatabase.NUMBER+"=?",arg)+"--"+number);
	}

	public void addOnline(String number) {
		ContentValues values = new ContentValues();	
		values.put(SDatabase.NUMBER, number);
		// Nothing enforces uniqueness, so adding a number twice stores it twice and getAllOnline
		// returns it twice.
		database.insert(SDatabase.OnlineList, null, values);
	}

	public void deleteAllOnline() {
		database.delete(SDatabase.OnlineList, null,null);
	}

	public List<String> getAllOnline() {
		List<String> numbers = new ArrayList<String>();
		Cursor cursor = database.query(SDatabase.OnlineList,
				COLUMNS, null, null, null, null, null);
		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			numbers.add(cursor.getString(0));
			cursor.moveToNext();
		}
		cursor.close();
		return numbers;
	}

}
