package com.normetix.models;

import android.content.Context;

import com.normetix.api.SipUri;
import com.normetix.widgets.ContactsList;

public class CallerInfo {
	public String name;
	public boolean contactExists;

	// sipUri may be a full URI ("<sip:n@host>") or a bare number
	public static CallerInfo getCallerInfoFromSipUri(Context ctx, String sipUri) {
		CallerInfo info = new CallerInfo();
		String number = SipUri.getDisplayedSimpleContact(sipUri);
		info.name = ContactsList.getName(number, ctx);
		info.contactExists = info.name != null && !info.name.equals(number);
		return info;
	}
}
