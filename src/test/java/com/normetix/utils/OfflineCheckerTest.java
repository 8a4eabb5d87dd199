package com.normetix.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.normetix.db.MessageOperations;
import com.normetix.pjsip.PjSipService;
import com.normetix.service.SipService;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.normetix.ws.WsConnectorTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineCheckerTest {

	private final Context ctx = RuntimeEnvironment.getApplication();

	@Test
	public void packetsKeptWhileOfflineArriveOnceAndReadReceiptsMarkTheSentMessage() throws Exception {
		String me = "+905100000051", peer = "+905100000052";
		String peerKey = WsConnectorTest.register(peer, "Hale"), myKey = WsConnectorTest.register(me, "Ece");
		WsConnectorTest.actAs(ctx, me, myKey);
		ComPacket mine = new ComPacket(ctx);
		mine.type = "text";
		mine.body = "are you there?";
		PortalDataFetcher store = new PortalDataFetcher(ctx);
		store.insertMessage(peer, mine);

		WsConnectorTest.actAs(ctx, peer, peerKey);
		ComPacket reply = new ComPacket(ctx);
		reply.type = "text";
		reply.body = "yes \ud83d\ude00";
		reply.id = 7;
		reply.to = me;
		ComPacket read = new ComPacket(ctx);
		read.type = "notification";
		read.notificationType = "read";
		read.notificationId = mine.id;
		read.to = me;
		assertEquals("1", new WsConnector().setMessage(peer, me, reply.toString()).get());
		assertEquals("1", new WsConnector().setMessage(peer, me, read.toString()).get());
		assertEquals("1", new WsConnector().setMissedCall(peer, me).get());

		WsConnectorTest.actAs(ctx, me, myKey);
		SipService service = Robolectric.setupService(SipService.class);
		OfflineChecker checker = new OfflineChecker(service, service);
		checker.checkOfflineMessages(new PjSipService(service));
		ComPacket arrived = new ComPacket(store.getLastTextMessage().getBody());
		assertEquals("yes \ud83d\ude00", arrived.body);
		assertEquals(peer, arrived.from);
		long arrivedId = store.getLastTextMessage().getId();
		MessageOperations mo = new MessageOperations(ctx);
		assertEquals(7, mo.getMessage((int) arrivedId).getRemoteId());
		assertEquals(3, mo.getMessage(mine.id).getState());
		assertTrue(ContactsList.isAcFriend(peer, ctx));
		int told = 0;
		for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
			if (i.hasExtra("message_body") && ctx.getPackageName().equals(i.getPackage()))
				told++; // the open chat hears it, no other app
		assertTrue(told > 0);

		checker.checkOfflineMessages(new PjSipService(service));
		assertEquals(arrivedId, store.getLastTextMessage().getId());

		checker.checkMissedCalls();
		String missed = store.getLastTextMessage().getBody();
		assertTrue(missed, missed.contains(" tarihinde " + peer + " - ") && !missed.contains(".0 "));
		assertEquals("1", new WsConnector().registerWebClient("web-5551").get());
	}
}
