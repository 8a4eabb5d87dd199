package com.normetix.wizards;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.SmsMessage;

import com.normetix.ui.outgoingcall.OutgoingCallPstn;

/**
 * Keeps the body of each incoming SMS in OutgoingCallPstn.RECEIVED_MESSAGE, where the account
 * screens (CreateAccount) look for the key they sent to the entered number.
 */
public class SmsKeyReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		StringBuilder body = new StringBuilder();
		// One PDU per part of a long message
		for (Object pdu : (Object[]) intent.getExtras().get("pdus")) {
			body.append(SmsMessage.createFromPdu((byte[]) pdu).getMessageBody());
		}
		OutgoingCallPstn.RECEIVED_MESSAGE = body.toString();
	}
}
