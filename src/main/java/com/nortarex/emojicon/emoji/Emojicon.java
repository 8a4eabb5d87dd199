package com.nortarex.emojicon.emoji;

/**
 * One emoji character of the emoji keyboard.
 */
public class Emojicon {

	private String emoji;

	public Emojicon(int codePoint) {
		emoji = new String(Character.toChars(codePoint));
	}

	public String getEmoji() {
		return emoji;
	}
}
