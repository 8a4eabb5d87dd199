package com.normetix.api;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

/**
 * A SIP account, one row of ACCOUNT_URI.
 */
public class SipProfile {
	public static final Uri ACCOUNT_URI = Uri.parse("content://com.normetix.db/accounts");

	public static final String FIELD_ID = "id";
	public static final long INVALID_ID = -1;

	public static final int TRANSPORT_UDP = 1;
	public static final int TRANSPORT_TLS = 3;

	public static final String CRED_SCHEME_DIGEST = "Digest";
	public static final int CRED_DATA_PLAIN_PASSWD = 0;

	public long id = INVALID_ID;
	public String display_name;
	public String wizard;
	// own address, e.g. <sip:+905551112233@host>
	public String acc_id;
	// registrar, e.g. sip:host:port
	public String reg_uri;
	public String realm;
	public String scheme;
	public String username;
	public int datatype;
	// the password when datatype is CRED_DATA_PLAIN_PASSWD
	public String data;
	public String[] proxies;
	public Integer transport = TRANSPORT_UDP;
	public boolean mwi_enabled;

	public SipProfile() {
	}

	// reads the columns the cursor holds
	public SipProfile(Cursor c) {
		int i;
		if ((i = c.getColumnIndex(FIELD_ID)) >= 0) id = c.getLong(i);
		if ((i = c.getColumnIndex("display_name")) >= 0) display_name = c.getString(i);
		if ((i = c.getColumnIndex("wizard")) >= 0) wizard = c.getString(i);
		if ((i = c.getColumnIndex("acc_id")) >= 0) acc_id = c.getString(i);
		if ((i = c.getColumnIndex("reg_uri")) >= 0) reg_uri = c.getString(i);
		if ((i = c.getColumnIndex("realm")) >= 0) realm = c.getString(i);
		if ((i = c.getColumnIndex("scheme")) >= 0) scheme = c.getString(i);
		if ((i = c.getColumnIndex("username")) >= 0) username = c.getString(i);
		if ((i = c.getColumnIndex("datatype")) >= 0) datatype = c.getInt(i);
		if ((i = c.getColumnIndex("data")) >= 0) data = c.getString(i);
		if ((i = c.getColumnIndex("proxy")) >= 0 && !TextUtils.isEmpty(c.getString(i))) proxies = c.getString(i).split("\\|");
		if ((i = c.getColumnIndex("transport")) >= 0) transport = c.getInt(i);
		if ((i = c.getColumnIndex("mwi_enabled")) >= 0) mwi_enabled = c.getInt(i) != 0;
	}

	public static SipProfile getProfileFromDbId(Context ctx, long id, String[] projection) {
		SipProfile profile = null;
		if (id != INVALID_ID) {
			Cursor c = ctx.getContentResolver().query(ContentUris.withAppendedId(ACCOUNT_URI, id), projection, null,
					null, null);
			if (c != null) {
				if (c.moveToFirst()) {
					profile = new SipProfile(c);
				}
				c.close();
			}
		}
		return profile != null ? profile : new SipProfile();
	}

	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		if (id != INVALID_ID) {
			cv.put(FIELD_ID, id);
		}
		cv.put("display_name", display_name);
		cv.put("wizard", wizard);
		cv.put("acc_id", acc_id);
		cv.put("reg_uri", reg_uri);
		cv.put("realm", realm);
		cv.put("scheme", scheme);
		cv.put("username", username);
		cv.put("datatype", datatype);
		cv.put("data", data);
		cv.put("proxy", proxies == null ? null : TextUtils.join("|", proxies));
		cv.put("transport", transport);
		cv.put("mwi_enabled", mwi_enabled);
		return cv;
	}

	// user part of acc_id, e.g. +905551112233
	public String getSipUserName() {
		return acc_id == null ? null : SipUri.getDisplayedSimpleContact(acc_id);
	}
}
