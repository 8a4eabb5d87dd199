package com.nortarex.message;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.speech.RecognizerIntent;
import android.speech.tts.TextToSpeech;
import android.widget.ListView;
import android.widget.TextView;

import com.nortarex.models.ComPacket;
import com.normetix.db.ManualGroupUserOperations;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowTextToSpeech;

@RunWith(RobolectricTestRunner.class)
public class SpeechMessageTest {
	static final String ME = "+905600000001", PEER = "+905600000002";
	static SipPeer peer;
	TextToSpeech lastTts;

	@Before
	public void signIn() throws Exception {
		if (peer == null)
			peer = new SipPeer(PEER, 5160);
		peer.clear();
		ShadowTextToSpeech.addLanguageAvailability(new Locale("tr"));
		SignedIn.user(ME, "tr");
	}

	static MessageActivity chat(String number) {
		return Robolectric.buildActivity(MessageActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), MessageActivity.class).putExtra("contact_number", number)).setup().get();
	}

	static TextView row(MessageActivity ma, String containing) {
		ListView lv = ma.getListView();
		for (int i = 0; lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			TextView t = (TextView) lv.getAdapter().getView(i, null, lv).findViewById(R.id.message_text);
			if (t != null && t.getText().toString().contains(containing))
				return t;
		}
		return null;
	}

	static void fromPeer(String type, String body, String lang) throws Exception {
		ComPacket p = new ComPacket();
		p.from = PEER; p.to = ME; p.type = type; p.body = body; p.ownerLanguage = lang; p.id = 3;
		peer.send(ME, p.toString());
	}

	/** The device's speech engine: starts the text-to-speech made last and returns what it said. */
	String spoken() throws Exception {
		Stands.waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != null && ShadowTextToSpeech.getLastTextToSpeechInstance() != lastTts);
		lastTts = ShadowTextToSpeech.getLastTextToSpeechInstance();
		shadowOf(lastTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
		return shadowOf(lastTts).getLastSpokenText();
	}

	/** Speaks into the chat's microphone button; the recognizer hears the sentence. */
	static void speak(MessageActivity ma, String sentence) {
		ma.findViewById(R.id.portal_voice_message_button).performClick();
		Intent asked = shadowOf(ma).getNextStartedActivityForResult().intent;
		assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, asked.getAction());
		shadowOf(ma).receiveResult(asked, Activity.RESULT_OK,
				new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS, new ArrayList<String>(Arrays.asList(sentence))));
	}

	static void choose(Activity a, int menuId, int item) {
		shadowOf(a).clickMenuItem(menuId);
		AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		shadowOf(d).clickOnItem(item);
		if (d.getButton(AlertDialog.BUTTON_POSITIVE) != null)
			d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void incomingTextInAnotherLanguageShowsItsTranslationUnderTheOriginal() throws Exception {
		final MessageActivity ma = chat(PEER);
		fromPeer("text", "good morning", "en");
		Stands.waitFor(() -> row(ma, "good morning\n---------------\n[tr] good morning") != null);
		fromPeer("text", "günaydın", "tr");
		Stands.waitFor(() -> row(ma, "günaydın") != null);
		assertEquals("günaydın", row(ma, "günaydın").getText().toString());
	}

	@Test
	public void speechToTextGoesOutAsVoicetextAndAReceivedOneIsTranslatedAndSpoken() throws Exception {
		final MessageActivity ma = chat(PEER);
		speak(ma, "iyi akşamlar");
		JSONObject out = new JSONObject(peer.nextMessage("iyi akşamlar"));
		assertEquals("voicetext", out.getString("type"));
		assertEquals("tr", out.getString("ownerlanguage"));
		assertNotNull(row(ma, "iyi akşamlar"));

		fromPeer("voicetext", "good evening", "en");
		assertEquals("[tr] good evening", spoken());
		Stands.waitFor(() -> row(ma, "good evening\n---------------\n[tr] good evening") != null);
	}

	@Test
	public void speechToTextInAGroupChatGoesToTheGroup() throws Exception {
		ManualGroupUserOperations mg = new ManualGroupUserOperations(RuntimeEnvironment.getApplication());
		mg.open();
		mg.addServerContact(PEER, "NONE NONE", "", "NONE", 5);
		mg.addServerContact(ME, "NONE NONE", "", "NONE", 5);
		mg.close();
		speak(chat("grpm5"), "herkese merhaba");
		assertEquals("grpm5", new JSONObject(peer.nextMessage("herkese merhaba")).getString("groupto"));
	}

	@Test
	public void voiceMessageModeDecidesWhetherAReceivedVoicetextIsSpoken() throws Exception {
		MessageActivity ma = chat(PEER);
		PowerManager pm = (PowerManager) ma.getSystemService(Context.POWER_SERVICE);
		shadowOf(pm).setIsInteractive(false);
		fromPeer("voicetext", "one", "en");
		assertNull("only with the screen on (the default), screen off", spoken());
		choose(ma, MessageActivity.CHANGE_VOICE_MESSAGE_STATE, 0);
		fromPeer("voicetext", "two", "en");
		assertEquals("always", "[tr] two", spoken());
		shadowOf(pm).setIsInteractive(true);
		choose(ma, MessageActivity.CHANGE_VOICE_MESSAGE_STATE, 2);
		fromPeer("voicetext", "three", "tr");
		assertNull("never", spoken());
		choose(ma, MessageActivity.CHANGE_VOICE_MESSAGE_STATE, 1);
		fromPeer("voicetext", "four", "tr");
		assertEquals("screen on, same language: as it came", "four", spoken());
	}

	@Test
	public void tappingAVoicetextRowSpeaksIt() throws Exception {
		final MessageActivity ma = chat(PEER);
		fromPeer("voicetext", "see you", "en");
		assertEquals("[tr] see you", spoken());
		Stands.waitFor(() -> row(ma, "see you") != null);
		row(ma, "see you").performClick();
		assertEquals("[tr] see you", spoken());
		fromPeer("voicetext", "görüşürüz", "tr");
		spoken();
		Stands.waitFor(() -> row(ma, "görüşürüz") != null);
		row(ma, "görüşürüz").performClick();
		assertEquals("görüşürüz", spoken());
	}
}
