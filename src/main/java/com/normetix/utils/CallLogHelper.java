package com.normetix.utils;

import android.content.ContentValues;
import android.content.Context;
import android.provider.CallLog;

import com.normetix.widgets.ContactsList;

public class CallLogHelper {

	/**
	 * Row for SipManager.CALLLOG_URI. type 0 = incoming, 1 = outgoing; number is stored as
	 * "sip:n@S" so both the bare and the full number find it with LIKE.
	 */
	public static ContentValues logValuesForTranslateCall(Context ctx, String number, long when, int type) {
		ContentValues cv = new ContentValues();
		cv.put("number", ContactsList.normalizeNumber(number));
		cv.put("date", when);
		cv.put("duration", 0);
		cv.put("type", type == 0 ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.OUTGOING_TYPE);
		return cv;
	}
}
