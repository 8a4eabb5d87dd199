package com.normetix.ui.outgoingcall;

/**
 * Call and language state shared by the screens and the SIP side of this process.
 */
public class OutgoingCallPstn {
	public static String OUT_LANGUAGE = null;
	public static String IN_LANGUAGE = null;
	public static String CURRENT_COUNTRY_CODE = null;
	public static String CURRENT_COUNTRY_CODE_STR = null;
	public static String RECEIVED_MESSAGE = null;
	public static int RETURNED_MESSAGE_COUNTER = 0;
}
