package com.normetix.utils.clipboard;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

/**
 * Puts texts on the system clipboard.
 */
public class ClipboardWrapper {
	private ClipboardManager clipboard;

	private ClipboardWrapper(Context context) {
		clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
	}

	public static ClipboardWrapper getInstance(Context context) {
		return new ClipboardWrapper(context);
	}

	public void setText(String label, String text) {
		clipboard.setPrimaryClip(ClipData.newPlainText(label, text));
	}
}
