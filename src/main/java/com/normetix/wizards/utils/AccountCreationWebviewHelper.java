package com.normetix.wizards.utils;

import android.webkit.WebView;

/**
 * WebView settings for account-creation pages; subclasses apply them per API level.
 */
public abstract class AccountCreationWebviewHelper {

	public abstract void setSSLNoSecure(WebView webView);

	public abstract void setAllowRedirect(WebView webView);
}
