package com.normetix.pjsip;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.ServerContact;
import com.normetix.api.SipProfile;
import com.normetix.api.SipUri;
import com.normetix.db.ManualGroupUserOperations;
import com.normetix.db.ServerContactOperations;
import com.normetix.service.SipService;
import com.normetix.service.impl.SipCallSessionImpl;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.pjsip.pjsua.pjsua;
import org.pjsip.pjsua.pjsua_acc_config;

/**
 * Drives the SIP stack (pjsua) for SipService: start and stop, accounts, messages, calls.
 */
public class PjSipService {
	public SipService service;
	private final UAStateReceiver userAgentReceiver;
	// account row id -> pjsua account id
	private final Map<Long, Integer> accIds = new HashMap<Long, Integer>();
	private final Set<Integer> registered = new HashSet<Integer>();

	public PjSipService(SipService service) {
		this.service = service;
		userAgentReceiver = new UAStateReceiver(service, this);
	}

	/** Starts the stack; every request goes to the SIP server Variables.SERVER_URL. */
	public synchronized boolean sipStart() {
		return pjsua.create(userAgentReceiver, Variables.SERVER_URL) == pjsua.PJ_SUCCESS;
	}

	/** Ends the calls, unregisters the accounts and stops the stack. */
	public synchronized void sipStop() {
		for (SipCallSessionImpl call : userAgentReceiver.getCalls()) {
			pjsua.call_hangup(call.getCallId());
		}
		for (int accId : accIds.values()) {
			pjsua.acc_del(accId);
		}
		accIds.clear();
		registered.clear();
		pjsua.destroy();
	}

	/** Registers the account at its registrar; SipService hears of it when it is registered. */
	public synchronized void addAccount(SipProfile profile) {
		pjsua_acc_config cfg = new pjsua_acc_config();
		cfg.id = profile.acc_id;
		cfg.reg_uri = profile.reg_uri;
		int[] accId = new int[1];
		if (pjsua.acc_add(cfg, accId) == pjsua.PJ_SUCCESS) {
			accIds.put(profile.id, accId[0]);
		}
	}

	synchronized void onRegState(int accId, int statusCode, int expires) {
		if (statusCode != 200 || expires == 0) {
			registered.remove(accId);
		} else if (registered.add(accId)) {
			service.onAccountRegistered();
		}
	}

	// pjsua account of an account row; -1 (pjsua's default account) for 0 or an unknown row
	private synchronized int getAccId(long accountId) {
		Integer accId = accIds.get(accountId);
		return accId == null ? -1 : accId;
	}

	/**
	 * Sends a text/plain MESSAGE to callee ("sip:n@S" or "<sip:n@S>"). A group number is sent to
	 * each member but me (the SIP server does not fan out).
	 */
	public void sendMessage(String callee, String message, long accountId) throws SipService.SameThreadException {
		String number = SipUri.getDisplayedSimpleContact(callee);
		if (number.contains(Variables.GROUP_NUMBER_PREFIX)) {
			String myNumber = new AppDefault(service).getMyNumber();
			for (String member : getGroupMembers(number)) {
				if (!member.equals(myNumber)) {
					sendMessage(ContactsList.normalizeNumber(member), message, accountId);
				}
			}
			return;
		}
		pjsua.im_send(getAccId(accountId), pjsua.pj_str_copy(callee), null, pjsua.pj_str_copy(message), null, null);
	}

	private ArrayList<String> getGroupMembers(String groupNumber) {
		boolean serviceGroup = groupNumber.contains(Variables.SERVICE_GROUP_NUMBER_PREFIX);
		int groupId = Integer.parseInt(groupNumber.replace(serviceGroup ? Variables.SERVICE_GROUP_NUMBER_PREFIX
				: Variables.MANUAL_GROUP_NUMBER_PREFIX, ""));
		ArrayList<ServerContact> contacts;
		if (serviceGroup) {
			ServerContactOperations sco = new ServerContactOperations(service);
			sco.open();
			contacts = sco.getAllServerContacts();
			sco.close();
		} else {
			contacts = new ManualGroupUserOperations(service).getAllServerContacts(groupId);
		}
		ArrayList<String> members = new ArrayList<String>();
		for (ServerContact contact : contacts) {
			if (contact.getGroupId() == groupId) {
				members.add(contact.getNumber());
			}
		}
		return members;
	}

	/** Calls callee ("sip:n@S"); the call's states reach UAStateReceiver. */
	public void makeCall(String callee, long accountId) {
		int accId = getAccId(accountId);
		synchronized (userAgentReceiver) {
			int[] callId = new int[1];
			if (pjsua.call_make_call(accId, pjsua.pj_str_copy(callee), callId) == pjsua.PJ_SUCCESS) {
				userAgentReceiver.addCall(new SipCallSessionImpl(callId[0], callee, false));
			}
		}
	}
}
