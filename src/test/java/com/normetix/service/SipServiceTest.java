package com.normetix.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.normetix.api.ISipService;
import com.normetix.api.SipManager;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.db.MessageOperations;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.nortarex.configuration.AppDefault;
import com.nortarex.message.PortalDataFetcher;
import com.nortarex.models.ComPacket;
import com.nortarex.models.Contact;
import com.nortarex.models.portal.History;
import com.nortarex.models.portal.PortalRow;
import com.nortarex.utils.MessageSender;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The SIP service at kamailio, with a second user agent as the peer and the web-service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SipServiceTest {
	static final String ME = "+905200000001", PEER = "+905200000002", KEY = "SIPSERVICEKEY0000001";
	static final String PEER_URI = "sip:" + PEER + "@127.0.0.1";
	static SipPeer peer;
	static boolean wsUsers;

	final Application app = RuntimeEnvironment.getApplication();
	ServiceController<SipService> sc;
	ISipService sip;
	Uri account;

	@Before
	public void setUp() throws Exception {
		if (peer == null)
			peer = new SipPeer(PEER, 5120);
		// what AccountRequestActivity leaves: my number, my key and the account row
		AppDefault ad = new AppDefault(app);
		ad.setMyNumber(ME);
		ad.setPrivateKey(KEY);
		Variables.MY_NUMBER = ME;
		Variables.PRIVATE_KEY = KEY;
		if (!wsUsers) {
			wsUser(ME);
			wsUser(PEER);
			wsUsers = true;
		}
		saveAccount();
		int pulls = Stands.wsCalls("getMessagesV02(" + ME + ")");
		// the service loads the accounts when it starts
		sc = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		sip = ISipService.Stub.asInterface(sc.get().onBind(null));
		Stands.waitFor(() -> Stands.wsCalls("getMessagesV02(" + ME + ")") > pulls);
		peer.clear();
	}

	void saveAccount() {
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + ME + "@127.0.0.1>";
		acc.reg_uri = "sips:127.0.0.1";
		acc.transport = SipProfile.TRANSPORT_TLS;
		acc.username = ME;
		acc.data = KEY;
		account = app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
	}

	@After
	public void tearDown() throws Exception {
		sc.destroy();
		Thread.sleep(300);
	}

	static void wsUser(String number) throws Exception {
		new WsConnector().registerMe(number, "n" + number.substring(10), KEY).get();
		new WsConnector().registerMeWithKeys(number, KEY, Stands.smsCode(number), "android", "android").get();
	}

	/** ACTION_SIP_REQUEST_RESTART; waits until the registration's duty, the offline pull, reaches the web service. */
	void restart() throws Exception {
		int pulls = Stands.wsCalls("getMessagesV02(" + ME + ")");
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		Stands.waitFor(() -> Stands.wsCalls("getMessagesV02(" + ME + ")") > pulls);
	}

	/** The code kamailio answers to the peer's MESSAGE to my number. */
	static String reach() throws Exception {
		peer.clear();
		peer.send(ME, "XCVQ");
		return peer.next("RESP").substring(5, 8);
	}

	static ComPacket packet(String type, String notificationType, String body) {
		ComPacket p = new ComPacket();
		p.from = PEER;
		p.to = ME;
		p.type = type;
		p.notificationType = notificationType;
		p.body = body;
		p.ownerLanguage = "en";
		return p;
	}

	int count(Uri uri, String selection) {
		Cursor c = app.getContentResolver().query(uri, null, selection, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	int state(int id) {
		return new MessageOperations(app).getMessage(id).getState();
	}

	Intent lastBroadcast(String action) {
		Intent last = null;
		for (Intent i : shadowOf(app).getBroadcastIntents())
			if (action.equals(i.getAction()))
				last = i;
		return last;
	}

	/** Sends a text through the bound service as MessageActivity does; returns the stored id the peer got. */
	int sendText(String text) throws Exception {
		ComPacket out = new ComPacket(app);
		out.type = "text";
		out.body = text;
		out.to = PEER;
		new MessageSender(app, sip).sendSipMessage(out.toString(), PEER);
		ComPacket got = new ComPacket(peer.nextMessage(text));
		assertEquals(ME, got.from);
		return got.id;
	}

	@Test
	public void restartRegistersTheSavedAccountsOnly() throws Exception {
		// setUp registered it: kamailio routes the peer's MESSAGE to the app, which answers 200
		assertEquals("200", reach());
		app.getContentResolver().delete(account, null, null);
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		Stands.waitFor(() -> reach().equals("404"));
		saveAccount();
		restart();
		assertEquals("200", reach());
	}

	@Test
	public void sentTextIsStoredAndReachesThePeer() throws Exception {
		int id = sendText("selam");
		Cursor c = app.getContentResolver().query(SipMessage.MESSAGE_URI, null, "id=" + id, null, null);
		assertTrue(c.moveToFirst());
		SipMessage row = new SipMessage(c);
		assertEquals("SELF", row.getFrom());
		assertEquals(PEER_URI, row.getTo());
		assertEquals(0, state(id));

		MessageSender.staticService = sip; // as HomePageActivity does when it binds
		ComPacket p = packet("text", "", "static");
		p.from = ME;
		MessageSender.sendStaticSipMessage(p.toString(), PEER);
		assertTrue(new ComPacket(peer.nextMessage("static")).id > id);
	}

	@Test
	public void receivedTextIsStoredAnnouncedNotifiedAndAcked() throws Exception {
		ContactsList.addACFriend(PEER, "Peer", app);
		ComPacket in = packet("text", "", "merhaba");
		in.id = 77;
		peer.send(ME, in.toString());
		ComPacket ack = new ComPacket(peer.nextMessage("\"ack\""));
		assertEquals(77, ack.notificationId);
		assertEquals(ME, ack.from);
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='" + PEER_URI + "'") == 1);
		Stands.waitFor(() -> lastBroadcast(Intent.ACTION_MAIN) != null);

		Intent b = lastBroadcast(Intent.ACTION_MAIN);
		assertEquals(PEER, b.getStringExtra("message_from"));
		int id = b.getIntExtra("message_id", -1);
		assertEquals(4, state(id));
		assertEquals(77, new MessageOperations(app).getMessage(id).getRemoteId());
		Contact friend = ContactsList.getFriend(app, PEER);
		assertEquals(1, friend.getUnreadMessageCount());
		assertTrue(friend.getLastMessageSummary().contains("merhaba"));
		Notification n = shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().get(0);
		assertEquals("merhaba", n.extras.getString(Notification.EXTRA_TEXT));

		// none while the conversation is on screen (MessageActivity names it)
		new AppDefault(app).setMessageActivityViewingFor(ContactsList.normalizeNumber(PEER));
		peer.send(ME, packet("text", "", "seen").toString());
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='" + PEER_URI + "'") == 2);
		assertEquals(1, shadowOf((NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
				.getAllNotifications().size());
	}

	@Test
	public void peersAckAndReadTickTheSentMessage() throws Exception {
		int id = sendText("tick");
		ComPacket ack = packet("notification", "ack", "");
		ack.notificationId = id;
		peer.send(ME, ack.toString());
		Stands.waitFor(() -> state(id) == 2);
		ComPacket read = packet("notification", "read", "");
		read.notificationId = id;
		peer.send(ME, read.toString());
		Stands.waitFor(() -> state(id) == 3);
	}

	@Test
	public void notificationPacketsAreHandled() throws Exception {
		peer.send(ME, packet("notification", "clientonlinecheck", "").toString());
		assertEquals(ME, new ComPacket(peer.nextMessage("clientonlineresponse")).from);

		peer.send(ME, packet("notification", "clientonlineresponse", "").toString());
		Stands.waitFor(() -> ContactsList.getOnlineList(app).contains(PEER));

		peer.send(ME, packet("notification", "writingstart", "").toString());
		Stands.waitFor(() -> lastBroadcast(Intent.ACTION_MAIN) != null
				&& "WRITING".equals(lastBroadcast(Intent.ACTION_MAIN).getStringExtra("message_body")));
		assertEquals(PEER, lastBroadcast(Intent.ACTION_MAIN).getStringExtra("message_from"));

		String groupId = new WsConnector().createGroup(PEER, ME, "peer group").get();
		ComPacket refresh = packet("notification", "refreshmanualgroups", "");
		refresh.groupTo = refresh.to = Variables.MANUAL_GROUP_NUMBER_PREFIX + groupId;
		refresh.notificationId = Integer.parseInt(groupId);
		peer.send(ME, refresh.toString());
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='sip:" + refresh.groupTo + "@127.0.0.1'") == 1);
		com.normetix.db.ManualGroupOperations mgo = new com.normetix.db.ManualGroupOperations(app);
		mgo.open();
		assertEquals("peer group", mgo.getManualGroupById(Integer.parseInt(groupId)).getName());
		mgo.close();

		new AppDefault(app).setJoinedServerGroups("2,");
		peer.send(ME, packet("notification", "refreshservices", "").toString());
		Stands.waitFor(() -> new ContactsList().getServiceGroups(app).size() == 1);
		assertEquals("Weather", new ContactsList().getServiceGroups(app).get(0).getName());

		peer.send(ME, packet("notification", "videocall", "").toString());
		Stands.waitFor(() -> new AppDefault(app).getLastIncomingVideoCallNotify() > 0);
	}

	@Test
	public void offlineMessageIsPulledWhenTheServerNotifies() throws Exception {
		ComPacket off = packet("text", "", "while away");
		off.id = 55;
		// the peer's copy for the offline store; the stand-in tells my registered account through kamailio
		assertEquals("1", new WsConnector().setMessage(PEER, ME, off.toString()).get());
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='" + PEER_URI + "' AND body LIKE '%while away%'") == 1);
		assertEquals(55, new ComPacket(peer.nextMessage("\"ack\"")).notificationId);
		assertTrue(ContactsList.isAcFriend(PEER, app));
	}

	@Test
	public void missedCallsBecomeAServiceMessageOnRegistration() throws Exception {
		new WsConnector().setMissedCall(PEER, ME).get();
		restart();
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='Servis Mesaj\u0131' AND body LIKE '%" + PEER + "%'") == 1);
	}

	@Test
	public void whiskAwayTellsEachOnlineNumber() throws Exception {
		ContactsList.addOnlineList(PEER, app);
		ContactsList.whiskAway(app);
		peer.nextMessage("NortaRex%%%IHAVEGONE");
	}

	@Test
	public void placedCallsEndInTheCallLogAndTheChatHistory() throws Exception {
		// a conversation with no messages yet
		sip.makeCall(PEER_URI, 0);
		peer.next("ACK");
		peer.hangUp();
		Bundle video = new Bundle();
		video.putBoolean("opt_call_video", true);
		sip.makeCallWithOptions(PEER_URI, 0, video);
		peer.next("ACK");
		peer.hangUp();
		Stands.waitFor(() -> count(SipManager.CALLLOG_URI, "type=2 AND number='" + PEER_URI + "'") == 2);
		int calls = 0;
		for (PortalRow r : new PortalDataFetcher(app).getContent(PEER_URI, System.currentTimeMillis() + 1))
			if (r instanceof History)
				calls++;
		assertEquals(2, calls);
	}

	@Test
	public void backFromAwayResendsTheQueueAndAppliesTheOfflineBatch() throws Exception {
		int acked = sendText("first"), read = sendText("second");
		// away: what the peer sends waits in the offline store, what I send waits in the queue
		app.getContentResolver().delete(account, null, null);
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		Stands.waitFor(() -> reach().equals("404"));
		ComPacket queued = new ComPacket(app);
		queued.type = "text";
		queued.body = "queued";
		new MessageSender(app, sip).sendSipMessage(queued.toString(), PEER);
		ComPacket noSender = packet("text", "", "nobody"), ack = packet("notification", "ack", ""),
				rd = packet("notification", "read", "");
		noSender.from = null;
		ack.notificationId = acked;
		rd.notificationId = read;
		for (ComPacket p : new ComPacket[] { noSender, ack, rd, packet("text", "", "after") })
			new WsConnector().setMessage(PEER, ME, p.toString()).get();
		saveAccount();
		restart();
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "body LIKE '%after%'") == 1);
		assertEquals(2, state(acked));
		assertEquals(3, state(read));
		peer.nextMessage("queued");
	}

	@Test
	public void serviceWithoutTheScreensAnswersOnlineCheckWithItsNumber() throws Exception {
		Variables.MY_NUMBER = null; // the system restarted the service; no screen has run
		peer.send(ME, packet("notification", "clientonlinecheck", "").toString());
		assertEquals(ME, new ComPacket(peer.nextMessage("clientonlineresponse")).from);
	}

	@Test
	public void groupTextsGoToEachOtherMemberAndArriveInTheGroupThread() throws Exception {
		String group = Variables.MANUAL_GROUP_NUMBER_PREFIX + new WsConnector().createGroup(PEER, ME, "g").get();
		ContactsList.refreshManualGroups(app);
		ComPacket out = new ComPacket(app);
		out.type = "text";
		out.body = "to all";
		out.groupTo = out.to = group;
		new MessageSender(app, sip).sendSipMessage(out.toString(), group);
		peer.nextMessage("to all");
		assertEquals(1, count(SipMessage.MESSAGE_URI, "sender='SELF' AND receiver='sip:" + group + "@127.0.0.1'"));
		ComPacket in = packet("text", "", "from a member");
		in.groupTo = group;
		peer.send(ME, in.toString());
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='sip:" + group + "@127.0.0.1'") == 1);
	}
}
