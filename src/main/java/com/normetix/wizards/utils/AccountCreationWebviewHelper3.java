/*
 * Subclass of AccountCreationWebviewHelper that overrides both WebView setup hooks with empty
 * bodies.
 */
package com.normetix.wizards.utils;

import android.webkit.WebView;

public class AccountCreationWebviewHelper3 extends AccountCreationWebviewHelper {

	@Override
	public void setSSLNoSecure(WebView webView) {
	}

	@Override
	public void setAllowRedirect(WebView webView) {
	}

}
