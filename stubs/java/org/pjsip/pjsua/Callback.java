/*
 * Stands in for org.pjsip.pjsua.Callback of the native pjsip binding: the events of the pjsua
 * stand-in (see pjsua.java), delivered one at a time on the stack's worker thread.
 */
package org.pjsip.pjsua;

public abstract class Callback {
	/** A REGISTER of acc_add / acc_del ended with status_code; expires 0 = unregistration. */
	public abstract void on_reg_state(int acc_id, int status_code, int expires);

	/** An incoming MESSAGE (already answered with 200 OK). */
	public abstract void on_pager(int acc_id, pj_str_t from, pj_str_t to, pj_str_t mime_type, pj_str_t body);

	/** Final status of a MESSAGE sent with im_send. */
	public abstract void on_pager_status(int acc_id, pj_str_t to, pj_str_t body, byte[] user_data, int status);

	/** An incoming INVITE; answer it with pjsua.call_answer. */
	public abstract void on_incoming_call(int acc_id, int call_id, pj_str_t remote_uri);

	/** Call state change (pjsua.PJSIP_INV_STATE_*), with the last SIP status code. */
	public abstract void on_call_state(int call_id, int state, int last_status);
}
