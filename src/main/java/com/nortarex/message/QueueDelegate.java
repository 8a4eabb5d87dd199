package com.nortarex.message;

import android.content.Context;

import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.utils.MessageSender;
import com.normetix.api.ISipService;
import com.normetix.api.SipMessage;
import com.normetix.db.MessageOperations;

import java.util.ArrayList;

public class QueueDelegate {

	public static void start(Context context, ISipService service) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				MessageSender messageSender = new MessageSender(context,
						service);
				PortalDataFetcher pdf = new PortalDataFetcher(context);
				MessageOperations mo = new MessageOperations(context);
				ArrayList<MessageHelperPojo> messageQueue = mo
						.getAllQueueMessages();
				for (MessageHelperPojo mhp : messageQueue) {
					SipMessage msg = pdf.getMessage(mhp.getId());
					ComPacket packet = new ComPacket(msg.getBody());
					messageSender.resendMessage(packet);
				}

			}
		}).start();
	}
}
