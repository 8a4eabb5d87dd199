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

/**
 * The service groups the user joined (table SERVICES): the twin of ManualGroupOperations.
 */
public class ServiceGroupOperations {

	private static final String[] COLUMNS = new String[] { "ID", "name", "PARENT_ID", "photo",
			"GROUP_OWNER", "GROUP_TYPE", "last_message_sum", "last_contact_time", "unread_message_count" };

	private SQLiteDatabase database;

	private SDatabase dbHelper;

	public ServiceGroupOperations(Context context) {
		dbHelper = new SDatabase(context);
	}

	public void open() throws SQLException {
		database = dbHelper.getWritableDatabase();
		database.execSQL(SDatabase.SERVICE_GROUP_CREATE);
	}

	public void close() {
		dbHelper.close();
	}

	public void addServiceGroup(int id, String name, int parentId, String photo, String GROUP_OWNER, String GROUP_TYPE) {
		Group group = getServiceGroupById(id);
		if (group == null) {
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
			database.insert(SDatabase.SERVICES, null, values);
		} else {
			group.setName(name);
			group.setAvatarText(photo);
			group.setOwnerNumber(GROUP_OWNER);
			updateGroup(group);
		}
	}

	public Group getServiceGroupById(int id) {
		ArrayList<Group> groups = query("ID = CAST(? AS INTEGER)", new String[] { String.valueOf(id) }, false);
		return groups.isEmpty() ? null : groups.get(0);
	}

	public void updateGroup(Group group) {
		ContentValues values = new ContentValues();
		values.put("name", group.getName());
		values.put("last_message_sum", group.getLastMessageSummary());
		values.put("last_contact_time", group.getLastConnectionDate());
		values.put("unread_message_count", group.getUnReadMessageCount());
		values.put("photo", group.getAvatarText());
		values.put("GROUP_OWNER", group.getOwnerNumber());
		database.update(SDatabase.SERVICES, values, "ID = CAST(? AS INTEGER)", new String[] { String.valueOf(group.getId()) });
	}

	public void deleteAllServerContacts() {
		database.delete(SDatabase.SERVICES, null, null);
	}

	public ArrayList<Group> getAllServerGroups() {
		return query(null, null, true);
	}

	public ArrayList<Group> getAllGroups() {
		return query(null, null, true);
	}

	public ArrayList<Group> getAllGroupsWithNoHierarchy() {
		return query(null, null, false);
	}

	// Rows as groups; with hierarchy, child groups hang under their parent
	private ArrayList<Group> query(String selection, String[] args, boolean hierarchy) {
		ArrayList<Group> groups = new ArrayList<Group>();
		Cursor cursor = database.query(SDatabase.SERVICES, COLUMNS, selection, args, null, null, null);
		while (cursor.moveToNext()) {
			int parentId = cursor.getInt(2);
			Group group = new Group(cursor.getInt(0), cursor.getString(1), cursor.getString(2),
					Variables.SERVICE_GROUP_NUMBER_PREFIX + cursor.getInt(0), cursor.getString(3),
					hierarchy && parentId != 0 ? 1 : 0, cursor.getString(4), cursor.getString(5),
					cursor.getString(6), cursor.getLong(7), cursor.getInt(8));
			if (!hierarchy || parentId == 0) {
				groups.add(group);
				continue;
			}
			for (Group parent : groups)
				if (parent.getId() == parentId)
					parent.addChild(group);
		}
		cursor.close();
		return groups;
	}
}
