package com.normetix.service.impl;

import org.pjsip.pjsua.pjsua;

/**
 * One call of the SIP stack, kept by UAStateReceiver from its first state until it ends.
 */
public class SipCallSessionImpl {
	private final int callId;
	private final String remoteContact;
	private final boolean incoming;
	private final long callStart = System.currentTimeMillis();
	private long connectStart;
	private int callState;

	public SipCallSessionImpl(int callId, String remoteContact, boolean incoming) {
		this.callId = callId;
		this.remoteContact = remoteContact;
		this.incoming = incoming;
		this.callState = incoming ? pjsua.PJSIP_INV_STATE_INCOMING : pjsua.PJSIP_INV_STATE_CALLING;
	}

	public int getCallId() {
		return callId;
	}

	public String getRemoteContact() {
		return remoteContact;
	}

	public boolean isIncoming() {
		return incoming;
	}

	public long getCallStart() {
		return callStart;
	}

	public void setCallState(int state) {
		callState = state;
		if (state == pjsua.PJSIP_INV_STATE_CONFIRMED) {
			connectStart = System.currentTimeMillis();
		}
	}

	/** Whether the call was answered (reached CONFIRMED). */
	public boolean wasConnected() {
		return connectStart > 0;
	}

	/** Talk time in seconds, 0 when never answered. */
	public long getDuration() {
		return wasConnected() ? (System.currentTimeMillis() - connectStart) / 1000 : 0;
	}

	public boolean isAfterEnded() {
		return callState == pjsua.PJSIP_INV_STATE_DISCONNECTED;
	}
}
