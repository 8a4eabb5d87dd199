package com.normetix.service;

import android.content.Context;

import com.nortarex.utils.TextToSpeechAndroid;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Translates message texts into the user's incoming language through the translation endpoint
 * (GET ?q=&source=&target=, the response body is the translated text) and speaks texts aloud.
 */
public class TranslationService {

	public static final CharSequence[] LANGUAGE_ARRAY = { "Türkçe", "English", "Русский", "Français", "Deutsch", "Italiano", "日本語", "한국어", "Polski",
			"Español", "العربية", "中文", "Português", "Dansk" };
	public static final String[] LANGUAGE_CODE_ARRAY = { "tr", "en", "ru", "fr", "de", "it", "ja", "ko", "pl", "es", "ar", "zh", "pt", "da" };

	private Context context;

	public TranslationService(Context context) {
		this.context = context;
	}

	/**
	 * Translates text from sourceLang into the stored in_lang; the request runs on its own thread,
	 * a failed request comes back as ExecutionException.
	 */
	public String translate(Context ctx, final String text, final String sourceLang) throws InterruptedException, ExecutionException {
		final String target = new StreamService().getInLanguage(ctx);
		FutureTask<String> task = new FutureTask<String>(new Callable<String>() {
			public String call() throws Exception {
				URL url = new URL(System.getProperty("talratra.translate.url", "http://203.0.113.10:8086/translate") + "?q=" + URLEncoder.encode(text, "UTF-8")
						+ "&source=" + URLEncoder.encode(sourceLang, "UTF-8") + "&target=" + URLEncoder.encode(target, "UTF-8"));
				HttpURLConnection con = (HttpURLConnection) url.openConnection();
				try {
					InputStream in = con.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buf = new byte[4096];
					int n;
					while ((n = in.read(buf)) != -1)
						out.write(buf, 0, n);
					in.close();
					return out.toString("UTF-8");
				} finally {
					con.disconnect();
				}
			}
		});
		new Thread(task).start();
		return task.get();
	}

	/**
	 * Speaks the text in the user's incoming language (TextToSpeechAndroid honours trans_voice).
	 */
	public void convertTextAndSpeech(String text) {
		new TextToSpeechAndroid(context, text);
	}
}
