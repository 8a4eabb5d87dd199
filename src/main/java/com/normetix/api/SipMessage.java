package com.normetix.api;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

/**
 * One row of the message provider. Outgoing rows have sender "SELF".
 */
public class SipMessage {
	public static final Uri MESSAGE_URI = Uri.parse("content://com.normetix.db/messages");
	public static final Uri THREAD_ID_URI_BASE = Uri.parse("content://com.normetix.db/thread");

	public static final String FIELD_ID = "id";
	public static final String FIELD_FROM = "sender";
	public static final String FIELD_TO = "receiver";
	public static final String FIELD_CONTACT = "contact";
	public static final String FIELD_BODY = "body";
	public static final String FIELD_MIME_TYPE = "mime_type";
	public static final String FIELD_TYPE = "type";
	public static final String FIELD_DATE = "date";
	public static final String FIELD_STATUS = "status";
	public static final String FIELD_READ = "read";
	public static final String FIELD_FROM_FULL = "full_sender";

	public static final int MESSAGE_TYPE_INBOX = 1;
	public static final int MESSAGE_TYPE_SENT = 2;

	private long id = -1;
	private String from;
	private String to;
	private String contact;
	private String body;
	private String mimeType;
	private long date;
	private int type;
	private int status = -1;
	private boolean read = false;
	private String fullFrom;

	public SipMessage(String from, String to, String contact, String body, String mimeType, long date, int type,
			String fullFrom) {
		this.from = from;
		this.to = to;
		this.contact = contact;
		this.body = body;
		this.mimeType = mimeType;
		this.date = date;
		this.type = type;
		this.fullFrom = fullFrom;
	}

	public SipMessage(Cursor c) {
		id = c.getLong(c.getColumnIndex(FIELD_ID));
		from = c.getString(c.getColumnIndex(FIELD_FROM));
		to = c.getString(c.getColumnIndex(FIELD_TO));
		contact = c.getString(c.getColumnIndex(FIELD_CONTACT));
		body = c.getString(c.getColumnIndex(FIELD_BODY));
		mimeType = c.getString(c.getColumnIndex(FIELD_MIME_TYPE));
		date = c.getLong(c.getColumnIndex(FIELD_DATE));
		type = c.getInt(c.getColumnIndex(FIELD_TYPE));
		status = c.getInt(c.getColumnIndex(FIELD_STATUS));
		read = c.getInt(c.getColumnIndex(FIELD_READ)) != 0;
		fullFrom = c.getString(c.getColumnIndex(FIELD_FROM_FULL));
	}

	public ContentValues getContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_FROM, from);
		cv.put(FIELD_TO, to);
		cv.put(FIELD_CONTACT, contact);
		cv.put(FIELD_BODY, body);
		cv.put(FIELD_MIME_TYPE, mimeType);
		cv.put(FIELD_DATE, date);
		cv.put(FIELD_TYPE, type);
		cv.put(FIELD_STATUS, status);
		cv.put(FIELD_READ, read);
		cv.put(FIELD_FROM_FULL, fullFrom);
		return cv;
	}

	public long getId() {
		return id;
	}

	public String getFrom() {
		return from;
	}

	public String getTo() {
		return to;
	}

	public String getBody() {
		return body;
	}

	public long getDate() {
		return date;
	}

	public boolean isOutgoing() {
		return type == MESSAGE_TYPE_SENT;
	}

	// full_sender holds the other party on both incoming and outgoing rows
	public String getDisplayName() {
		return SipUri.getDisplayedSimpleContact(fullFrom);
	}

	public void setRead(boolean read) {
		this.read = read;
	}
}
