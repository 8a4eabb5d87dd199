package com.nortarex.emojicon;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reversible ASCII form of emoji for the web service's offline store: each emoji code point
 * becomes "[e64:" + Base64 of its UTF-8 bytes + "]". The token holds no quote or backslash, so an
 * encoded JSON text stays valid JSON; text without emoji passes unchanged.
 */
public class EmojiconHandler {

	private static final String PREFIX = "[e64:";
	private static final Charset UTF8 = Charset.forName("UTF-8");
	private static final Pattern TOKEN = Pattern.compile("\\[e64:([A-Za-z0-9+/=]+)\\]");

	public static String emojiToBase64(String text) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < text.length(); i += Character.charCount(text.codePointAt(i))) {
			int cp = text.codePointAt(i);
			if (isEmoji(cp)) {
				sb.append(PREFIX).append(Base64.encodeToString(new String(Character.toChars(cp)).getBytes(UTF8), Base64.NO_WRAP)).append(']');
			} else {
				sb.appendCodePoint(cp);
			}
		}
		return sb.toString();
	}

	public static String base64ToEmoji(String text) {
		Matcher m = TOKEN.matcher(text);
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			try {
				String emoji = new String(Base64.decode(m.group(1), Base64.NO_WRAP), UTF8);
				m.appendReplacement(sb, Matcher.quoteReplacement(emoji));
			} catch (IllegalArgumentException e) {
				// not a token of ours: keep the text
				m.appendReplacement(sb, Matcher.quoteReplacement(m.group()));
			}
		}
		m.appendTail(sb);
		return sb.toString();
	}

	// Supplementary code points (most emoji), the BMP symbol and dingbat blocks, variation selector 16
	// and the zero-width joiner.
	private static boolean isEmoji(int cp) {
		return Character.isSupplementaryCodePoint(cp) || (cp >= 0x2600 && cp <= 0x27BF)
				|| (cp >= 0x2B00 && cp <= 0x2BFF) || cp == 0xFE0F || cp == 0x200D;
	}
}
