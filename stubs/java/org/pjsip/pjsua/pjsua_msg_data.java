/*
 * Stands in for org.pjsip.pjsua.pjsua_msg_data of the native pjsip binding (extra headers and body
 * for a request). The app always passes null, so the stand-in carries nothing (see pjsua.java).
 */
package org.pjsip.pjsua;

public class pjsua_msg_data {
}
