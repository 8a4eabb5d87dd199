package com.normetix.ui.messages;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarex.configuration.AppDefault;
import com.nortarex.models.ComPacket;
import com.normetix.api.SipMessage;
import com.normetix.api.SipManager;
import com.normetix.api.SipProfile;
import com.normetix.widgets.ContactsList;
import com.normetix.ws.WsConnector;
import com.normetix.service.SipService;
import com.normetix.service.StreamService;
import com.normetix.ui.PickupSipUri;
import com.normetix.ui.outgoingcall.OutgoingCallPstn;
import com.normetix.utils.Variables;
import com.talratra.R;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.TreeSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MessageFragmentTest {
	static final String ME = "+905700000001", PEER = "+905700000002";
	static SipPeer peer;
	Application app;
	ServiceController<SipService> sip;

	@Before
	public void start() throws Exception {
		if (peer == null)
			peer = new SipPeer(PEER, 5170);
		peer.clear();
		app = RuntimeEnvironment.getApplication();
		// what the account wizard and the home screen's start leave: the account, the number, the
		// languages; a phone without SIM has no country code
		new AppDefault(app).setMyNumber(ME);
		Variables.MY_NUMBER = ME;
		SipProfile acc = new SipProfile();
		acc.display_name = ME;
		acc.acc_id = "<sip:" + ME + "@127.0.0.1>";
		acc.reg_uri = "sip:127.0.0.1";
		app.getContentResolver().insert(SipProfile.ACCOUNT_URI, acc.getDbContentValues());
		StreamService ss = new StreamService();
		OutgoingCallPstn.IN_LANGUAGE = ss.getInLanguage(app);
		OutgoingCallPstn.OUT_LANGUAGE = ss.getOutLanguage(app);
		OutgoingCallPstn.CURRENT_COUNTRY_CODE = null;
		Stands.phoneContacts("Ayse," + PEER);
		sip = Robolectric.buildService(SipService.class).create().startCommand(0, 1);
		shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SipService.class), sip.get().onBind(null));
	}

	/** Stops the service and waits for its unregistering, so that the next test's stack is not stopped by it. */
	@After
	public void stop() throws Exception {
		sip.destroy();
		ExecutorService work = ReflectionHelpers.getField(sip.get(), "executor");
		work.awaitTermination(10, TimeUnit.SECONDS);
	}

	/** The peer sends a text packet, again until this app's new registration has stored it. */
	void receive(String body, String lang) throws Exception {
		ComPacket p = new ComPacket();
		p.from = PEER;
		p.to = ME;
		p.type = "text";
		p.body = body;
		p.ownerLanguage = lang;
		p.id = (int) (System.nanoTime() % 100000);
		String stored = "body LIKE '%\"" + body + "\"%'";
		for (int i = 0; count(stored) == 0; i++) {
			assertTrue("the app is not registered", i < 8);
			peer.send(ME, p.toString());
			for (int w = 0; w < 25 && count(stored) == 0; w++)
				Thread.sleep(200);
		}
	}

	ActivityController<ConversationActivity> open(String sender) {
		Intent i = new Intent(app, ConversationActivity.class);
		if (sender != null)
			i.putExtra("sender", sender);
		ActivityController<ConversationActivity> c = Robolectric.buildActivity(ConversationActivity.class, i).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c;
	}

	ListView list(Activity a) throws Exception {
		final ListView lv = (ListView) a.findViewById(android.R.id.list);
		Stands.waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0);
		return lv;
	}

	String rowText(ListView lv, int i) {
		return ((TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.text_view)).getText().toString();
	}

	int count(String where) {
		Cursor c = app.getContentResolver().query(SipMessage.MESSAGE_URI, null, where, null, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void openThreadShowsMessagesInOrderAndMarksThemRead() throws Exception {
		receive("birinci", "tr");
		receive("ikinci", "tr");
		Stands.waitFor(() -> count("read=0") == 2);
		ListView lv = list(open("sip:" + PEER + "@127.0.0.1").get());
		Stands.waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("birinci", rowText(lv, 0));
		assertEquals("ikinci", rowText(lv, 1));
		assertEquals(0, count("read=0"));
	}

	@Test
	public void noPartyAsksThePickerAndNoneChosenCloses() throws Exception {
		ActivityController<ConversationActivity> c = open(null);
		ShadowActivity sa = shadowOf(c.get());
		Intent pick = sa.getNextStartedActivityForResult().intent;
		assertEquals(PickupSipUri.class.getName(), pick.getComponent().getClassName());
		sa.receiveResult(pick, Activity.RESULT_CANCELED, null);
		assertTrue(c.get().isFinishing());
	}

	@Test
	public void aPickedNumberBecomesTheParty() throws Exception {
		Activity a = open(null).get();
		Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
		PickupSipUri picker = Robolectric.buildActivity(PickupSipUri.class, pick).setup().get();
		((EditText) picker.findViewById(R.id.pickup_number)).setText(PEER);
		picker.findViewById(R.id.pickup_ok).performClick();
		assertTrue(picker.isFinishing());
		shadowOf(a).receiveResult(pick, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		assertFalse(a.isFinishing());
		assertEquals(PEER, ((TextView) a.findViewById(R.id.subject)).getText().toString());
		((EditText) a.findViewById(R.id.embedded_text_editor)).setText("secildin");
		a.findViewById(R.id.send_button).performClick();
		assertEquals("secildin%%%language@@@tr", peer.nextMessage("secildin"));
	}

	@Test
	public void partyNumbersTakeTheCountryCodeWhenKnown() {
		MessageFragment f = new MessageFragment();
		assertEquals("sip:+905700000002@127.0.0.1", f.checkNumber("sip:(+905700000002)@host"));
		assertEquals("sip:Servis Mesajı@127.0.0.1", f.checkNumber("Servis Mesajı"));
		assertEquals("sip:@127.0.0.1", f.checkNumber("12"));
		OutgoingCallPstn.CURRENT_COUNTRY_CODE = "90";
		assertEquals("sip:+905321234567@127.0.0.1", f.checkNumber("05321234567"));
		assertEquals("sip:+905321234567@127.0.0.1", f.checkNumber("5321234567"));
		OutgoingCallPstn.CURRENT_COUNTRY_CODE = "49";
		assertEquals("sip:+491701234@127.0.0.1", f.checkNumber("1701234"));
		assertEquals("sip:+905321234567@127.0.0.1", f.checkNumber("+905321234567"));
	}

	@Test
	public void sendsTheTextWithItsLanguageTag() throws Exception {
		Activity a = open("sip:" + PEER + "@127.0.0.1").get();
		((EditText) a.findViewById(R.id.embedded_text_editor)).setText("merhaba");
		a.findViewById(R.id.send_button).performClick();
		assertEquals("merhaba%%%language@@@tr", peer.nextMessage("merhaba"));
		assertEquals("", ((EditText) a.findViewById(R.id.embedded_text_editor)).getText().toString());
		// and shows in its thread as sent
		assertEquals(1, count("type=" + SipMessage.MESSAGE_TYPE_SENT));
		shadowOf(Looper.getMainLooper()).idle();
		ListView lv = list(a);
		assertEquals("merhaba", rowText(lv, 0));
	}

	@Test
	public void dictationIsSentWithItsPrefix() throws Exception {
		Activity a = open("sip:" + PEER + "@127.0.0.1").get();
		a.findViewById(R.id.translate_but).performClick();
		ShadowActivity sa = shadowOf(a);
		Intent rec = sa.getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, rec.getAction());
		assertEquals("tr", rec.getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
		sa.receiveResult(rec, Activity.RESULT_OK, new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
				new ArrayList<String>(Arrays.asList("iyi günler", "iyi gunler"))));
		assertEquals("NortaRexTextToSpeech%%%iyi günler", peer.nextMessage("iyi"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("iyi günler", rowText(list(a), 0));
	}

	@Test
	public void tapSpeaksTheTranslatedPart() throws Exception {
		receive("good morning", "en");
		ListView lv = list(open("sip:" + PEER + "@127.0.0.1").get());
		String shown = rowText(lv, 0);
		ShadowTextToSpeech.addLanguageAvailability(new Locale("tr"));
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		// the engine gets ready
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals(shown.split("\n---------------\n")[1], shadowOf(tts).getLastSpokenText());
	}

	@Test
	public void flagsChooseTheLanguagesAndSwapExchangesThem() throws Exception {
		Activity a = open("sip:" + PEER + "@127.0.0.1").get();
		a.findViewById(R.id.flagIn).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		a.findViewById(R.id.flagOut).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(4);
		assertEquals(" EN", ((Button) a.findViewById(R.id.flagIn)).getText().toString());
		assertEquals(" DE", ((Button) a.findViewById(R.id.flagOut)).getText().toString());
		a.findViewById(R.id.swapLangButton).performClick();
		StreamService ss = new StreamService();
		assertEquals("de", ss.getInLanguage(app));
		assertEquals("en", ss.getOutLanguage(app));
		assertEquals(" DE", ((Button) a.findViewById(R.id.flagIn)).getText().toString());
		((EditText) a.findViewById(R.id.embedded_text_editor)).setText("hallo");
		a.findViewById(R.id.send_button).performClick();
		assertEquals("hallo%%%language@@@en", peer.nextMessage("hallo"));
	}

	@Test
	public void speakingButtonSendsTheMicrophoneChunks() throws Exception {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] b, int off, int len, boolean blocking) {
				Arrays.fill(b, off, off + len, (byte) -3);
				return len;
			}
		});
		Activity a = open("sip:" + PEER + "@127.0.0.1").get();
		a.findViewById(R.id.translate_speaking_button).performClick();
		// 50 chunks of the recorder's buffer, bytes as "n_", numbered (the server may reorder them)
		TreeSet<Integer> numbers = new TreeSet<Integer>();
		for (int i = 1; i <= 50; i++) {
			String m = peer.nextMessage("SesSesSes");
			assertTrue(m, m.matches("SesSesSes@@@@@(-3_)+@@@@@\\d+"));
			numbers.add(Integer.parseInt(m.substring(m.lastIndexOf('@') + 1)));
		}
		assertEquals(50, numbers.size());
		assertEquals(50, (int) numbers.last());
	}

	@Test
	public void copiesAMessageFromTheContextMenu() throws Exception {
		receive("kopyala beni", "tr");
		Activity a = open("sip:" + PEER + "@127.0.0.1").get();
		ListView lv = list(a);
		shadowOf(Looper.getMainLooper()).idle();
		View row = lv.getChildAt(0);
		assertNotNull(row);
		lv.showContextMenuForChild(row);
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(0);
		ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("kopyala beni", cm.getPrimaryClip().getItemAt(0).getText().toString());
	}
	/** A user of the web service with this key (the registration code comes from its log). */
	static void wsUser(String number, String key) throws Exception {
		Variables.PRIVATE_KEY = key;
		new WsConnector().registerMe(number, "n", key).get();
		new WsConnector().registerMeWithKeys(number, key, Stands.smsCode(number), "imei", "sim").get();
	}

	@Test
	public void missedCallsMessageOffersTheCallersAndCallsTheChoice() throws Exception {
		wsUser(PEER, "kp");
		new WsConnector().setMissedCall(PEER, ME).get();
		wsUser("+905700000003", "k3");
		new WsConnector().setMissedCall("+905700000003", ME).get();
		wsUser(ME, "km");
		// the home screen's start: phone contacts that use the app become friends
		ContactsList.refreshFriends(app, false, false);
		// registering again fetches the missed calls
		app.sendBroadcast(new Intent(SipManager.ACTION_SIP_REQUEST_RESTART));
		// a tap on its notification opens the conversation view on the service message's thread
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Stands.waitFor(() -> shadowOf(nm).size() == 1);
		Intent tapped = shadowOf(shadowOf(nm).getAllNotifications().get(0).contentIntent).getSavedIntent();
		assertEquals(ConversationActivity.class.getName(), tapped.getComponent().getClassName());
		ListView lv = list(Robolectric.buildActivity(ConversationActivity.class, tapped).setup().get());
		lv.performItemClick(lv.getAdapter().getView(0, null, lv), 0, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// a friend by name, a stranger by number
		assertEquals(2, d.getListView().getAdapter().getCount());
		assertEquals("Ayse", d.getListView().getAdapter().getItem(0).toString());
		assertEquals("+905700000003", d.getListView().getAdapter().getItem(1).toString());
		shadowOf(d).clickOnItem(0);
		peer.next("INVITE");
		peer.next("ACK");
		peer.hangUp();
	}
}
