package com.nortarex.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Spanned;
import android.text.TextWatcher;
import android.text.style.ImageSpan;

/**
 * Shows emoticon codes such as ":)" as images: on every change of the watched text the
 * codes get an ImageSpan (the text itself stays as typed).
 */
public class EmoticonParser implements TextWatcher {

	private static final String[] CODES = { ":)", ":(", ";)", ":D" };
	private static final String[] DRAWABLES = { "smiley", "emoticon_sad", "emoticon_wink", "emoticon_laugh" };

	private Context context;

	public EmoticonParser(Context context) {
		this.context = context;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		// spans left on edited codes are dropped, then every code present gets its image
		for (ImageSpan span : s.getSpans(0, s.length(), ImageSpan.class))
			s.removeSpan(span);

		String text = s.toString();
		int size = (int) (20 * context.getResources().getDisplayMetrics().density);
		for (int i = 0; i < CODES.length; i++) {
			int resId = ThemeManager.getDrawableId(context, DRAWABLES[i]);
			if (resId == 0)
				continue;
			for (int start = text.indexOf(CODES[i]); start >= 0; start = text.indexOf(CODES[i], start + CODES[i].length())) {
				Drawable drawable = context.getResources().getDrawable(resId);
				drawable.setBounds(0, 0, size, size);
				s.setSpan(new ImageSpan(drawable, ImageSpan.ALIGN_BOTTOM), start, start + CODES[i].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
		}
	}
}
