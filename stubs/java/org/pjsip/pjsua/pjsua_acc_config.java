/*
 * Stands in for org.pjsip.pjsua.pjsua_acc_config of the native pjsip binding: the account that
 * pjsua.acc_add registers (see pjsua.java).
 */
package org.pjsip.pjsua;

public class pjsua_acc_config {
	/** Account URI, e.g. "<sips:+905551112233@example.org>" (any transport goes over UDP). */
	public String id;
	/** Registrar URI, e.g. "sips:example.org". */
	public String reg_uri;
	/** Registration expiry in seconds. */
	public int reg_timeout = 300;
}
