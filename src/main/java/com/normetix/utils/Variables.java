package com.normetix.utils;

/**
 * Addresses and numbers the app shares. The SIP domain and the web-service address are
 * settings (system properties talratra.sip.server and talratra.ws.url).
 */
public class Variables {

	public static final String SERVER_URL = System.getProperty("talratra.sip.server", "203.0.113.10");
	public static final String WS_SERVER_PATH = System.getProperty("talratra.ws.url",
			"http://203.0.113.10:8086/app/AppWebService?wsdl");

	public static String MY_NUMBER = null;
	public static String PRIVATE_KEY = null;
	public static String WEB_CLIENT_ID = null;

	public static final String GROUP_NUMBER_PREFIX = "grp";
	public static final String MANUAL_GROUP_NUMBER_PREFIX = "grpm";
	public static final String SERVICE_GROUP_NUMBER_PREFIX = "grps";

	public static final String USER_WALL_NUMBER = "+1000";
	public static final String TALRATRA_CONTACT_NUMBER = "+1001";
	public static final String TALRATRA_CONTACT_NAME = "Talratra";
}
