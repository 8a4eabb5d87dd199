package com.normetix.api;

import android.net.Uri;

public class SipManager {
	public static final String ACTION_SIP_REQUEST_RESTART = "com.normetix.service.ACTION_SIP_REQUEST_RESTART";
	public static final String ACTION_MESSAGE_RECEIVED = "com.normetix.service.MESSAGE_RECEIVED";
	public static final String EXTRA_SENDER = "sender";
	public static final String EXTRA_BODY = "body";
	public static final String PERMISSION_USE_SIP = "android.permission.USE_SIP";

	public static final Uri CALLLOG_URI = Uri.parse("content://com.normetix.db/calllogs");
	public static final Uri FILTER_URI = Uri.parse("content://com.normetix.db/outgoing_filters");
}
