package com.normetix.utils.contacts;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract.CommonDataKinds.Phone;

/**
 * Reads the phone's contacts (ContactsContract phone rows).
 */
public class ContactsWrapper {

	private static ContactsWrapper instance;

	public static synchronized ContactsWrapper getInstance() {
		if (instance == null) {
			instance = new ContactsWrapper();
		}
		return instance;
	}

	// One row per phone number: _id, contact_id, number, display name, type, label, photo_id.
	public Cursor getContactsPhones(Context context) {
		return context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.CONTACT_ID, Phone.NUMBER, Phone.DISPLAY_NAME, Phone.TYPE, Phone.LABEL, Phone.PHOTO_ID },
				null, null, Phone.DISPLAY_NAME + " ASC");
	}

	// Phone rows whose name or number contains the text: _id, contact_id, display name, number, type, label.
	public Cursor searchContact(Context context, CharSequence constraint) {
		String like = "%" + constraint + "%";
		return context.getContentResolver().query(Phone.CONTENT_URI,
				new String[] { Phone._ID, Phone.CONTACT_ID, Phone.DISPLAY_NAME, Phone.NUMBER, Phone.TYPE, Phone.LABEL },
				Phone.DISPLAY_NAME + " LIKE ? OR " + Phone.NUMBER + " LIKE ?", new String[] { like, like },
				Phone.DISPLAY_NAME + " ASC");
	}
}
