package com.normetix.ui.incall;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.nortarex.message.MessageActivity;
import com.nortarex.models.ComPacket;
import com.normetix.api.SipManager;
import com.talratra.R;
import com.talratra.testing.SignedIn;
import com.talratra.testing.SipPeer;
import com.talratra.testing.Stands;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowToneGenerator;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class InTranslateCallTest {
	static final String ME = "+905600000011", PEER = "+905600000012";
	static SipPeer peer;
	final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void signIn() throws Exception {
		if (peer == null)
			peer = new SipPeer(PEER, 5161);
		peer.clear();
		ShadowTextToSpeech.addLanguageAvailability(new Locale("de"));
		// the device's ringtone plays
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo());
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
		SignedIn.user(ME, "de");
	}

	static void fromPeer(String callType, String body) throws Exception {
		ComPacket p = new ComPacket();
		p.from = PEER; p.to = ME; p.type = "translatecall"; p.translateCallType = callType; p.body = body; p.ownerLanguage = "en";
		peer.send(ME, p.toString());
	}

	static JSONObject peerGets(String callType) throws Exception {
		return new JSONObject(peer.nextMessage("\"translatecalltype\":\"" + callType + "\""));
	}

	/** The translate call button of the chat with the peer, then the call screen it opens. */
	InTranslateCall callFromChat() {
		MessageActivity ma = Robolectric.buildActivity(MessageActivity.class,
				new Intent(app, MessageActivity.class).putExtra("contact_number", PEER)).setup().get();
		ma.findViewById(R.id.portal_translate_call_button).performClick();
		return Robolectric.buildActivity(InTranslateCall.class, shadowOf(ma).getNextStartedActivity()).setup().get();
	}

	Intent in;

	/** The screen the SIP side opened for the peer's start packet. */
	InTranslateCall incoming() throws Exception {
		fromPeer("start", "");
		Stands.waitFor(() -> (in = shadowOf(app).getNextStartedActivity()) != null && in.hasExtra("translateToCallIn"));
		assertEquals(PEER, in.getStringExtra("translateToCallIn"));
		InTranslateCall itc = Robolectric.buildActivity(InTranslateCall.class, in).setup().get();
		assertEquals(View.VISIBLE, itc.findViewById(R.id.intrcall_busy_button).getVisibility());
		assertTrue(InTranslateCall.r.isPlaying());
		return itc;
	}

	/** The recognizer hears the sentence. */
	static void say(String sentence) {
		Bundle b = new Bundle();
		b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<String>(Arrays.asList(sentence)));
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(b);
	}

	static String history(InTranslateCall itc) {
		return ((TextView) itc.findViewById(R.id.intranslatecall_history_txtvie)).getText().toString();
	}

	int calls(int type) {
		Cursor c = app.getContentResolver().query(SipManager.CALLLOG_URI, null, "number LIKE ? AND type=" + type,
				new String[] { "%" + PEER + "%" }, null);
		int n = c.getCount();
		c.close();
		return n;
	}

	@Test
	public void outgoingCallRingsTalksBothWaysAndHangsUp() throws Exception {
		final InTranslateCall itc = callFromChat();
		assertEquals("de", peerGets("start").getString("ownerlanguage"));
		assertEquals(ToneGenerator.TONE_CDMA_NETWORK_USA_RINGBACK, ShadowToneGenerator.getPlayedTones().get(0).type());
		assertEquals(1, calls(android.provider.CallLog.Calls.OUTGOING_TYPE));
		fromPeer("istarti", "");
		Stands.waitFor(() -> shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).getLastRecognizerIntent() != null);
		shadowOf((TelephonyManager) itc.getSystemService(Context.TELEPHONY_SERVICE)).getListener().onSignalStrengthChanged(20);
		assertEquals(app.getResources().getColor(R.color.account_valid), ((TextView) itc.findViewById(R.id.strengthET)).getCurrentTextColor());
		final TextView time = (TextView) itc.findViewById(R.id.in_translate_call_time_view);
		Stands.waitFor(() -> time.getVisibility() == View.VISIBLE && time.getText().toString().startsWith("00:0"));

		say("guten Tag");
		JSONObject said = peerGets("speechbody");
		assertEquals("guten Tag", said.getString("body"));
		assertEquals("de", said.getString("ownerlanguage"));
		fromPeer("speechbody", "good day");
		Stands.waitFor(() -> history(itc).contains(">  guten Tag\n<  [de] good day\n"));
		TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		assertEquals("[de] good day", shadowOf(tts).getLastSpokenText());

		itc.findViewById(R.id.translate_call_control_button).performClick();
		peerGets("stop");
		assertTrue(itc.isFinishing());
		int unbound = shadowOf(app).getUnboundServiceConnections().size();
		org.robolectric.util.ReflectionHelpers.callInstanceMethod(itc, "onDestroy");
		assertEquals(unbound + 1, shadowOf(app).getUnboundServiceConnections().size());
	}

	@Test
	public void unansweredOutgoingCallEndsAfterThirtySecondsAndStopsThePeer() throws Exception {
		final InTranslateCall itc = callFromChat();
		peerGets("start");
		Thread.sleep(29000);
		Stands.waitFor(() -> itc.isFinishing());
		peerGets("stop");
	}

	@Test
	public void incomingCallRingsIsAnsweredTalksAndHangsUp() throws Exception {
		final InTranslateCall itc = incoming();
		assertEquals(1, calls(android.provider.CallLog.Calls.INCOMING_TYPE));
		itc.findViewById(R.id.translate_call_control_button).performClick();
		assertFalse(InTranslateCall.r.isPlaying());
		assertEquals("de", peerGets("istarti").getString("ownerlanguage"));
		say("hallo");
		assertEquals("de", peerGets("speechbody").getString("ownerlanguage"));
		fromPeer("speechbody", "hi");
		Stands.waitFor(() -> history(itc).contains("<  [de] hi"));
		itc.findViewById(R.id.translate_call_control_button).performClick();
		peerGets("stop");
		assertTrue(itc.isFinishing());
	}

	@Test
	public void incomingCallIsDeclinedThenTheNextIsAnsweredAndEndedByThePeer() throws Exception {
		InTranslateCall first = incoming();
		first.findViewById(R.id.intrcall_busy_button).performClick();
		peerGets("stop");
		assertTrue(first.isFinishing());
		first.stateObserver.join(5000); // its last poll ends before the next call, as on a phone

		final InTranslateCall second = incoming();
		second.findViewById(R.id.translate_call_control_button).performClick();
		peerGets("istarti");
		fromPeer("stop", "");
		Stands.waitFor(() -> second.isFinishing());
	}
}
