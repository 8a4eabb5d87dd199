package com.normetix.utils;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import com.talratra.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Shows smiley codes such as ":)" in message texts as the smiley image.
 */
public class SmileyParser {
	private static final Pattern SMILEYS = Pattern.compile(":-?\\)");
	private static SmileyParser instance;
	private Context context;

	private SmileyParser(Context context) {
		this.context = context;
	}

	public static void init(Context context) {
		instance = new SmileyParser(context.getApplicationContext());
	}

	public static SmileyParser getInstance() {
		return instance;
	}

	public CharSequence addSmileySpans(CharSequence text) {
		SpannableStringBuilder builder = new SpannableStringBuilder(text);
		Matcher m = SMILEYS.matcher(text);
		while (m.find()) {
			builder.setSpan(new ImageSpan(context, R.drawable.smiley), m.start(), m.end(), SpannableStringBuilder.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		return builder;
	}
}
