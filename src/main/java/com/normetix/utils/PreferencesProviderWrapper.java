package com.normetix.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;

/**
 * The SIP side's preference store.
 */
public class PreferencesProviderWrapper {

	private final Context context;
	private final SharedPreferences prefs;

	public PreferencesProviderWrapper(Context context) {
		this.context = context;
		prefs = context.getSharedPreferences("sip_prefs", Context.MODE_MULTI_PROCESS);
	}

	public boolean getPreferenceBooleanValue(String key) {
		return getPreferenceBooleanValue(key, false);
	}

	public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
		return prefs.getBoolean(key, defaultValue);
	}

	public void setPreferenceBooleanValue(String key, boolean value) {
		prefs.edit().putBoolean(key, value).commit();
	}

	public void resetAllDefaultValues() {
		prefs.edit().clear().commit();
	}

	// Networks the SIP side can receive calls and messages on
	public ArrayList<NetworkInfo> getAllIncomingNetworks() {
		ArrayList<NetworkInfo> networks = new ArrayList<NetworkInfo>();
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		if (info != null && info.isConnected())
			networks.add(info);
		return networks;
	}

	public boolean isValidConnectionForIncoming() {
		return !getAllIncomingNetworks().isEmpty();
	}
}
