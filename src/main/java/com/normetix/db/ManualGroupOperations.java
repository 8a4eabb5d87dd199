/*
 * Keeps groups in a GROUPS SQLite table and turns rows into Group objects. Each row has an ID, a
 * parent ID and a GROUP_TYPE. open() must be called first, as it assigns the database field and
 * creates the table. addOrUpdateGroup looks a group up by ID, then inserts a new row or passes the
 * changed Group to updateGroup. The list readers either nest rows under the row named by their
 * PARENT_ID or return them flat. GROUP_TYPE "2" divides getManualGroups from getAllServerGroups.
 */
package com.normetix.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.nortarex.models.Group;
import com.normetix.utils.Variables;

import java.util.ArrayList;
import java.util.Date;

public class ManualGroupOperations {

	/**
	 * Null until open() runs, and every method below reads it.
	 */
	private SQLiteDatabase database;

	private SDatabase dbHelper;
	
	public ManualGroupOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();

		database.execSQL("CREATE TABLE IF NOT EXISTS GROUPS(ID,name,photo,PARENT_ID,last_message_sum,last_contact_time,GROUP_OWNER,GROUP_TYPE,unread_message_count);");
	}

	public void close() {
		dbHelper.close();
	}

	/**
	 * For an existing ID, only name, photo and owner come from the arguments. parentId and
	 * GROUP_TYPE are ignored, and the stored summary, time and unread count are written back
	 * unchanged. A new row gets the current time in milliseconds as its last contact time.
	 */
	public void addOrUpdateGroup(int id, String name,int parentId,String photo,String GROUP_OWNER,String GROUP_TYPE) {
		Group group = getManualGroupById(id);
		if(group == null){
			ContentValues values = new ContentValues();
			values.put("ID", id);
			values.put("name", name);
			values.put("PARENT_ID", parentId);
			values.put("photo", photo);
			values.put("GROUP_OWNER", GROUP_OWNER);
			values.put("GROUP_TYPE", GROUP_TYPE);
			values.put("last_message_sum", "");
			values.put("last_contact_time", new Date().getTime());
			values.put("unread_message_count", 0);
	
			database.insert("GROUPS", null, values);
		}else{
			group.setName(name);
			group.setAvatarText(photo);
			group.setOwnerNumber(GROUP_OWNER);
			updateGroup(group);
		}
		
	}
	/**
	 * Inserts with no lookup, and the table has no key, so calling this twice with one ID leaves
	 * two rows. getManualGroupById then returns whichever the cursor yields first.
	 */
	public void addGroup(int id, String name,int parentId,String photo,String GROUP_OWNER,String GROUP_TYPE) {
			ContentValues values = new ContentValues();
			values.put("ID", id);
			values.put("name", name);
			values.put("PARENT_ID", parentId);
			values.put("photo", photo);
			values.put("GROUP_OWNER", GROUP_OWNER);
			values.put("GROUP_TYPE", GROUP_TYPE);
			values.put("last_message_sum", "");
			values.put("last_contact_time", new Date().getTime());
			values.put("unread_message_count", 0);
	
			database.insert("GROUPS", null, values);
	}

	public Group getManualGroupById(int id) {

		Group group = null;

		// id is an int, so the concatenation always gives a numeric literal such as "WHERE ID =
		// 7".
		Cursor cursor = database
				.rawQuery(
						"SELECT ID,name,PARENT_ID,photo,GROUP_OWNER,GROUP_TYPE,last_message_sum,last_contact_time,unread_message_count FROM GROUPS WHERE ID = "
								+ id, null);

		if (cursor.moveToFirst()) { 

			// The group number is MANUAL_GROUP_NUMBER_PREFIX followed by the ID, so ID 7 yields
			// the prefix plus "7". PARENT_ID is read as a string, and the level argument is 1
			// here.
			group = new Group(cursor.getInt(0), cursor.getString(1),
					cursor.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor.getInt(0),
					cursor.getString(3), 1, cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getInt(8));
		}
		cursor.close();
		return group;

	}
	public Group getManualGroupByName(String name) {

		Group group = null;

		// The name is bound as a parameter and compared with =, so the match is exact. Only the
		// first matching row is used.
		Cursor cursor = database
				.rawQuery(
						"SELECT ID,name,PARENT_ID,photo,GROUP_OWNER,GROUP_TYPE,last_message_sum,last_contact_time,unread_message_count FROM GROUPS WHERE name = ?",
						new String[] { String.valueOf(name) });

		if (cursor.moveToFirst()) { 

			group = new Group(cursor.getInt(0), cursor.getString(1),
					cursor.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor.getInt(0),
					cursor.getString(3), 1, cursor.getString(4), cursor.getString(5), cursor.getString(6), cursor.getLong(7), cursor.getInt(8));
		}
		cursor.close();
		return group;

	}
	/**
	 * Writes name, summary, time, unread count, photo and owner for the row with this ID.
	 * PARENT_ID and GROUP_TYPE stay as stored.
	 */
	public void updateGroup(Group group) {
		ContentValues values = new ContentValues();
		values.put("ID", group.getId());
		values.put("name", group.getName());
		values.put("last_message_sum", group.getLastMessageSummary());
		values.put("last_contact_time", group.getLastConnectionDate());
		values.put("unread_message_count", group.getUnReadMessageCount());
		values.put("photo", group.getAvatarText());
		values.put("GROUP_OWNER", group.getOwnerNumber());
		database.update("GROUPS", values, "ID=" + group.getId(), null);
	}

	public void deleteGroup(int id) {

		database.delete("GROUPS", "ID = " + id, null);

	}

	/**
	 * Deletes every row of GROUPS, of every GROUP_TYPE.
	 */
	public void deleteAllServerContacts() {
		database.delete("GROUPS", null, null);

	}


	/**
	 * The caller must close the returned cursor.
	 */
	public Cursor getAllGroupsCursor() {

		String COLUMNS[] = new String[] { "ID", "name", "PARENT_ID", "photo" };
		Cursor cursor = database.query("GROUPS", COLUMNS, null, null, null,
				null, null);

		return cursor;
	}
	public ArrayList<Group> getAllServerGroups() {

		ArrayList<Group> groups = new ArrayList<Group>();
		
		String COLUMNS[] = new String[] { "ID", "name", "PARENT_ID", "photo",
				"GROUP_OWNER", "GROUP_TYPE", "last_message_sum",
				"last_contact_time", "unread_message_count" };
		// Keeps every group whose type is not "2". The query has no ORDER BY, so rows come in
		// table order, and that order decides which children can be attached below.
		Cursor cursor = database.query("GROUPS", COLUMNS, "GROUP_TYPE != ? ",new String[]{"2"}, null,
				null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			int parentId = cursor.getInt(2);
			// A row with parent ID 0 becomes a top-level group with level 0. Any other row becomes
			// a level-1 child of a top-level group with a matching ID already in the list.
			if (parentId == 0) {

				groups.add(new Group(cursor.getInt(0), cursor.getString(1), cursor
						.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
						.getInt(0), cursor.getString(3), 0, cursor
						.getString(4), cursor.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));

			} else {

				// Only top-level groups collected so far are searched. A child read before its
				// parent, or whose parent is itself a child, is left out of the result. The loop
				// does not stop at the first match, so each top-level group with that ID gets a
				// copy.
				for (int i = 0; i < groups.size(); i++) {

					if (groups.get(i).getId() == parentId) {
						groups.get(i)
								.addChild(
										new Group(cursor.getInt(0), cursor
												.getString(1), cursor
												.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
												.getInt(0), cursor
												.getString(3), 1, cursor
												.getString(4), cursor
												.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));

					}
				}

			}
			cursor.moveToNext();
		}

		cursor.close();

		return groups;
	}
	public ArrayList<Group> getAllGroups() {

		ArrayList<Group> groups = new ArrayList<Group>();
		
		String COLUMNS[] = new String[] { "ID", "name", "PARENT_ID", "photo",
				"GROUP_OWNER", "GROUP_TYPE", "last_message_sum",
				"last_contact_time", "unread_message_count" };
		// Builds the same tree as getAllServerGroups but over every type, still in table order.
		Cursor cursor = database.query("GROUPS", COLUMNS, null, null, null,
				null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			int parentId = cursor.getInt(2);
			if (parentId == 0) {

				groups.add(new Group(cursor.getInt(0), cursor.getString(1), cursor
						.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
						.getInt(0), cursor.getString(3), 0, cursor
						.getString(4), cursor.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));

			} else {

				for (int i = 0; i < groups.size(); i++) {

					if (groups.get(i).getId() == parentId) {
						groups.get(i)
								.addChild(
										new Group(cursor.getInt(0), cursor
												.getString(1), cursor
												.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
												.getInt(0), cursor
												.getString(3), 1, cursor
												.getString(4), cursor
												.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));

					}
				}

			}
			cursor.moveToNext();
		}

		cursor.close();

		return groups;
	}
	public ArrayList<Group> getManualGroups() {

		ArrayList<Group> groups = new ArrayList<Group>();
		
		String COLUMNS[] = new String[] { "ID", "name", "PARENT_ID", "photo",
				"GROUP_OWNER", "GROUP_TYPE", "last_message_sum",
				"last_contact_time", "unread_message_count" };
		// Reads only type "2", newest contact first. A child is attached only when its parent
		// sorts earlier, which means the parent's last contact time is later or the two times are
		// equal.
		Cursor cursor = database.query("GROUPS", COLUMNS, "GROUP_TYPE = ? ",new String[]{"2"}, null,
				null, "last_contact_time DESC ");
	
		cursor.moveToFirst();
	
		while (!cursor.isAfterLast()) {
			int parentId = cursor.getInt(2);
			if (parentId == 0) {
	
				groups.add(new Group(cursor.getInt(0), cursor.getString(1), cursor
						.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
						.getInt(0), cursor.getString(3), 0, cursor
						.getString(4), cursor.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));
	
			} else {
	
				for (int i = 0; i < groups.size(); i++) {
	
					if (groups.get(i).getId() == parentId) {
						groups.get(i)
								.addChild(
										new Group(cursor.getInt(0), cursor
												.getString(1), cursor
												.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
												.getInt(0), cursor
												.getString(3), 1, cursor
												.getString(4), cursor
												.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));
	
					}
				}
	
			}
			cursor.moveToNext();
		}
	
		cursor.close();
	
		return groups;
	}
	/**
	 * Returns every row, children included, as a flat list, with level 0 for all of them.
	 */
	public ArrayList<Group> getAllGroupsWithNoHierarchy() {

		ArrayList<Group> groups = new ArrayList<Group>();
		
		String COLUMNS[] = new String[] { "ID", "name", "PARENT_ID", "photo",
				"GROUP_OWNER", "GROUP_TYPE", "last_message_sum",
				"last_contact_time","unread_message_count" };
		Cursor cursor = database.query("GROUPS", COLUMNS, null, null, null,
				null, null);

		cursor.moveToFirst();

		while (!cursor.isAfterLast()) {
			
				groups.add(new Group(cursor.getInt(0), cursor.getString(1), cursor
						.getString(2), Variables.MANUAL_GROUP_NUMBER_PREFIX+cursor
						.getInt(0), cursor.getString(3), 0, cursor
						.getString(4), cursor.getString(5),cursor.getString(6),cursor.getLong(7),cursor.getInt(8)));

			
			cursor.moveToNext();
		}

		cursor.close();

		return groups;
	}

}
