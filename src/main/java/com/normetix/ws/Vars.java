/*
 * Package-private constants for a SOAP endpoint, its namespace and operation names, of which
 * WsConnector reads the METHOD_ names for isUserDefined, insert and SetStatus.
 */
package com.normetix.ws;

public class Vars {
	static final String URL = "http://203.0.113.10:8086/app/AppWebService?wsdl";
	
	static final String NAMESPACE = "http://mypack/";

	static final String METHOD_IS_USER_DEFINED = "isUserDefined";
	static final String METHOD_INSERT = "insert";
	static final String METHOD_CHECK_STATUS = "CheckStatus";
	static final String METHOD_SET_STATUS = "SetStatus";
}
