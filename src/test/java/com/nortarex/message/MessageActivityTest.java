package com.nortarex.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.widget.ListView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.ComPacket;
import com.nortarex.models.MessageHelperPojo;
import com.nortarex.models.portal.History;
import com.nortarex.models.portal.PortalRow;
import com.normetix.api.SipManager;
import com.normetix.api.SipMessage;
import com.normetix.api.SipProfile;
import com.normetix.db.MessageOperations;
import com.normetix.service.SipService;
import com.normetix.utils.CallLogHelper;
import com.normetix.utils.CustomDistribution;
import com.normetix.utils.Variables;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.nortarex.utils.ThemeManager;
import com.talratra.R;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** The chat screen opened on a conversation, with the SIP service registered at kamailio and a peer there. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {
	static final String ME = "+905400000001", PEER = "+905400000090";
	static SipPeer peer;
	Application app;
	ServiceController<SipService> sc;
	ActivityController<MessageActivity> ac;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		if (peer == null)
			peer = new SipPeer(PEER, 5140);
		com.nortarex.utils.MessageSender.staticService = null; // no home screen here: an earlier test's service is gone
		peer.clear();
		register(PEER, "PEERKEY0000000000000");
		new WsConnector().setStatus(PEER, "1").get();
		register(ME, "MYKEY000000000000000");
		AppDefault ad = new AppDefault(app);
		ad.setMyNumber(ME);
		ad.setPrivateKey(Variables.PRIVATE_KEY);
		Variables.MY_NUMBER = ME;
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + ME + "@127.0.0.1>";
		acc.reg_uri = "sips:127.0.0.1";
		acc.transport = SipProfile.TRANSPORT_TLS;
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		ContactsList.addACFriend(PEER, "Peer", app);
		int before = Stands.wsCalls("getMessagesV02(" + ME);
		sc = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(app, SipService.class),
				new ComponentName(app, SipService.class), sc.get().onBind(null));
		Stands.waitFor(() -> Stands.wsCalls("getMessagesV02(" + ME) > before); // registered: offline check done
	}

	@After
	public void tearDown() {
		if (ac != null)
			ac.pause().stop().destroy();
		sc.destroy();
	}

	static void register(String number, String key) throws Exception {
		Variables.PRIVATE_KEY = key;
		WsConnector ws = new WsConnector();
		ws.registerMe(number, "nick", key).get();
		assertEquals("1", ws.registerMeWithKeys(number, key, Stands.smsCode(number), "android", "android").get());
	}


	MessageActivity open(String number) throws Exception {
		ac = Robolectric.buildActivity(MessageActivity.class, new Intent(app, MessageActivity.class)
				.putExtra("contact_number", number).putExtra("call_activity", "Home")).setup();
		Stands.waitFor(() -> ac.get().getListAdapter() != null);
		return ac.get();
	}

	int count(android.net.Uri uri, String sel) {
		Cursor c = app.getContentResolver().query(uri, null, sel, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	static java.util.List<PortalRow> rows(MessageActivity a) {
		PortalAdapter ad = (PortalAdapter) a.getListAdapter();
		java.util.List<PortalRow> l = new java.util.ArrayList<PortalRow>();
		for (int i = 0; i < ad.getCount(); i++)
			l.add((PortalRow) ad.getItem(i));
		return l;
	}

	// job 1: 30 unread texts and two calls, one older than every text
	@Test
	public void openShowsNewestHistoryThenOlderAndSendsReadReceipts() throws Exception {
		String sip = SipPeer.uri(PEER);
		long t = System.currentTimeMillis() - 100000;
		app.getContentResolver().insert(SipManager.CALLLOG_URI, CallLogHelper.logValuesForTranslateCall(app, sip, t - 5000, 0));
		MessageOperations mo = new MessageOperations(app);
		for (int i = 0; i < 30; i++) {
			ComPacket p = new ComPacket();
			p.type = "text"; p.body = "m" + i; p.from = PEER; p.id = 100 + i;
			app.getContentResolver().insert(SipMessage.MESSAGE_URI, new SipMessage(sip, sip, sip, p.toString(), "text/plain",
					t + i * 1000, SipMessage.MESSAGE_TYPE_INBOX, "<" + sip + ">").getContentValues());
			mo.addMessage(new MessageHelperPojo((int) new PortalDataFetcher(app).getLastTextMessage().getId(), 100 + i, 4, -1, ""));
			if (i == 25)
				app.getContentResolver().insert(SipManager.CALLLOG_URI, CallLogHelper.logValuesForTranslateCall(app, sip, t + i * 1000 + 500, 1));
		}
		com.nortarex.models.Contact c = ContactsList.getFriend(app, PEER);
		c.setUnreadMessageCount(30);
		ContactsList.updateFriend(app, c);
		int sets = Stands.wsCalls("setMessageV02(" + ME);
		MessageActivity a = open(PEER);
		java.util.List<PortalRow> rows = rows(a);
		assertEquals(20, rows.size());
		assertTrue(rows.get(19).toString().contains("m29"));
		assertTrue(rows.get(15) instanceof History);
		assertEquals(0, count(SipMessage.MESSAGE_URI, "read=0"));
		assertEquals(0, ContactsList.getFriend(app, PEER).getUnreadMessageCount());
		java.util.List<Intent> sent = shadowOf(app).getBroadcastIntents();
		Intent badge = null;
		for (Intent i : sent)
			if ("android.intent.action.BADGE_COUNT_UPDATE".equals(i.getAction()))
				badge = i;
		assertEquals(0, badge.getIntExtra("badge_count", -1));
		assertTrue(peer.nextMessage("\"notificationid\":129").contains("\"notificationtype\":\"read\""));
		Stands.waitFor(() -> Stands.wsCalls("setMessageV02(" + ME) >= sets + 19);
		ListView lv = a.getListView();
		lv.getAdapter().getView(0, null, lv).performClick();
		Stands.waitFor(() -> rows(a).size() == 32);
		assertTrue(rows(a).get(0) instanceof History);
	}

	int tick(MessageActivity a, int pos) {
		ListView lv = a.getListView();
		android.graphics.drawable.Drawable d = ((android.widget.TextView) a.getListAdapter().getView(pos, null, lv)
				.findViewById(R.id.message_time)).getCompoundDrawables()[2];
		return shadowOf(d).getCreatedFromResId();
	}

	static String note(String type, int id) {
		ComPacket p = new ComPacket();
		p.type = "notification"; p.notificationType = type; p.notificationId = id; p.from = PEER; p.to = ME;
		return p.toString();
	}

	void type(MessageActivity a, String s) {
		((android.widget.EditText) a.findViewById(R.id.text)).setText(s);
		a.findViewById(R.id.sendButt).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
	}

	// job 2: the text goes out with its stored id; the peer's ack and read move its tick; blank text stays
	@Test
	public void sendTextTickMovesOnAckAndRead() throws Exception {
		MessageActivity a = open(PEER);
		Stands.waitFor(() -> subtitle(a).contains(app.getString(R.string.message_online))); // getUserStatus "1"
		type(a, "hello there");
		String m = peer.nextMessage("hello there");
		int id = new ComPacket(m).id;
		assertTrue(id > 0);
		assertEquals(1, rows(a).size());
		MessageOperations mo = new MessageOperations(app);
		assertEquals(ThemeManager.getDrawableId(app, "clock"), tick(a, 0));
		peer.send(ME, note("ack", id));
		Stands.waitFor(() -> mo.getMessage(id).getState() == 2);
		assertEquals(ThemeManager.getDrawableId(app, "two_tick"), tick(a, 0));
		peer.send(ME, note("read", id));
		Stands.waitFor(() -> mo.getMessage(id).getState() == 3);
		assertEquals(ThemeManager.getDrawableId(app, "two_tick_green"), tick(a, 0));
		type(a, "   ");
		assertEquals(1, rows(a).size());
		assertEquals(1, count(SipMessage.MESSAGE_URI, "sender='SELF'"));
	}

	int group(String owner, String ownerKey, String members) throws Exception {
		String key = Variables.PRIVATE_KEY;
		Variables.PRIVATE_KEY = ownerKey;
		int id = Integer.parseInt(new WsConnector().createGroup(owner, members, "G").get());
		Variables.PRIVATE_KEY = key;
		ContactsList.refreshManualGroups(app);
		return id;
	}

	// job 2 with a group number: the packet carries groupto and reaches the member; a member's unread
	// group text is read-receipted to that member alone
	@Test
	public void sendTextToGroup() throws Exception {
		String g = Variables.MANUAL_GROUP_NUMBER_PREFIX + group(ME, Variables.PRIVATE_KEY, PEER);
		ComPacket in = new ComPacket();
		in.type = "text"; in.body = "to all"; in.from = PEER; in.groupTo = g; in.to = g; in.id = 77;
		peer.send(ME, in.toString());
		Stands.waitFor(() -> count(SipMessage.MESSAGE_URI, "sender='" + SipPeer.uri(g) + "'") == 1);
		MessageActivity a = open(g);
		type(a, "hi group");
		ComPacket p = new ComPacket(peer.nextMessage("hi group"));
		assertEquals(g, p.groupTo);
		assertEquals(ME, p.from);
		assertEquals(2, rows(a).size());
		Thread.sleep(5000);
		ComPacket read = new ComPacket(peer.nextMessage("\"notificationid\":77"));
		assertEquals("read", read.notificationType);
		assertEquals(PEER, read.to);
		assertEquals("", read.groupTo);
	}

	String subtitle(MessageActivity a) {
		CharSequence s = a.getActionBar().getSubtitle();
		return s == null ? "" : s.toString();
	}

	// job 3: last seen from getUserStatus, the probe answered makes it online, "writing", a text arrives live
	@Test
	public void receiveLiveWritingAndPresence() throws Exception {
		String key = Variables.PRIVATE_KEY;
		Variables.PRIVATE_KEY = "PEERKEY0000000000000";
		new WsConnector().setStatus(PEER, "0").get();
		Variables.PRIVATE_KEY = key;
		MessageActivity a = open(PEER);
		Stands.waitFor(() -> subtitle(a).contains(app.getString(R.string.last_seen)));
		peer.nextMessage("clientonlinecheck");
		ComPacket r = new ComPacket();
		r.type = "notification"; r.notificationType = "clientonlineresponse"; r.from = PEER; r.to = ME;
		peer.send(ME, r.toString());
		Stands.waitFor(() -> subtitle(a).contains(app.getString(R.string.message_online)));
		peer.send(ME, note("writingstart", -1));
		Stands.waitFor(() -> subtitle(a).contains(app.getString(R.string.writing)));
		ComPacket t = new ComPacket();
		t.type = "text"; t.body = "live one"; t.from = PEER; t.to = ME; t.id = 42;
		peer.send(ME, t.toString());
		Stands.waitFor(() -> rows(a).size() == 1 && rows(a).get(0).toString().equals("live one"));
		assertTrue(peer.nextMessage("\"notificationid\":42").contains("\"ack\""));
		assertTrue(peer.nextMessage("\"notificationid\":42").contains("\"read\""));
	}

	// a peer registered in the app never calls SetStatus: its own calls to the web service tell when it was last seen
	@Test
	public void quietPeerShowsLastSeen() throws Exception {
		String quiet = "+905400000093", key = Variables.PRIVATE_KEY;
		register(quiet, "QUIETKEY000000000000");
		new WsConnector().getMessagesV02(quiet).get(); // its offline check
		Variables.PRIVATE_KEY = key;
		ContactsList.addACFriend(quiet, "Quiet", app);
		MessageActivity a = open(quiet);
		Stands.waitFor(() -> subtitle(a).contains(app.getString(R.string.last_seen)));
	}

	@Test
	public void menuOpensTheSettings() throws Exception {
		MessageActivity a = open(PEER);
		assertTrue(shadowOf(a).clickMenuItem(MessageActivity.PARAMS_MENU));
		Intent prefs = shadowOf(a).getNextStartedActivity();
		assertEquals(com.normetix.ui.prefs.SettingsActivity.class.getName(), app.getPackageManager().resolveActivity(prefs, 0).activityInfo.name);
	}

	// job 4: the emoji keyboard inserts an emoji and deletes it; ":)" typed becomes an image
	@Test
	public void emojiPopupAndEmoticons() throws Exception {
		MessageActivity a = open(PEER);
		android.widget.EditText text = (android.widget.EditText) a.findViewById(R.id.text);
		android.view.View decor = a.getWindow().getDecorView();
		// the soft keyboard opening: the visible frame becomes shorter than the window
		shadowOf((android.view.inputmethod.InputMethodManager) a.getSystemService(android.content.Context.INPUT_METHOD_SERVICE))
				.setSoftInputVisibilityHandler(visible -> {
					decor.layout(0, 0, decor.getWidth(), decor.getHeight() * 2);
					decor.getViewTreeObserver().dispatchOnGlobalLayout();
				});
		a.findViewById(R.id.emoticon_select_button).performClick();
		android.widget.PopupWindow popup = shadowOf(app).getLatestPopupWindow();
		assertTrue(popup != null && popup.isShowing());
		android.widget.GridView grid = (android.widget.GridView) popup.getContentView().findViewById(R.id.emojicons_grid);
		grid.performItemClick(null, 0, 0);
		assertEquals(new String(Character.toChars(0x1F600)), text.getText().toString());
		popup.getContentView().findViewById(R.id.emojicons_backspace).performClick();
		assertEquals("", text.getText().toString());
		text.setText("hi :) ");
		assertEquals(1, text.getText().getSpans(0, text.length(), android.text.style.ImageSpan.class).length);
	}

	// job 9: long press selects rows; copy puts their texts on the clipboard, delete removes them
	@Test
	public void longPressCopyAndDelete() throws Exception {
		MessageActivity a = open(PEER);
		type(a, "first");
		type(a, "second");
		type(a, "third");
		ListView lv = a.getListView();
		int h = lv.getHeaderViewsCount();
		lv.setItemChecked(h, true);
		lv.setItemChecked(h + 2, true);
		android.view.ActionMode mode = (android.view.ActionMode) org.robolectric.util.ReflectionHelpers.getField(lv, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(MessageActivity.COPY_MODE, 0);
		android.content.ClipboardManager cm = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("first third ", cm.getPrimaryClip().getItemAt(0).getText().toString());
		mode.getMenu().performIdentifierAction(MessageActivity.DELETE_MODE, 0);
		assertEquals(1, rows(a).size());
		assertEquals("second", rows(a).get(0).toString());
		assertEquals(1, count(SipMessage.MESSAGE_URI, "sender='SELF'"));
	}

	// a row leaves or joins the list while rows are selected: the selection stays on its rows
	@Test
	public void selectionFollowsItsRowsWhenARowGoes() throws Exception {
		MessageActivity a = open(PEER);
		type(a, "first");
		type(a, "second");
		type(a, "third");
		ListView lv = a.getListView();
		lv.setItemChecked(lv.getHeaderViewsCount() + 2, true);
		((PortalAdapter) a.getListAdapter()).deleteMessage(0);
		android.view.ActionMode mode = (android.view.ActionMode) org.robolectric.util.ReflectionHelpers.getField(lv, "mChoiceActionMode");
		mode.getMenu().performIdentifierAction(MessageActivity.COPY_MODE, 0);
		android.content.ClipboardManager cm = (android.content.ClipboardManager) app.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("third ", cm.getPrimaryClip().getItemAt(0).getText().toString());
		type(a, "fourth"); // a row added while rows are selected can be selected too
		lv.setItemChecked(lv.getHeaderViewsCount() + 2, true);
		mode.getMenu().performIdentifierAction(MessageActivity.COPY_MODE, 0);
		assertEquals("third fourth ", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}

	// the chat's receiver takes its own app's broadcasts only
	@Test
	public void messageReceiverIsNotExported() throws Exception {
		open(PEER);
		int found = 0;
		for (org.robolectric.shadows.ShadowApplication.Wrapper w : shadowOf(app).getRegisteredReceivers())
			if (w.intentFilter.hasAction(MessageActivity.MESSAGE_RECEIVER_ACTION)) {
				found++;
				assertTrue((w.flags & android.content.Context.RECEIVER_NOT_EXPORTED) != 0);
			}
		assertEquals(1, found);
	}

	// a group text arrives before any message record exists
	@Test
	public void groupTextBeforeAnyMessageRecord() throws Exception {
		String g = Variables.MANUAL_GROUP_NUMBER_PREFIX + group(ME, Variables.PRIVATE_KEY, PEER);
		MessageActivity a = open(g);
		assertNull(new MessageOperations(app).getLastMessage());
		ComPacket in = new ComPacket();
		in.type = "text"; in.body = "first one"; in.from = PEER; in.groupTo = g; in.to = g;
		app.sendBroadcast(new Intent(MessageActivity.MESSAGE_RECEIVER_ACTION).setPackage(app.getPackageName())
				.putExtra("message_body", in.toString()).putExtra("message_from", g));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals("first one", rows(a).get(0).toString());
	}

	// the distribution account menu edits the account that exists
	@Test
	public void distributionAccountMenuEditsTheAccount() throws Exception {
		SipProfile acc = new SipProfile();
		acc.acc_id = "<sips:" + ME + "@127.0.0.1>";
		acc.wizard = CustomDistribution.getCustomDistributionWizard().id;
		long id = android.content.ContentUris.parseId(app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues()));
		MessageActivity a = open(PEER);
		assertTrue(shadowOf(a).clickMenuItem(MessageActivity.DISTRIB_ACCOUNT_MENU));
		assertEquals(id, shadowOf(a).getNextStartedActivity().getLongExtra("id", -1));
	}

	java.util.List<String> members(int group) {
		java.util.List<String> l = new java.util.ArrayList<String>();
		for (com.nortarex.models.ServerContact c : new com.normetix.db.ManualGroupUserOperations(app).getAllServerContacts(group))
			l.add(c.getNumber());
		return l;
	}

	// job 10: the owner edits the members (updateManualGroup); a member leaves (leaveManualGroup)
	@Test
	public void groupEditByOwnerAndLeave() throws Exception {
		String peer2 = "+905400000091";
		register(peer2, "PEER2KEY000000000000");
		Variables.PRIVATE_KEY = "MYKEY000000000000000";
		ContactsList.addACFriend(peer2, "Peer two", app);
		int own = group(ME, Variables.PRIVATE_KEY, PEER);
		MessageActivity a = open(Variables.MANUAL_GROUP_NUMBER_PREFIX + own);
		assertTrue(shadowOf(a).clickMenuItem(MessageActivity.EDIT_GROUP));
		android.app.AlertDialog d = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
		java.util.ArrayList<String> friends = ContactsList.getACFriends(app);
		d.getListView().performItemClick(null, friends.indexOf(peer2), 0);
		int updates = Stands.wsCalls("updateManualGroup(" + ME);
		d.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Stands.waitFor(() -> members(own).contains(peer2) && members(own).contains(PEER));
		assertEquals(updates + 1, Stands.wsCalls("updateManualGroup(" + ME));
		ac.pause().stop().destroy();

		int other = group(PEER, "PEERKEY0000000000000", ME);
		String g = Variables.MANUAL_GROUP_NUMBER_PREFIX + other;
		a = open(g);
		assertNull(shadowOf(a).getOptionsMenu().findItem(MessageActivity.EDIT_GROUP));
		assertTrue(shadowOf(a).clickMenuItem(MessageActivity.LEAVE_GROUP));
		int leaves = Stands.wsCalls("leaveManualGroup(" + ME);
		((android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog())
				.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
		Stands.waitFor(() -> new ContactsList().searchGroupByNumber(app, g) == null && Stands.wsCalls("leaveManualGroup(" + ME) > leaves);
		assertFalse(new WsConnector().getManuelGroup().get().contains("\"groupid\":" + other + ","));
	}

	// job 12: a text stored but never acked is sent again when the account registers again
	@Test
	public void queuedMessagesResentOnRegistration() throws Exception {
		ComPacket p = new ComPacket(app);
		p.type = "text"; p.body = "queued one"; p.to = PEER;
		new PortalDataFetcher(app).insertMessage(PEER, p);
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		assertEquals(p.id, new ComPacket(peer.nextMessage("queued one")).id);
	}
}
