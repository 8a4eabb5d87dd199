/*
 * Checked exception that only carries a message; deprecated, with nothing added.
 */
package com.nortarex.badge;

@Deprecated
public class ShortcutBadgeException extends Exception {
	public ShortcutBadgeException(String message) {
		super(message);
	}
}
