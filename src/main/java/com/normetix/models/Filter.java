package com.normetix.models;

import android.content.ContentValues;

/**
 * Call-routing rule of an account, one row of SipManager.FILTER_URI.
 */
public class Filter {
	public static final String FIELD_ACCOUNT = "account";

	public Integer account;
	public Integer action;
	public String replacePattern;
	public Integer priority;
	private RegExpRepresentation matcher;

	public static class RegExpRepresentation {
		public Integer type;
		public String fieldContent;
	}

	public void setMatcherRepresentation(RegExpRepresentation representation) {
		matcher = representation;
	}

	public ContentValues getDbContentValues() {
		ContentValues cv = new ContentValues();
		cv.put(FIELD_ACCOUNT, account);
		cv.put("action", action);
		cv.put("priority", priority);
		cv.put("replace", replacePattern);
		if (matcher != null) {
			cv.put("matcher_type", matcher.type);
			cv.put("matches", matcher.fieldContent);
		}
		return cv;
	}
}
