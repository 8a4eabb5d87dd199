package com.normetix.api;

import android.net.Uri;

public class SipUri {

	// user part of a sip URI, "+" kept as is
	public static String encodeUser(String user) {
		return Uri.encode(user, "&=+$,;?/");
	}

	// "Name" <sip:n@host> -> sip:n@host
	public static String getCanonicalSipContact(String sipContact) {
		int start = sipContact.indexOf('<');
		int end = sipContact.indexOf('>', start + 1);
		if (start >= 0 && end > start) {
			return sipContact.substring(start + 1, end);
		}
		return sipContact.trim();
	}

	// "Name" <sip:n@host> -> n
	public static String getDisplayedSimpleContact(String sipContact) {
		String contact = getCanonicalSipContact(sipContact).replaceFirst("^sips?:", "");
		int at = contact.indexOf('@');
		if (at >= 0) {
			contact = contact.substring(0, at);
		}
		return Uri.decode(contact);
	}
}
