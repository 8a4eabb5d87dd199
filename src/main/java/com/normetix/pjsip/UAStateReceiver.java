package com.normetix.pjsip;

import android.content.ContentValues;
import android.provider.CallLog;

import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.PacketManager;
import com.normetix.api.SipManager;
import com.normetix.api.SipUri;
import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.widgets.ContactsList;

import java.util.HashMap;
import java.util.Map;

import org.pjsip.pjsua.Callback;
import org.pjsip.pjsua.pj_str_t;
import org.pjsip.pjsua.pjsua;

/**
 * Receives the events of the SIP stack: registrations, incoming messages, calls.
 */
public class UAStateReceiver extends Callback {
	private final SipService service;
	private final PjSipService pjService;
	private final Map<Integer, SipCallSessionImpl> calls = new HashMap<Integer, SipCallSessionImpl>();

	public UAStateReceiver(SipService service, PjSipService pjService) {
		this.service = service;
		this.pjService = pjService;
	}

	public synchronized SipCallSessionImpl[] getCalls() {
		return calls.values().toArray(new SipCallSessionImpl[calls.size()]);
	}

	synchronized void addCall(SipCallSessionImpl call) {
		calls.put(call.getCallId(), call);
	}

	@Override
	public void on_reg_state(int accId, int statusCode, int expires) {
		pjService.onRegState(accId, statusCode, expires);
	}

	@Override
	public void on_pager(int accId, pj_str_t from, pj_str_t to, pj_str_t mimeType, pj_str_t body) {
		String text = body.getPtr();
		// raw strings (the XCVQ probe, translate-call stop signals) have no reader here
		if (!text.startsWith("{")) {
			return;
		}
		ComPacket packet = new ComPacket(text);
		if (!new PacketManager(service, pjService, this).processIncomingPacket(packet)) {
			new PortalDataFetcher(service).insertIncomingMessage(
					packet.isGroupMessage() ? packet.groupTo : packet.from, packet, service);
		}
	}

	@Override
	public void on_pager_status(int accId, pj_str_t to, pj_str_t body, byte[] userData, int status) {
		// an XCVQ probe (MessageService.checkCalleeWithMessage) echoes when the callee took it
		if (status == 200 && body.getPtr().equals("XCVQ")) {
			OutgoingCallPstn.RETURNED_MESSAGE_COUNTER++;
		}
	}

	@Override
	public synchronized void on_incoming_call(int accId, int callId, pj_str_t remoteUri) {
		addCall(new SipCallSessionImpl(callId, remoteUri.getPtr(), true));
		// answering is the device's part: every call is taken
		pjsua.call_answer(callId, 200);
	}

	@Override
	public synchronized void on_call_state(int callId, int state, int lastStatus) {
		SipCallSessionImpl call = calls.get(callId);
		if (call == null) {
			return;
		}
		call.setCallState(state);
		if (call.isAfterEnded()) {
			calls.remove(callId);
			ContentValues cv = new ContentValues();
			cv.put("date", call.getCallStart());
			cv.put("duration", call.getDuration());
			cv.put("number", ContactsList.normalizeNumber(SipUri.getDisplayedSimpleContact(call.getRemoteContact())));
			cv.put("type", !call.isIncoming() ? CallLog.Calls.OUTGOING_TYPE
					: call.wasConnected() ? CallLog.Calls.INCOMING_TYPE : CallLog.Calls.MISSED_TYPE);
			cv.put("status_code", lastStatus);
			service.getContentResolver().insert(SipManager.CALLLOG_URI, cv);
		}
	}
}
