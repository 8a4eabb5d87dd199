/*
 * Keeps a local database of friends, online peers, manual groups and service groups in step with
 * the phone's address book and a web service, and answers lookups over that data for a SIP-based
 * messaging client. Most helpers open one database operations object, read or write, and close it
 * again before returning. The refresh methods block on futures returned by WsConnector, then
 * rewrite local tables from the JSON or status string they get back. Address-book numbers pass
 * through fixcountrycode before being compared with stored friend numbers, so both sides must use
 * the same international form.
 */
package com.normetix.widgets;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Toast;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.Contact;
import com.nortarex.models.Group;
import com.nortarex.models.ServerContact;
import com.normetix.db.ConfigurationsOperations;
import com.normetix.db.FriendOperations;
import com.normetix.db.ManualGroupOperations;
import com.normetix.db.ManualGroupUserOperations;
import com.normetix.db.OnlineListOperation;
import com.normetix.db.ServerContactOperations;
import com.normetix.db.ServiceGroupOperations;
import com.normetix.service.MessageService;
import com.normetix.service.SipService;
import com.normetix.utils.Variables;
import com.normetix.utils.contacts.ContactsWrapper;
import com.normetix.ws.WsConnector;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ExecutionException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactsList {
	
	static boolean refreshing = false;
	
	public static Context mcontext;
	
	public static boolean initialized = false;

	public static void initialize(Context context) {
				
		Thread t = new Thread("CheckOnlineList") {
			public void run() {
			}
		};
		
		t.start();
	}
	
	/**
	 * Rebuilds the friends table from the address book on a worker thread named RefreshFriends.
	 * All phone numbers go to the status service in one request, and the reply is read as one
	 * character per address-book row, where '1' marks a number to add or update.
	 */
	public static void refreshFriends(final Context context, boolean nothread, boolean nojoin) {
		Thread freshFriends = new Thread("RefreshFriends") {
			@Override
			public void run() {
				// Old friends whose stored name contains a plus sign are collected here; those not
				// matched again in the address book are kept by the final deletion pass.
				ArrayList<String> unknownUsers = new ArrayList<String>();
				cursor = ContactsWrapper.getInstance().getContactsPhones(context);
				String number = "";

				FriendOperations fo = new FriendOperations(context);
				fo.open();

				// oldFriendsNumbers holds the numbers of oldFriends at the same indexes; each
				// removal below takes the same index from both lists so the two stay aligned.
				List<String> oldFriendsNumbers = new ArrayList<String>();
				List<Contact> oldFriends = fo.getFriendsAsObject(context);
				for (Contact contact : oldFriends) {
					oldFriendsNumbers.add(contact.getNumber());
					if (contact.getName().contains("+")) {
						unknownUsers.add(contact.getNumber());
					}
				}

				// Joins the normalized numbers with '%' and adds no separator after the last row,
				// e.g. rows "0532 123 45 67" and "+44 20 7123 4567" give
				// "+905321234567%+442071234567".
				while (cursor.moveToNext()) {
					String num = cursor.getString(2).replace(" ", "");
					String name = cursor.getString(3);
					if (cursor.isLast()) {
						number += fixcountrycode(num, context);
					} else {
						number += fixcountrycode(num, context) + "%";
					}
				}
				// Removes the Unicode replacement character U+FFFD from the joined string before
				// it is sent.
				number = number.replace("\ufffd", "");
				WsConnector wsc = new WsConnector();

				String result = null;
				try {
					// Blocks this worker thread until the status request completes; on
					// interruption or failure result stays null, which skips both the update loop
					// and the deletion pass.
					result = wsc.checkStatus(number).get();
				} catch (InterruptedException e) {
					e.printStackTrace();
				} catch (ExecutionException e) {
					e.printStackTrace();
				}
				if (result != null) {
					// The reply is consumed by position: character i describes cursor row i, so
					// the cursor is rewound and advanced once per character in the same order used
					// to build the request. E.g. reply "010" with three rows adds or updates only
					// the second row's number.
					cursor.moveToFirst();

					for (int i = 0; i < result.toCharArray().length; i++) {
						String num = cursor.getString(2).replace(" ", ""); // number
						String name = cursor.getString(3);
						if (result.toCharArray()[i] == '1') {
							// hasPhoto starts true and is cleared when the Data query gives no
							// cursor, no photo row, or a row whose first column is the text "0"; a
							// null first column leaves it true.
							boolean hasPhoto = true;
							Cursor photoCursor = context.getContentResolver()
									.query(ContactsContract.Data.CONTENT_URI, null,
											"contact_id=" + cursor.getLong(cursor.getColumnIndex("contact_id"))
													+ " AND mimetype='vnd.android.cursor.item/photo'",
											null, null);
							if (photoCursor != null) {
								if (!photoCursor.moveToFirst()) {
									hasPhoto = false; // has no pic
								}
							} else {
								hasPhoto = false; // has no pic
							}
							if (photoCursor != null) {
								if (!(photoCursor.getCount() == 0)) {
									if (photoCursor.getString(0) == null) {

									} else {
										if (photoCursor.getString(0).equals("0")) {
											hasPhoto = false;
										}
									}
								}
							}

							// When a photo exists, the stored path is the contact's content URI
							// with the photo directory appended; otherwise an empty string is
							// stored.
							Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
									cursor.getLong(cursor.getColumnIndex("contact_id")));

							photoCursor.close();

							String pathPhoto = "";
							if (hasPhoto == true)
								pathPhoto = Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY)
										.toString();

							// A number found again is no longer unknown, so it is taken out of the
							// keep-list.
							if (unknownUsers.contains((fixcountrycode(num, context))))
								unknownUsers.remove(unknownUsers.indexOf(fixcountrycode(num, context)));

							// Existing friend: name and photo are refreshed from the address book,
							// the row is updated, and the entry leaves both old lists, marking it
							// as seen so it is not deleted below. New number: inserted as a
							// friend.
							if (oldFriendsNumbers.contains((fixcountrycode(num, context)))) {
								oldFriends.get(oldFriendsNumbers.indexOf(fixcountrycode(num, context))).setName(name);
								oldFriends.get(oldFriendsNumbers.indexOf(fixcountrycode(num, context)))
										.setContactPhotoUri(pathPhoto);
								fo.updateFriend(
										oldFriends.get(oldFriendsNumbers.indexOf(fixcountrycode(num, context))));
								oldFriends.remove(oldFriendsNumbers.indexOf(fixcountrycode(num, context)));
								// remove(Object) drops the first equal string, which is the same
								// index indexOf found above, so both lists stay aligned.
								oldFriendsNumbers.remove(fixcountrycode(num, context));
							} else {
								fo.addFriend(fixcountrycode(num, context), name, pathPhoto);
							}
						}

						cursor.moveToNext();
					}
				}
				cursor.close();

				// The built-in contact is added after every refresh, whatever the service replied.
				fo.addFriend(Variables.TALRATRA_CONTACT_NUMBER, Variables.TALRATRA_CONTACT_NAME, "");
				// Delete old friends that were not found again, except unknown users and the built-in contact;
				// none when the status request gave no answer
				for (Contact contact : oldFriends) {
					if (result != null && !unknownUsers.contains(contact.getNumber()) && !contact.getNumber().equals(Variables.TALRATRA_CONTACT_NUMBER)) {
						fo.deleteFriend(contact.getNumber());
					}
				}

				fo.close();
			}

			// Local variant of the static checkNumber without the country-code step: parentheses
			// are stripped and inputs shorter than three characters become an empty string.
			public String checkNumber(String toCall) {
				ConfigurationsOperations co = new ConfigurationsOperations(context);
				co.open();
				String s = toCall.replace("(", "").replace(")", "");
				if (s.length() < 3)
					s = "";
				co.close();
				return s;
			}
		};

		FriendOperations fo = new FriendOperations(context);
		fo.open();

		// With nojoin true the caller returns right after starting the thread; otherwise join
		// makes the caller wait until the friends table is rewritten. An interrupt during the wait
		// is printed and the method returns without waiting further.
		if (nojoin) {
			freshFriends.start();
			fo.close();
		} else {
			freshFriends.start();
			try {
				freshFriends.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			fo.close();
		}

	}

	/**
	 * Adds the number as a friend with an empty photo path only when it is not already among the
	 * stored friend numbers, so repeated calls do not duplicate it.
	 */
	public static void addACFriend(String number, String name, Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		List<String> list = fo.getAllFriendsNumber(context);
		if (!list.contains(number)) {
			fo.addFriend(number, name, "");
		}
		fo.close();
	}

	/**
	 * Same guard for the online list: a number already present is not added again.
	 */
	public static void addOnlineList(String number, Context context) {
		OnlineListOperation olo = new OnlineListOperation(context);
		olo.open();
		List<String> list = olo.getAllOnline();
		if (!list.contains(number)) {
			olo.addOnline(number);
		}
		olo.close();
	}

	/**
	 * Deletes the number only when it is currently in the online list.
	 */
	public static void removeFromOnlineList(String number, Context context) {
		OnlineListOperation olo = new OnlineListOperation(context);
		olo.open();
		List<String> list = olo.getAllOnline();
		if (list.contains(number)) {
			olo.deleteOnline(number);
		}
		olo.close();
	}

	/**
	 * Empties the whole online list.
	 */
	public static void restoreOnlineList(Context context) {
		OnlineListOperation olo = new OnlineListOperation(context);
		olo.open();
		olo.deleteAllOnline();
		olo.close();
	}

	/**
	 * Sends the fixed departure text to each number on the online list from a separate thread and
	 * joins it, so the caller blocks until every send has been tried. The list is read on the
	 * calling thread first and captured as final for the worker.
	 */
	public static void whiskAway(Context ctxt) {
		OnlineListOperation olo = new OnlineListOperation(ctxt);
		olo.open();
		final ArrayList<String> onlList = (ArrayList<String>) olo.getAllOnline();
		olo.close();
		Thread thr = new Thread("WhiskAway") {
			@Override
			public void run() {
				MessageService ms = new MessageService();
				for (int i = 0; i < onlList.size(); i++) {
					try {
						// A SameThreadException for one recipient is printed and the loop goes on
						// with the next number.
						ms.sendMessage(onlList.get(i), "NortaRex%%%IHAVEGONE");
					} catch (SipService.SameThreadException e) {
						e.printStackTrace();
					}
				}
			}

		};
		thr.start();
		try {
			thr.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Same broadcast as whiskAway, performed directly on the calling thread with no worker or
	 * join.
	 */
	public static void whiskAwayThreadless(Context ctxt) {
		OnlineListOperation olo = new OnlineListOperation(ctxt);
		olo.open();
		final ArrayList<String> onlList = (ArrayList<String>) olo.getAllOnline();
		olo.close();

		MessageService ms = new MessageService();
		for (int i = 0; i < onlList.size(); i++) {
			try {
				ms.sendMessage(onlList.get(i), "NortaRex%%%IHAVEGONE");
			} catch (SipService.SameThreadException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Normalizes a dialled number with a fixed country code of 90: parentheses are removed, input
	 * shorter than three characters becomes "", a number starting with "+" is kept, a leading 0
	 * gets "+9" in front and any other number gets "+90". E.g. "(0532)1234567" gives
	 * "+905321234567", and "5321234567" gives the same. Spaces are not removed here, so callers
	 * strip them first.
	 */
	public static String checkNumber(String toCall) {
		String mcc = "90";
		String s = toCall.replace("(", "").replace(")", "");
		if (s.length() < 3)
			s = "";
		else if (mcc.equals("90")) {
			if (!(s.substring(0, 3).equals("+90")) && !(s.substring(0, 1).equals("+")))
				if (s.substring(0, 1).equals("0"))
					s = "+9" + s;
				else
					s = "+90" + s;
		} else if (!(mcc.equals("90")) && !(s.substring(0, 1).equals("+"))) {
			s = "+" + mcc + s;
		}
		return s;
	}
	

	/**
	 * Returns the stored friend numbers; the cast requires the operations layer to hand back an
	 * ArrayList.
	 */
	public static ArrayList<String> getACFriends(Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		ArrayList<String> list = (ArrayList<String>) fo.getAllFriendsNumber(context);
		
		fo.close();
		return list;
	}

	public static ArrayList<Contact> getACFriendsAsObject(Context context) {

		FriendOperations fo = new FriendOperations(context);
		fo.open();

		ArrayList<Contact> list = fo.getFriendsAsObject(context);

		fo.close();

		return list;

	}
	
	/**
	 * Merges active friends with manual groups, each group wrapped as a Contact whose last
	 * constructor flag is true, into one list sorted by last connection date, newest first.
	 */
	public static ArrayList<Contact> getActiveContacts(Context context) {
		ManualGroupOperations go = new ManualGroupOperations(context);
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		go.open();
		ArrayList<Contact> friends = fo.getActiveFriendsAsObject(context);
		ArrayList<Group> manualGroups = go.getManualGroups();
		for (int j = 0; j < manualGroups.size(); j++) {
			Group group = manualGroups.get(j);
			friends.add(new Contact(group.getName(), group.getNumber(), group.getLastMessageSummary(),
					group.getLastConnectionDate(), group.getAvatar(), group.getUnReadMessageCount(), true));
		}
		
		Collections.sort(friends, new Comparator<Contact>(){

			@Override
			public int compare(Contact c1, Contact c2) {
				// Dates are compared as text built by StringBuilder.append, so a null date becomes
				// "null"; negating the case-insensitive comparison gives descending order, e.g.
				// "2016" before "2015".
				String c1d = new StringBuilder().append(c1.getLastConnectionDate()).toString();
				
				String c2d = new StringBuilder().append(c2.getLastConnectionDate()).toString();
				return -(c1d.compareToIgnoreCase(c2d));
			}
			
		});

		fo.close();
		go.close();
		
		return friends;
	}
	
	public static Contact getFriend(Context context, String num) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();
		Contact result = fo.getFriendByNumber(context, num);
		fo.close();
		return result;
	}
	
	public static void updateFriend(Context context, Contact contact) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();
		fo.updateFriend(contact);
		fo.close();
	}
	
	public static void updateGroup(Context context, Group group) {
		ManualGroupOperations go = new ManualGroupOperations(context);
		go.open();
		go.updateGroup(group);
		go.close();
	}

	/**
	 * The initial empty list is replaced by the one read from the online table.
	 */
	public static ArrayList<String> getOnlineList(Context context) {
		OnlineListOperation olo = new OnlineListOperation(context);
		ArrayList<String> list = new ArrayList<String>();
		olo.open();
		list = (ArrayList<String>) olo.getAllOnline();
		olo.close();
		return list;
	}

	/**
	 * Returns every address-book number normalized with fixcountrycode and joined by commas with
	 * no trailing comma; an empty address book gives "". Assigns the shared static cursor.
	 */
	public static String getPhoneContactNumbers(Context context) {
		cursor = ContactsWrapper.getInstance().getContactsPhones(context);
		String numbers = "";
		while (cursor.moveToNext()) {
			String num = cursor.getString(2).replace(" ", ""); // number

			if (cursor.isLast()) {
				numbers += fixcountrycode(num, context);
			} else {
				numbers += fixcountrycode(num, context) + ",";
			}
		}
		return numbers;
	}

	/**
	 * Address-book cursor shared by refreshFriends and getPhoneContactNumbers; each of those calls
	 * replaces it with a fresh query.
	 */
	public static Cursor cursor;
	public static ArrayList<String> onlineList = new ArrayList<String>();

	/**
	 * Builds an in-memory cursor with the address-book column names, keeping only rows whose
	 * number (spaces removed, then checkNumber) is a stored friend. Rows are de-duplicated on the
	 * value in column 3, so only the first row with each value survives; seven columns are copied
	 * per row.
	 */
	public static Cursor getACFriendsCursor(Context context) {
		Cursor c = ContactsWrapper.getInstance().getContactsPhones(context);
		ArrayList<String> ACFList = getACFriends(context);
		String[] colNames = c.getColumnNames();
		MatrixCursor newCursor = new MatrixCursor(colNames);
		ArrayList<String> newACList = new ArrayList<String>();
		if (c.moveToFirst()) {
			do {
				if (ACFList.contains(checkNumber(c.getString(2).replace(" ", "")))) {
					if (!newACList.contains(c.getString(3))) {
						newCursor.addRow(new Object[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3),
								c.getString(4), c.getString(5), c.getString(6) });
						newACList.add(c.getString(3));
					}
				}
			} while (c.moveToNext());

		}
		return newCursor;
	}

	/**
	 * Same filter over a contact search for the constraint; here column 3 supplies both the number
	 * tested and the de-duplication key, and six columns are copied per row.
	 */
	public static Cursor getACFriendsCursor(Context context, CharSequence constraint) {
		Cursor c = ContactsWrapper.getInstance().searchContact(context, constraint);
		ArrayList<String> ACFList = getACFriends(context);
		String[] colNames = c.getColumnNames();
		MatrixCursor newCursor = new MatrixCursor(colNames);
		ArrayList<String> newACList = new ArrayList<String>();
		if (c.moveToFirst()) {
			do {
				if (ACFList.contains(checkNumber(c.getString(3).replace(" ", "")))) {
					if (!newACList.contains(c.getString(3))) {
						newCursor.addRow(new Object[] { c.getString(0), c.getString(1), c.getString(2), c.getString(3),
								c.getString(4), c.getString(5) });
						newACList.add(c.getString(3));
					}
				}
			} while (c.moveToNext());
		}

		return newCursor;
	}

	/**
	 * Resolves a display name by checking, in order, friends, server contacts, manual group
	 * members, manual groups and service groups, returning the first match. The user wall number
	 * maps to a fixed label, and a number found nowhere is returned unchanged.
	 */
	public static String getName(String number, Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		Cursor cursor = fo.getAllFriends();
		while (cursor.moveToNext()) {
			// In the friends cursor, column 0 is the number and column 1 the name; the comparison
			// is exact, with no normalization.
			if (cursor.getString(0).equals(number)) {
				fo.close();
				return cursor.getString(1);
			}
		}
		fo.close();

		ServerContactOperations sco = new ServerContactOperations(context);
		sco.open();

		ArrayList<ServerContact> serverContacts = sco.getAllServerContacts();
		sco.close();
		for (ServerContact serverContact : serverContacts) {
			if (serverContact.getNumber().equals(number))
				return serverContact.getName();
		}
		
		ManualGroupUserOperations mguo = new ManualGroupUserOperations(context);
		mguo.open();
		
		ArrayList<ServerContact> manualGroupUsers = mguo.getAllServerContacts();
		mguo.close();
		for (ServerContact manualUser : manualGroupUsers) {
			if (manualUser.getNumber().equals(number))
				return manualUser.getName();
		}
		
		ManualGroupOperations go = new ManualGroupOperations(context);
		go.open();
		
		ArrayList<Group> groups = go.getAllGroupsWithNoHierarchy();
		go.close();
		for (Group group : groups) {
			if (group.getNumber().equals(number))
				return group.getName();
		}
		
		ServiceGroupOperations sgo = new ServiceGroupOperations(context);
		sgo.open();
		
		ArrayList<Group> services = sgo.getAllGroupsWithNoHierarchy();
		sgo.close();
		for (Group serviceGroup : services) {
			if (serviceGroup.getNumber().equals(number))
				return serviceGroup.getName();
		}
		

		if (Variables.USER_WALL_NUMBER.equals(number)) {
			return "Duvar";
		}

		return number;
	}

	/**
	 * True when a stored friend row has exactly this number in column 0; no normalization is
	 * applied, so callers must pass the stored form.
	 */
	public static boolean isAcFriend(String number, Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		Cursor cursor = fo.getAllFriends();
		while (cursor.moveToNext()) {
			if (cursor.getString(0).equals(number)) {
				fo.close();
				return true;
			}

		}
		fo.close();
		return false;
	}

	/**
	 * Returns column 2 of the matching friend row as the photo path, or null when that path is the
	 * empty string or the number is not a friend.
	 */
	public static String getPhotoPath(String number, Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		Cursor cursor = fo.getAllFriends();
		while (cursor.moveToNext()) {
			if (cursor.getString(0).equals(number)) {
				fo.close();
				if (!cursor.getString(2).equals(""))
					return cursor.getString(2);
				else
					return null;
			}

		}
		fo.close();
		return null;
	}

	/**
	 * E.g. "+905321234567" becomes "sip:+905321234567@" followed by Variables.SERVER_URL.
	 */
	public static String normalizeNumber(String number) {
		String normalizedNumber = "sip:" + number + "@" + Variables.SERVER_URL;
		return normalizedNumber;

	}

	/**
	 * Inverse of normalizeNumber: takes the text between the first ':' and the following '@', e.g.
	 * "sip:123@host:5060" gives "123". Input without ':' makes index 1 out of range and throws
	 * ArrayIndexOutOfBoundsException.
	 */
	public static String deNormalizeNumber(String number) {
		String deNormalizedNumber = number.split(":")[1].split("@")[0];
		return deNormalizedNumber;

	}

	/**
	 * Finds the first phone row whose display name equals name, then that contact's photo row;
	 * returns the contact URI with the photo directory appended when the photo row's first column
	 * is not "0", otherwise null.
	 */
	public static Uri getContactPhotoByName(Context context, String name) {

		Cursor cur = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
				"display_name = ?", new String[] { name }, null);

		if (cur != null) {
			if (cur.moveToFirst()) {
				// get the contact's information
				Cursor photoCursor = context.getContentResolver()
						.query(ContactsContract.Data.CONTENT_URI, null,
								"contact_id=" + cur.getLong(cur.getColumnIndex("contact_id"))
										+ " AND mimetype='vnd.android.cursor.item/photo'",
								null, null);
				// if the user has a photo
				if (photoCursor != null) {
					if (photoCursor.moveToFirst()) {
						// get the user's photo
						String photo = photoCursor.getString(0);
						if (!photo.equals("0")) {
							// get the contact id from the Cursor
							Uri person = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI,
									cur.getLong(cur.getColumnIndex("contact_id")));

							cur.close();
							photoCursor.close();

							return Uri.withAppendedPath(person, ContactsContract.Contacts.Photo.CONTENT_DIRECTORY);
						}
					}
				}
			}
		}

		return null;
	}
	
	/**
	 * Downloads manual groups, upserts each with type "2" and parent 0, then downloads the members
	 * of the collected ids into the member table. A null reply leaves both tables untouched; an
	 * error partway leaves whatever was written before it.
	 */
	public static void refreshManualGroups(Context context) {

		WsConnector wscManual = new WsConnector();

		String resultManualGroup = null;
		try {
			resultManualGroup = wscManual.getManuelGroup().get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		if (resultManualGroup != null) {
			ManualGroupOperations go = new ManualGroupOperations(context);
			go.open();
			
			ManualGroupUserOperations mguo = new ManualGroupUserOperations(context);
			mguo.open();
			
			// Members are cleared up front while groups are only added or updated, so a group
			// absent from the reply stays in its table.
			mguo.deleteAllServerContacts();
			
			try {
				JSONObject manualGroups = new JSONObject(resultManualGroup);
				if (manualGroups.isNull("manuelGroup")) {
					return;
				}
				JSONArray groupArray = manualGroups.getJSONArray("manuelGroup");
				String groupIds = "";
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject group = (JSONObject) groupArray.get(i);
					int id = 0;
					String groupType = "2";
					String name = null;
					String iconString = null;
					String owner = null;
					if (!group.isNull("groupid"))
						id = group.getInt("groupid");
					if (!group.isNull("groupname"))
						name = group.getString("groupname");
					if (!group.isNull("icon"))
						iconString = group.getString("icon");
					if (!group.isNull("owner"))
						owner = group.getString("owner");
					// Ids are joined by commas, e.g. groups 4, 7 and 12 give "4,7,12", which
					// becomes the argument of the member request.
					if (i == 0)
						groupIds += id;
					else
						groupIds += "," + id;
					
					go.addOrUpdateGroup(id, name, 0, iconString, owner, groupType);
				}
				WsConnector wscManualUsers = new WsConnector();

				String resultManualGroupUsers = wscManualUsers.getManualGroupUsers(groupIds).get();
				JSONObject manualGroupUsers = new JSONObject(resultManualGroupUsers);
				if (manualGroupUsers.isNull("serverGroupUsers")) {
					return;
				}
				JSONArray userArray = manualGroupUsers.getJSONArray("serverGroupUsers");
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject user = (JSONObject) userArray.get(i);
					String number = null, firstname = null, lastname = null, icon = null, nick = null, groupid = null;
					if (!user.isNull("phoneNo"))
						number = user.getString("phoneNo");
					if (!user.isNull("firstName"))
						firstname = user.getString("firstName");
					if (!user.isNull("lastName"))
						lastname = user.getString("lastName");
					if (!user.isNull("icon"))
						icon = user.getString("icon");
					if (!user.isNull("nickName"))
						nick = user.getString("nickName");
					if (!user.isNull("groupId"))
						groupid = user.getString("groupId");

					// A missing first or last name is joined as the text "null", e.g. only a first
					// name "Ali" is stored as "Ali null".
					mguo.addServerContact(number, firstname + " " + lastname, icon, nick,
							Integer.parseInt(groupid));
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Downloads details of the joined service groups and replaces the service group and server
	 * contact tables with the reply; a null reply leaves both untouched.
	 */
	public static void refreshServices(Context context) {
		WsConnector wscServer = new WsConnector();
		
		String resultServerGroupDetay = null;
		AppDefault ad = new AppDefault(context);
		try {
			resultServerGroupDetay = wscServer.getServerGroupDetay(ad.getJoinedServerGroups()).get();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		}
		if (resultServerGroupDetay != null) {
			ServiceGroupOperations go = new ServiceGroupOperations(context);
			go.open();
			
			// Both tables are emptied before parsing, so a return on a missing "serverGroups" or
			// "serverGroupUsers" key leaves them empty or only partly filled.
			go.deleteAllServerContacts();
			
			ServerContactOperations sco = new ServerContactOperations(context);
			sco.open();
			
			sco.deleteAllServerContacts();
			try {
				JSONObject serverGroups = new JSONObject(resultServerGroupDetay);
				if (serverGroups.isNull("serverGroups")) {
					return;
				}
				JSONArray groupArray = serverGroups.getJSONArray("serverGroups");
				String groupIds = "";
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject group = (JSONObject) groupArray.get(i);
					int id = 0;
					String groupType = "0";
					String name = null;
					String iconString = null;
					String owner = null;
					String parentGroupId = "0";
					if (!group.isNull("groupid"))
						id = group.getInt("groupid");
					if (!group.isNull("groupname"))
						name = group.getString("groupname");
					if (!group.isNull("icon"))
						iconString = group.getString("icon");
					// groupType comes from "ispublic" (default "0") and the parent id from
					// "parentGroupId" (default "0"); owner is never read from the reply and stays
					// null.
					if (!group.isNull("ispublic"))
						groupType = group.getString("ispublic");
					if (!group.isNull("parentGroupId"))
						parentGroupId = group.getString("parentGroupId");
					if (i == 0)
						groupIds += id;
					else
						groupIds += "," + id;

					go.addServiceGroup(id, name, Integer.parseInt(parentGroupId), iconString, owner, groupType);
				}
				WsConnector wscServerUsers = new WsConnector();

				// Service group members are fetched with the same getManualGroupUsers request,
				// keyed by the comma-joined ids built above.
				String resultServerGroupUsers = wscServerUsers.getManualGroupUsers(groupIds).get();
				JSONObject serverGroupUsers = new JSONObject(resultServerGroupUsers);
				if (serverGroupUsers.isNull("serverGroupUsers")) {
					return;
				}
				JSONArray userArray = serverGroupUsers.getJSONArray("serverGroupUsers");
				for (int i = 0; i < userArray.length(); i++) {
					JSONObject user = (JSONObject) userArray.get(i);
					String number = null, firstname = null, lastname = null, icon = null, nick = null, groupid = null;
					
					if (!user.isNull("phoneNo"))
						number = user.getString("phoneNo");
					if (!user.isNull("firstName"))
						firstname = user.getString("firstName");
					if (!user.isNull("lastName"))
						lastname = user.getString("lastName");
					if (!user.isNull("icon"))
						icon = user.getString("icon");
					if (!user.isNull("nickName"))
						nick = user.getString("nickName");
					if (!user.isNull("groupId"))
						groupid = user.getString("groupId");
					
					sco.addServerContact(number, firstname + " " + lastname, icon, nick,
							Integer.parseInt(groupid));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
		
	}
	
	/**
	 * Instance method returning the service groups stored locally.
	 */
	public ArrayList<Group> getServiceGroups(Context context) {
		ServiceGroupOperations go = new ServiceGroupOperations(context);
		go.open();

		ArrayList<Group> contacts = go.getAllServerGroups();
		go.close();

		return contacts;
	}
	
	/**
	 * Service groups come first, then manual groups are appended to the same list.
	 */
	public ArrayList<Group> getAllGroups(Context context) {
		ServiceGroupOperations sgo = new ServiceGroupOperations(context);
		sgo.open();

		ArrayList<Group> contacts = sgo.getAllGroups();
		sgo.close();
		
		ManualGroupOperations mgo = new ManualGroupOperations(context);
		mgo.open();
		contacts.addAll(mgo.getAllGroups());
		mgo.close();

		return contacts;
	}
	
	/**
	 * Looks the id up among service groups first, then manual groups, and returns the matching
	 * prefix plus the id, e.g. service group 12 gives SERVICE_GROUP_NUMBER_PREFIX followed by
	 * "12". Returns null when neither table has it; an id in both resolves to the service form.
	 */
	public static String getGroupNumberById(Context context, int id) {
		ServiceGroupOperations sgo = new ServiceGroupOperations(context);
		sgo.open();

		Group group = sgo.getServiceGroupById(id);
		sgo.close();
		String number;
		if (group != null) {
			number = Variables.SERVICE_GROUP_NUMBER_PREFIX + group.getId();
		} else {
			ManualGroupOperations mgo = new ManualGroupOperations(context);
			mgo.open();
			
			group = mgo.getManualGroupById(id);
			mgo.close();
			number = null;
			
			if (group != null) {
				number = Variables.MANUAL_GROUP_NUMBER_PREFIX + group.getId();
			}
		}
		
		return number;
	}
	
	/**
	 * Inverse of getGroupNumberById: removes the prefix, parses the rest as the id and returns it
	 * when that group exists, otherwise -1. The service prefix is tested first, with contains
	 * rather than a start match; a remainder that is not an integer throws NumberFormatException.
	 */
	public static int getGroupIdByNumber(Context context, String number) {
		if (number.contains(Variables.SERVICE_GROUP_NUMBER_PREFIX)) {
			ServiceGroupOperations sgo = new ServiceGroupOperations(context);
			sgo.open();
			
			Group group = sgo.getServiceGroupById(Integer.parseInt(number.replace(Variables.SERVICE_GROUP_NUMBER_PREFIX, "")));
			if (group != null) {
				return Integer.parseInt(number.replace(Variables.SERVICE_GROUP_NUMBER_PREFIX, ""));
			} else {
				sgo.close();				
			}
		} else if (number.contains(Variables.MANUAL_GROUP_NUMBER_PREFIX)) {
			ManualGroupOperations mgo = new ManualGroupOperations(context);
			mgo.open();
			
			Group group = mgo.getManualGroupById(Integer.parseInt(number.replace(Variables.MANUAL_GROUP_NUMBER_PREFIX, "")));
			mgo.close();
			if (group != null) {
				return Integer.parseInt(number.replace(Variables.MANUAL_GROUP_NUMBER_PREFIX, ""));
			}
		}
		return -1;
	}
	
	/**
	 * Linear search on group number, over service groups and then manual groups; null when neither
	 * has a match.
	 */
	public Group searchGroupByNumber(Context context, String number) {
		
		ServiceGroupOperations sgo = new ServiceGroupOperations(context);
		sgo.open();

		ArrayList<Group> contacts = sgo.getAllGroups();
		sgo.close();
		
		for (Group group : contacts) {
			if (group.getNumber().equals(number))
				return group;
		}
		
		ManualGroupOperations mgo = new ManualGroupOperations(context);
		mgo.open();
		
		contacts = mgo.getAllGroups();
		mgo.close();
		for (Group group : contacts) {
			if (group.getNumber().equals(number))
				return group;
		}
		return null;
	}
	
	public ArrayList<ServerContact> getServerContacts(Context context) {
		ServerContactOperations sco = new ServerContactOperations(context);
		sco.open();

		ArrayList<ServerContact> contacts = sco.getAllServerContacts();
		sco.close();

		return contacts;
	}
	
	/**
	 * Builds a two-level tree: each server contact other than the user's own number becomes a
	 * level-1 child of the service group whose id equals its groupId, or a level-2 child of a
	 * matching subgroup with the top group passed as parent. A top-level match ends the search for
	 * that contact; a subgroup match only ends the scan of that group's children.
	 */
	public ArrayList<Group> getServerContactsWithServerGroups(Context context) {
		ServerContactOperations sco = new ServerContactOperations(context);
		sco.open();

		ArrayList<ServerContact> contacts = sco.getAllServerContacts();
		sco.close();
		
		ArrayList<Group> groups = getServiceGroups(context);
		AppDefault ad = new AppDefault(context);
		String myNumber = ad.getMyNumber();
		for (ServerContact serverContact : contacts) {
			if (!serverContact.getNumber().equals(myNumber)) {
				for (int i = 0; i < groups.size(); i++) {
					if (serverContact.getGroupId() == groups.get(i).getId()) {
						// Child nodes get id -1 and carry the contact's name, nick, number and
						// avatar.
						groups.get(i).addChild(new Group(-1, serverContact.getName(), serverContact.getNick(), serverContact.getNumber(), serverContact.getAvatar(), 1, groups.get(i)));
						break;
					}
					for (int j = 0; j < groups.get(i).getChildList().size(); j++) {
						if (serverContact.getGroupId() == groups.get(i).getChildList().get(j).getId()) {
							groups.get(i).getChildList().get(j).addChild(new Group(-1, serverContact.getName(), serverContact.getNick(), serverContact.getNumber(), serverContact.getAvatar(), 2, groups.get(i)));
							break;
						}
					}
				}
			}
		}

		return groups;
	}
	
	/**
	 * Same tree as getServerContactsWithServerGroups, built from server contacts plus manual group
	 * members and attached to service plus manual groups.
	 */
	public ArrayList<Group> getServerContactsWithAllGroups(Context context) {
		ServerContactOperations sco = new ServerContactOperations(context);
		sco.open();

		ArrayList<ServerContact> contacts = sco.getAllServerContacts();
		sco.close();
		
		ManualGroupUserOperations mguo = new ManualGroupUserOperations(context);
		mguo.open();
		contacts.addAll(mguo.getAllServerContacts());
		mguo.close();
		
		ArrayList<Group> groups = getAllGroups(context);
		AppDefault ad = new AppDefault(context);
		String myNumber = ad.getMyNumber();
		for (ServerContact serverContact : contacts) {
			if (!serverContact.getNumber().equals(myNumber)) {
				for (int i = 0; i < groups.size(); i++) {
					if (serverContact.getGroupId() == groups.get(i).getId()) {
						groups.get(i).addChild(new Group(-1, serverContact.getName(), serverContact.getNick(), serverContact.getNumber(), serverContact.getAvatar(), 1, groups.get(i)));
						break;
					}
					for (int j = 0; j < groups.get(i).getChildList().size(); j++) {
						if (serverContact.getGroupId() == groups.get(i).getChildList().get(j).getId()) {
							groups.get(i).getChildList().get(j).addChild(new Group(-1, serverContact.getName(), serverContact.getNick(), serverContact.getNumber(), serverContact.getAvatar(), 2, groups.get(i)));
							break;
						}
					}
				}
			}
		}

		return groups;
	}

	/**
	 * Normalizes a number with the stored MCC: spaces and parentheses are removed, fewer than
	 * three characters gives "", a leading "+" or "00" is kept as is, an 11-character number
	 * starting "05" gets "+9" in front (e.g. "0532 123 45 67" gives "+905321234567"), and anything
	 * else gets the MCC string prepended unchanged.
	 */
	public static String fixcountrycode(String number, Context context) {
		String mcc = "";
		AppDefault ad = new AppDefault(context);
		mcc = ad.getMCC();
		String s = number.replace(" ", "").replace("(", "").replace(")", "");
		if (s.length() < 3)
			s = "";
		else if (s.substring(0, 1).equals("+") || s.substring(0, 2).equals("00")) {

		} else {
			if (s.substring(0, 2).equals("05") && s.length() == 11) {
				s = "+9" + s;
			} else {
				s = mcc + s;
			}
		}

		return s;
	}

	/**
	 * Delegates the keyword search to the friends store and closes it before returning the list.
	 */
	public static ArrayList<Contact> searchACFriendsAsObject(String keyword, Context context) {
		FriendOperations fo = new FriendOperations(context);
		fo.open();

		ArrayList<Contact> list = fo.searchFriendsAsObject(keyword, context);

		fo.close();

		return list;
	}
	
	/**
	 * Fetches the service group list from the web service and maps each entry to a Group numbered
	 * SERVICE_GROUP_NUMBER_PREFIX plus its id. Returns null when the reply is null, an empty list
	 * when the "serverGroup" key is missing or null, and the groups parsed so far when a request
	 * or JSON error occurs.
	 */
	public static ArrayList<Group> getServerGroupsMetadata() {
		ArrayList<Group> groups = new ArrayList<Group>();
		WsConnector wsc = new WsConnector();
		String groupResult;
		try {
			groupResult = wsc.getServerGroup().get();
			if (groupResult == null) {
				groups = null;
			} else {
				
				JSONObject serverGroups = new JSONObject(groupResult);
				if (serverGroups.isNull("serverGroup")) {
					return groups;
				}
				JSONArray groupArray = serverGroups.getJSONArray("serverGroup");
				String groupIds = "";
				for (int i = 0; i < groupArray.length(); i++) {
					JSONObject group = (JSONObject) groupArray.get(i);
					int id = 0;
					String groupType = "0";
					String name = null;
					String iconString = null;
					if (!group.isNull("groupid"))
						id = group.getInt("groupid");
					if (!group.isNull("groupname"))
						name = group.getString("groupname");
					if (!group.isNull("icon"))
						iconString = group.getString("icon");
					if (!group.isNull("ispublic"))
						groupType = group.getString("ispublic");
					String parentGroupId = "0";
					if (!group.isNull("parentGroupId"))
						parentGroupId = group.getString("parentGroupId");
					if (i == 0)
						groupIds += id;
					else
						groupIds += "," + id;
					
					Group serverGroup = new Group(id, name, name, Variables.SERVICE_GROUP_NUMBER_PREFIX + id, iconString, groupType);
					groups.add(serverGroup);
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return groups;
	}

	/**
	 * Serializes each stored friend as an object with "contactname" and "contactnumber"; an object
	 * whose put threw is still appended, possibly without those keys.
	 */
	public static JSONArray getACFriendsAsJSONArray(Context context) {

		JSONArray contacts = new JSONArray();
		ArrayList<Contact> friendList = ContactsList.getACFriendsAsObject(context);

		for (Contact contact : friendList) {

			JSONObject c = new JSONObject();
			try {
				c.put("contactname", contact.getName());
				c.put("contactnumber", contact.getNumber());

			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(context, "Error on initialize web client.", Toast.LENGTH_LONG);
			}
			contacts.put(c);
		}

		return contacts;

	}
	
}
