package com.normetix.utils;

/**
 * State of the translate call on the SIP side.
 */
public class CallStateVariables {
	public static int stopMessageTryCounter = 0;
	public static boolean STOP = false;
}
