/*
 * Speaks one piece of text through the Android TextToSpeech engine, in the language StreamService
 * reports for the context. Creating the engine registers this object as its init listener, so
 * onInit runs once the engine is ready and calls speak when the language is usable. speak sets the
 * language again and reads the trans_voice setting: "0" always speaks, "1" speaks only while the
 * screen is on.
 */
package com.nortarex.utils;

import android.content.Context;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.speech.tts.TextToSpeech.OnInitListener;

import com.normetix.db.ConfigurationsOperations;
import com.normetix.service.StreamService;

import java.util.Locale;

public class TextToSpeechAndroid implements OnInitListener {
	private TextToSpeech tts;
	private String text = "";
	/**
	 * Both constructors overwrite this with StreamService's value.
	 */
	private String lang = "tr";
	private Context context;

	public TextToSpeechAndroid(Context context) {
		this.context = context;
		tts = new TextToSpeech(context, this);
		StreamService ss = new StreamService();
		lang = ss.getInLanguage(context);
	}

	/**
	 * With this constructor the text is spoken automatically once init succeeds. The one-argument
	 * form starts with empty text.
	 */
	public TextToSpeechAndroid(Context context, String text) {
		this.context = context;
		this.text = text;
		tts = new TextToSpeech(context, this);
		StreamService ss = new StreamService();
		lang = ss.getInLanguage(context);
	}

	@Override
	public void onInit(int status) {
		if (status == TextToSpeech.SUCCESS) {
			Locale loc = new Locale(lang);
			int result = tts.setLanguage(loc);
			if (result == TextToSpeech.LANG_MISSING_DATA
					|| result == TextToSpeech.LANG_NOT_SUPPORTED) {
				System.out.println("This Language is not supported");
			} else {
				speak();
			}
		} else {
			System.out.println("Initilization Failed!");
		}

	}

	public void speak() {
		Locale loc = new Locale(lang);
		tts.setLanguage(loc);
		ConfigurationsOperations co = new ConfigurationsOperations(context);
		co.open();

		String voiceState = co.getConfValue("trans_voice");

		// A missing setting is stored as "1" so that later calls find it. Any value other than "0"
		// or "1" keeps the engine silent.
		if (voiceState == null) {
			co.setConfiguration("trans_voice", "1");
			voiceState = "1";
		}

		// "0": always speak, "1": speak only while the screen is on
		if (voiceState.equals("0")) {
			// QUEUE_FLUSH drops anything still queued, so only this text plays.
			tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);

		} else if (voiceState.equals("1")) {
			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			if (pm.isScreenOn()) {
			    tts.speak(text, TextToSpeech.QUEUE_FLUSH, null);
			}
		}
	}
	
	public String getText(){
		return text;
	}
	
	public void setText(String text){
		this.text = text;
	}
}
