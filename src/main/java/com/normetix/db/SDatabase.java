/*
 * Defines the SQLite file name, its schema version, and the table names, column names and CREATE
 * statements that the Operations classes share. onCreate makes just the friends, configuration and
 * online-list tables; the message and server-contact tables are made by CREATE TABLE IF NOT EXISTS
 * when the matching Operations class opens, and two group tables by the last upgrade step. Columns
 * are declared without types, so SQLite keeps each value as it was given.
 */
package com.normetix.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class SDatabase extends SQLiteOpenHelper {
	public static final String DATABASE_NAME = "DataAC.db";

	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing databases, passing their
	 * stored version as oldVersion.
	 */
	public static final int DATABASE_VERSION = 7;

	/**
	 * DATABASE STATICS
	 */
	public static final String Friends = "FRIENDS";
	public static final String SERVICES = "SERVICES";
	public static final String Configurations = "CONFIGURATIONS";

	public static final String GROUPS = "GROUPS";
	public static final String SERVER_CONTACTS = "SERVERCONTACTS";
	public static final String MANUAL_GROUP_USERS = "MANUALGROUPUSERS";

	public static final String OnlineList = "ONLINELIST";

	public static final String NUMBER = "number";
	public static final String NAME = "name";
	public static final String PHOTO = "photo";
	public static final String LAST_MESSAGE_SUM = "last_message_sum";
	public static final String LAST_CONTACT_TIME = "last_contact_time";
	public static final String UNREAD_MESSAGE_COUNT = "unread_message_count";

	public static final String ID = "ID";
	public static final String PARENT_ID = "PARENT_ID";
	public static final String GROUP_OWNER = "GROUP_OWNER";
	public static final String GROUP_TYPE = "GROUP_TYPE";

	public static final String NICK = "nick";
	public static final String GROUP_ID = "GROUP_ID";
	public static final String CONF = "conf";

	/**
	 * Messages table
	 */
	public static final String MESSAGE = "TALRATRA_MESSAGE";
	public static final String MESSAGE_ID = "MESSAGE_ID";
	public static final String MESSAGE_REMOTE_ID = "MESSAGE_REMOTE_ID";
	public static final String MESSAGE_STATE = "MESSAGE_STATE";
	public static final String MESSAGE_LIFESPAN = "MESSAGE_LIFESPAN";
	public static final String MESSAGE_LOCATIONSTR = "MESSAGE_LOCATIONSTR";

	/**
	 * CREATES
	 */
	public static final String SERVER_CONTACT = "CREATE TABLE IF NOT EXISTS "
			+ SERVER_CONTACTS + "(" + NUMBER + "," + NICK + "," + NAME + ","
			+ PHOTO + "," + GROUP_ID + "," + LAST_MESSAGE_SUM + ","
			+ LAST_CONTACT_TIME + ");";
	
	/**
	 * Same columns as GROUPS_CREATE but for the SERVICES table; run by the version 6 step of
	 * onUpgrade.
	 */
	public static final String SERVICE_GROUP_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ SERVICES + "(" + ID + "," + NAME + ","
			+ PHOTO + "," + PARENT_ID + "," + LAST_MESSAGE_SUM + "," + LAST_CONTACT_TIME + ","
			+ GROUP_OWNER + "," + GROUP_TYPE +"," + UNREAD_MESSAGE_COUNT + ");";
	
	public static final String MANUAL_GROUP_USER = "CREATE TABLE IF NOT EXISTS "
			+ MANUAL_GROUP_USERS + "(" + NUMBER + "," + NICK + "," + NAME + ","
			+ PHOTO + "," + GROUP_ID + "," + LAST_MESSAGE_SUM + "," + LAST_CONTACT_TIME +");";
	
	/**
	 * IF NOT EXISTS lets both onCreate and OnlineListOperation.open run this statement repeatedly
	 * without error.
	 */
	public static final String OnlineList_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ OnlineList + "(" + NUMBER + ");";

	public static final String DATABASE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ Friends + "(" + NUMBER + "," + NAME + "," + PHOTO + ","
			+ LAST_MESSAGE_SUM + "," + LAST_CONTACT_TIME + "," + UNREAD_MESSAGE_COUNT
			+ ");";

	public static final String GROUPS_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ GROUPS + "(" + ID + "," + NAME + "," + PHOTO + "," + PARENT_ID
			+ "," + LAST_MESSAGE_SUM + "," + LAST_CONTACT_TIME + "," + GROUP_OWNER + "," + GROUP_TYPE 
			+"," + UNREAD_MESSAGE_COUNT + ");";

	public static final String CONF_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ Configurations + "(" + CONF + ");";

	/**
	 * Column order here fixes the positions 0 to 4 that MessageOperations reads with getInt and
	 * getString.
	 */
	public static final String MESSAGE_CREATE = "CREATE TABLE IF NOT EXISTS "
			+ MESSAGE + " (" + MESSAGE_ID + " ," + MESSAGE_REMOTE_ID + ","
			+ MESSAGE_STATE + ", " + MESSAGE_LIFESPAN + ", "+ MESSAGE_LOCATIONSTR + ");";

	public SDatabase(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Runs only when the database file is first created, already at DATABASE_VERSION, so none of
	 * the upgrade steps run for it.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL(DATABASE_CREATE);
		db.execSQL(CONF_CREATE);
		db.execSQL(OnlineList_CREATE);
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Each step falls through so that older databases get every later migration
		switch (oldVersion) {
		// A database at version 4 enters at case 4 and runs cases 4, 5 and 6; one at version 6
		// runs only the two creates.
		case 1:
			db.execSQL("ALTER TABLE " + GROUPS + " ADD COLUMN " + GROUP_OWNER);
		case 2:
			db.execSQL("ALTER TABLE " + GROUPS + " ADD COLUMN " + GROUP_TYPE);
		case 3:
			db.execSQL("ALTER TABLE " + Friends + " ADD COLUMN " + UNREAD_MESSAGE_COUNT);
		case 4:
			// ADD COLUMN appends at the end of the table, so on upgraded databases the location
			// string still comes fifth, matching MESSAGE_CREATE.
			db.execSQL("ALTER TABLE " + MESSAGE + " ADD COLUMN " +MESSAGE_LOCATIONSTR);
		case 5:
			db.execSQL("ALTER TABLE " + GROUPS + " ADD COLUMN " + UNREAD_MESSAGE_COUNT);
		case 6:
			// Unlike the ALTER TABLE steps above, these statements use IF NOT EXISTS and succeed
			// when the tables are already there.
			db.execSQL(SERVICE_GROUP_CREATE);
			db.execSQL(MANUAL_GROUP_USER);
		}
	}
}
