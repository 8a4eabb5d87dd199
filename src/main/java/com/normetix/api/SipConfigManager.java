package com.normetix.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Writes the SIP stack settings into the preference file PreferencesProviderWrapper reads.
 */
public class SipConfigManager {
	public static final String USE_3G_IN = "use_3g_in";
	public static final String USE_3G_OUT = "use_3g_out";
	public static final String USE_GPRS_IN = "use_gprs_in";
	public static final String USE_GPRS_OUT = "use_gprs_out";
	public static final String USE_EDGE_IN = "use_edge_in";
	public static final String USE_EDGE_OUT = "use_edge_out";
	public static final String ENABLE_STUN = "enable_stun";
	public static final String STUN_SERVER = "stun_server";
	public static final String USE_SRTP = "use_srtp";
	public static final String DTMF_MODE = "dtmf_mode";
	public static final String ENABLE_TLS = "enable_tls";
	public static final String USE_COMPACT_FORM = "use_compact_form";
	public static final String USE_VIDEO = "use_video";

	private static SharedPreferences.Editor edit(Context ctx) {
		return ctx.getSharedPreferences("sip_prefs", Context.MODE_MULTI_PROCESS).edit();
	}

	public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
		edit(ctx).putBoolean(key, value).commit();
	}

	public static void setPreferenceStringValue(Context ctx, String key, String value) {
		edit(ctx).putString(key, value).commit();
	}

	public static void setPreferenceIntegerValue(Context ctx, String key, int value) {
		edit(ctx).putInt(key, value).commit();
	}
}
