/*
 * Stores friend entries in a FRIENDS SQLite table reached through an SDatabase helper, and reads
 * them back as Contact objects or plain numbers. open() must run before any other method, because
 * it sets the database field every query uses and creates the table on first use. addFriend first
 * asks getFriendByNumber, so it inserts only when no row already has that number. updateFriend
 * later fills in the message summary, contact time and unread count. Most readers drop the row
 * holding the user's own number, which they fetch from AppDefault.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.Contact;

import java.util.ArrayList;
import java.util.List;

public class FriendOperations {


	/**
	 * Null until open() assigns it, and the helper's close() closes it again.
	 */
	private SQLiteDatabase database;

	private SDatabase dbHelper;

	private String[] FRIEND_TABLE_COLUMNS = { "number", "name", "photo",
			"last_message_sum", "last_contact_time" };

	public FriendOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		// The columns have no declared types, and IF NOT EXISTS lets open() run again without
		// error once the table exists.
		database.execSQL("CREATE TABLE IF NOT EXISTS FRIENDS(number,name,photo,last_message_sum,last_contact_time,unread_message_count);");
	}

	public void close() {
		dbHelper.close();
	}

	public void addFriend(String number,String name,String photo) {
		// An entry whose number or name contains the literal text "asterisk" is silently ignored,
		// and getFriendsAsObject and getActiveFriendsAsObject skip such rows too.
		if(number.contains("asterisk") || name.contains("asterisk"))
			return;
		
		// The null context is accepted because getFriendByNumber never reads it; it scans the
		// whole table for an exact number match.
		Contact foundContact = getFriendByNumber(null, number);
		
		if(foundContact==null){
			ContentValues values = new ContentValues();
			values.put("number", number);
			values.put("name", name);
			values.put("photo", photo);
			values.put("last_message_sum", "");
			// A contact time of 0 keeps the new friend out of getActiveFriendsAsObject until
			// updateFriend stores a real time.
			values.put("last_contact_time", 0L);
			values.put("unread_message_count", 0);
	
			database.insert("FRIENDS", null, values);
		}
	}

	public void deleteFriend(String number) {

		database.delete("FRIENDS", "number = ?", new String[] { String.valueOf(number) });

	}
	
	public void deleteAllFriends(){
		database.delete("FRIENDS", null , null);
		
	}
	
	
	/**
	 * The result holds distinct numbers in cursor order. The own number is skipped, and a number
	 * already in addedNumbers is skipped, so rows "A", "B", "A" give ["A", "B"].
	 */
	public List<String> getAllFriendsNumber(Context context) {

		List<String> friends = new ArrayList<String>();
		List<String> addedNumbers = new ArrayList<String>();
		String COLUMNS[] = new String[] { "number" };
		Cursor cursor = database.query("FRIENDS", COLUMNS, null, null, null,
				null, null);

		// On an empty table, isAfterLast is already true after moveToFirst, so the loop is skipped
		// and an empty list is returned.
		cursor.moveToFirst();
		AppDefault ad = new AppDefault(context);
		String myNumber = ad.getMyNumber();
		while (!cursor.isAfterLast()) {

			if (!cursor.getString(0).equals(myNumber)) {
				if (!addedNumbers.contains(cursor.getString(0))) {
					friends.add(cursor.getString(0));
					addedNumbers.add(cursor.getString(0));
				}
			}
			cursor.moveToNext();

		}

		// make sure to close the cursor
		cursor.close();
		return friends;

	}

	/**
	 * The caller owns the returned cursor and must close it, and it is usable only while the
	 * database stays open.
	 */
	public Cursor getAllFriends() {

		String COLUMNS[] = new String[] { "number", "name", "photo" };
		Cursor cursor = database.query("FRIENDS", COLUMNS, null, null, null,
				null, null);

		return cursor;
	}
	/**
	 * Rows are matched by the contact's number. If no row has that number, nothing changes and no
	 * row is inserted.
	 */
	public void updateFriend(Contact contact){
		ContentValues values = new ContentValues();
		values.put("number", contact.getNumber());
		values.put("name", contact.getName());
		values.put("photo", contact.getContactPhotoUri());
		values.put("last_message_sum", contact.getLastMessageSummary());
		values.put("last_contact_time", contact.getLastConnectionDate());
		values.put("unread_message_count", contact.getUnreadMessageCount());

		database.update("FRIENDS", values,
                "number=?", new String[] { contact.getNumber() });
	}
	public ArrayList<Contact> getFriendsAsObject(Context context) {

		ArrayList<Contact> friends = new ArrayList<Contact>();
		
		String COLUMNS[] = new String[] { "number", "name", "photo",
				"last_message_sum", "last_contact_time","unread_message_count" };
		// With distinct and group-by on number, each number yields one row. Rows are ordered by
		// most recent contact time first, then by name.
		Cursor cursor = database.query(true,
				"FRIENDS", COLUMNS, null, null, "number", null,
				"last_contact_time DESC, name ASC ", null);

		cursor.moveToFirst();
		AppDefault ad = new AppDefault(context);
		String myNumber = ad.getMyNumber();
		while (!cursor.isAfterLast()) {

			int unreadMessageCount =  cursor.getInt(5);
			
			// Contact takes, in order, name, number, last summary, contact time, photo and unread
			// count.
			if (!cursor.getString(0).equals(myNumber) && !cursor.getString(0).contains("asterisk") && !cursor.getString(1).contains("asterisk"))
				friends.add(new Contact(cursor.getString(1), cursor.getString(0),
					cursor.getString(3), cursor.getLong(4), cursor.getString(2),unreadMessageCount));

			cursor.moveToNext();

		}

		cursor.close();

		return friends;
	}
	public ArrayList<Contact> getActiveFriendsAsObject(Context context) {

		ArrayList<Contact> friends = new ArrayList<Contact>();
		
		String COLUMNS[] = new String[] { "number", "name", "photo",
				"last_message_sum", "last_contact_time","unread_message_count" };
		Cursor cursor = database.query(true,
				"FRIENDS", COLUMNS, null, null, "number", null,
				"last_contact_time DESC, name ASC ", null);

		cursor.moveToFirst();
		AppDefault ad = new AppDefault(context);
		String myNumber = ad.getMyNumber();
		while (!cursor.isAfterLast()) {

			int unreadMessageCount =  cursor.getInt(5);
			
			// The condition repeats the one in getFriendsAsObject, plus contact time not 0, so
			// friends added but never updated with a time are left out.
			if (!cursor.getString(0).equals(myNumber) && !cursor.getString(0).contains("asterisk") && !cursor.getString(1).contains("asterisk") && cursor.getLong(4)!=0)
				friends.add(new Contact(cursor.getString(1), cursor.getString(0),
					cursor.getString(3), cursor.getLong(4), cursor.getString(2),unreadMessageCount));

			cursor.moveToNext();

		}

		cursor.close();

		return friends;
	}
	/**
	 * Returns the first row whose number equals the argument exactly, or null when none matches.
	 * The context is not used.
	 */
	public Contact getFriendByNumber(Context context,String number){
		Contact contact = null;
		String COLUMNS[] = new String[] { "number", "name", "photo",
				"last_message_sum", "last_contact_time","unread_message_count" };
		Cursor cursor = database.query(
				"FRIENDS", COLUMNS, null, null, null, null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
		
			
			if (cursor.getString(0).equals(number)){
				contact = new Contact(cursor.getString(1), cursor.getString(0),
						cursor.getString(3), cursor.getLong(4), cursor.getString(2),cursor.getInt(5));
				break;
			}
			
			cursor.moveToNext();

		}

		cursor.close();
		return contact;
	}
	public ArrayList<Contact> searchFriendsAsObject(String keyword,Context context) {

		ArrayList<Contact> friends = new ArrayList<Contact>();
		
		String COLUMNS[] = new String[] { "number", "name", "photo",
				"last_message_sum", "last_contact_time","unread_message_count" };
		// The keyword is wrapped in % so it matches anywhere in the name: "an" finds both "Anna"
		// and "Dan". Unlike the other list readers, this one does not filter out "asterisk"
		// entries.
		Cursor cursor = database.query(true,
				"FRIENDS", COLUMNS, "name like ? " , new String[] {"%"+keyword+"%"}
				, "number", null,
				"last_contact_time DESC, name ASC ", null);

		cursor.moveToFirst();
		AppDefault ad = new AppDefault(context);
		while (!cursor.isAfterLast()) {

			int unreadMessageCount =  cursor.getInt(5);
			
			// getMyNumber is called again for every row rather than once before the loop.
			if (!cursor.getString(0).equals(ad.getMyNumber()) )
				friends.add(new Contact(cursor.getString(1), cursor.getString(0),
					cursor.getString(3), cursor.getLong(4), cursor.getString(2),unreadMessageCount));

			cursor.moveToNext();

		}

		cursor.close();

		return friends;
	}

}
