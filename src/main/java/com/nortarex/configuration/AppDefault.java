/*
 * Stores the app's per-device settings as typed key/value pairs in one SharedPreferences file.
 * Each accessor fetches the file again, and each setter commits before it returns. The private key
 * and the user's own number are also kept in the database through ConfigurationsOperations. Their
 * getters copy the preference value there, or pull it back from the database when the preference
 * is missing or empty. Storing a theme prefix also replaces the portal background for theme
 * indexes 0 to 2. Generic get/set pairs let callers keep extra booleans and ints under their own
 * keys in the same file.
 */
package com.nortarex.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.nortarex.utils.ThemeManager;
import com.normetix.db.ConfigurationsOperations;

/**
 * Caches no values, so every read sees the latest commit, including commits made through another
 * instance.
 */
public class AppDefault {
	
	/**
	 * Every key below lives in this one file, so renaming it leaves all previously stored settings
	 * unreachable.
	 */
	private static final String SHARED_PREFS_TAG = "app_config_doc";
	/**
	 * Passed to every getSharedPreferences call so the file is re-read when another process of the
	 * app has changed it.
	 */
	private static final int SHARED_PREFS_MODE = Context.MODE_MULTI_PROCESS;
	
	/**
	 * These strings are the keys actually stored on the device; changing one makes earlier saved
	 * values read back as the getter's default.
	 */
	private static final String IS_REGISTERED = "is_registered";
	private static final String PRIVATE_KEY = "private_key";
	private static final String MY_NUMBER = "my_number";
	private static final String PORTAL_BACKGROUND_2 = "portal_background_2";
	private static final String THEME_PREFIX = "theme_prefix";
	
	private static final String MESSAGE_ACTIVITY_VIEWING_FOR = "message_activity_viewing_for";
	private static final String MY_NICK = "my_nick";
	private static final String MCC_CODE = "mcc_code";
	private static final String WALL_MESSAGE_SEND_STATUS = "wall_message_send_status";
	private static final String WALL_MESSAGE_NOTIFICATIONS = "wall_message_notifications";
	private static final String PUBLIC_KEY = "public_key";
	private static final String BLACK_LIST = "black_list";
	private static final String DATABASE_TRUNCATE_LEVEL = "database_truncate";
	private static final String LOCATION_STR = "location_str";
	private static final String LOCATION_ALLOW = "location_allow";
	private static final String LAST_OFFLINE_CHECK = "last_offline_check";
	private static final String INCOMING_VIDEO_CALL = "incoming_video_call";
	private static final String APP_VERSION = "app_version";
	private static final String JOINED_SERVER_GROUPS = "joined_server_groups";
	
	
	/**
	 * Used for every preference and database access for the object's lifetime; the constructor
	 * expects the application context.
	 */
	private Context context;
	
	public AppDefault(Context applicationContext) {
		this.context = applicationContext;
	}
	
	public boolean isRegistered() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// False until registered() has been called on this device.
		return sp.getBoolean(IS_REGISTERED, false);
	}

	public void registered() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(IS_REGISTERED, true);
		// commit writes to storage before returning, so a read right after this call sees the
		// flag.
		editor.commit();
	}
	
	public void unRegister() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		// Stores false rather than removing the key; isRegistered reads both cases the same way.
		editor.putBoolean(IS_REGISTERED, false);
		editor.commit();
	}

	// Mirrors the stored value into the database, or restores it from there when missing.
	public String getPrivateKey() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Null when never stored; an empty string is handled the same as missing below.
		String result = sp.getString(PRIVATE_KEY, null);

		// Rewrites the database copy on every read, so the two stores match even when only the
		// preference was set.
		if (result != null && !result.equals("")) {
			ConfigurationsOperations co = new ConfigurationsOperations(context);
			co.open();
			// This literal database key must match the one used in the restore branch and in
			// setPrivateKey.
			co.setConfiguration("private_key", result);
			co.close();
		} else {
			ConfigurationsOperations co = new ConfigurationsOperations(context);
			co.open();
			// Example: the preference is empty and the database holds "k1", so setPrivateKey
			// writes "k1" to both stores and "k1" is returned. If the database also returns null,
			// the empty or null preference value is returned unchanged.
			String dbNum = co.getConfValue("private_key");
			co.close();
			if (dbNum != null) {
				result = dbNum;
				setPrivateKey(result);
			}
		}

		return result;
	}

	public void setPrivateKey(String privateKey) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		// A null argument removes the preference entry; the same value is then handed to the
		// database.
		editor.putString(PRIVATE_KEY, privateKey);
		editor.commit();

		// Written after the preference commit; getPrivateKey relies on both stores holding the
		// same string.
		ConfigurationsOperations co = new ConfigurationsOperations(context);
		co.open();
		co.setConfiguration("private_key", privateKey);
		co.close();
	}

	public String getPublicKey() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Unlike the private key, this value lives only in preferences and has no database
		// fallback.
		return sp.getString(PUBLIC_KEY, null);
	}

	public void setPublicKey(String publicKey) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PUBLIC_KEY, publicKey);
		editor.commit();
	}
	
	// Mirrors the stored value into the database, or restores it from there when missing.
	public String getMyNumber() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		String result = sp.getString(MY_NUMBER, null);
		// Same mirror-or-restore logic as getPrivateKey, under the database key my_number.
		if (result != null && !result.equals("")) {
			ConfigurationsOperations co = new ConfigurationsOperations(context);
			co.open();
			co.setConfiguration("my_number", result);
			co.close();
		} else {
			ConfigurationsOperations co = new ConfigurationsOperations(context);
			co.open();
			String dbNum = co.getConfValue("my_number");
			co.close();
			if (dbNum != null) {
				result = dbNum;
				// Writes the restored number back into preferences and the database, so later
				// reads find it in preferences.
				setMyNumber(result);
			}
		}

		return result;
	}

	public void setMyNumber(String myNumber) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		
		editor.putString(MY_NUMBER, myNumber);
		editor.commit();
		
		ConfigurationsOperations co = new ConfigurationsOperations(context);
		co.open();
		// The database key must stay identical to the one read in getMyNumber's restore branch.
		co.setConfiguration("my_number", myNumber);
		co.close();
	}
	
	public String getPortalBackground2() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		String result = sp.getString(PORTAL_BACKGROUND_2, null);
		// Only a missing entry triggers the theme fallback; a stored empty string is returned as
		// it is.
		if (result == null) {
			// Example: with no stored background and a theme whose index is 1, the result is
			// w_09_portal_background. Any index other than 0, 1 or 2 leaves the result null. The
			// fallback value is not saved.
			int idx = ThemeManager.getThemeIdx(getThemePrefix());
			if (idx == 0) {
				result = "w_05_portal_background";
			} else if (idx == 1) {
				result = "w_09_portal_background";
			} else if (idx == 2) {
				result = "w_08_portal_background";
			}
		}
		return result;
	}

	public void setPortalBackground2(String imagePath) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(PORTAL_BACKGROUND_2, imagePath);
		editor.commit();
	}
	
	public String getMessageActivityViewingFor() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Null until a contact is set, or after null has been stored.
		return sp.getString(MESSAGE_ACTIVITY_VIEWING_FOR, null);
	}
	
	public void setMessageActivityViewingFor(String remoteContact) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		// Passing null clears the entry, so the getter returns null again.
		editor.putString(MESSAGE_ACTIVITY_VIEWING_FOR, remoteContact);
		editor.commit();
	}

	public void setMynick(String nick) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(MY_NICK, nick);
		editor.commit();
	}

	public String getMyNick() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Null until setMynick has stored a nick.
		return sp.getString(MY_NICK, null);
	}
	
	public void setMCC(String mcc) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(MCC_CODE, mcc);
		editor.commit();
	}

	public String getMCC() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Null when no code has been stored.
		return sp.getString(MCC_CODE, null);
	}
	
	public void setWallMessageSendStatus(boolean status) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(WALL_MESSAGE_SEND_STATUS, status);
		editor.commit();
	}

	public boolean isWallMessageSend() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// False until the status has been stored as true.
		return sp.getBoolean(WALL_MESSAGE_SEND_STATUS, false);
	}
	
	public void setWallNotification(boolean status) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(WALL_MESSAGE_NOTIFICATIONS, status);
		editor.commit();
	}

	public boolean getWallNotification(){
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Defaults to true, so notifications count as enabled until they are turned off.
		return sp.getBoolean(WALL_MESSAGE_NOTIFICATIONS, true);
	}
	
	public void setBlackList(String list) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(BLACK_LIST, list);
		editor.commit();
	}

	public String getBlackList() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Empty string when unset, so callers need no null check; the list format is left to
		// callers.
		return sp.getString(BLACK_LIST, "");
	}
	
	public void setDatabaseTruncateLevel(int lv) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(DATABASE_TRUNCATE_LEVEL, lv);
		editor.commit();
	}

	public int getDatabaseTruncateLevel() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// 0 when no level has been stored.
		return sp.getInt(DATABASE_TRUNCATE_LEVEL, 0);
	}
	
	public void setLocation(String location) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(LOCATION_STR, location);
		editor.commit();
	}

	public String getLocation() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Defaults to a single space, not an empty string or null.
		return sp.getString(LOCATION_STR, " ");
	}
	
	public void setLastOfflineCheck(long l) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(LAST_OFFLINE_CHECK, l);
		editor.commit();
	}

	public long getLastOfflineCheck() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// 0 when no check has been recorded.
		return sp.getLong(LAST_OFFLINE_CHECK, 0);
	}
	
	public void setLocationAllow(boolean status) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(LOCATION_ALLOW, status);
		editor.commit();
	}

	public boolean getLocationAllow(){
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// False until allowed.
		return sp.getBoolean(LOCATION_ALLOW, false);
	}
	
	public void setThemePrefix(String themePrefix) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(THEME_PREFIX, themePrefix);
		editor.commit();
		// Reads the prefix back after the commit, so the index comes from the stored value.
		int idx = ThemeManager.getThemeIdx(getThemePrefix());
		// Overwrites any background chosen through setPortalBackground2 when the theme index is 0
		// to 2; other indexes keep the previous background.
		if (idx == 0) {
			setPortalBackground2("w_05_portal_background");
		} else if (idx == 1) {
			setPortalBackground2("w_09_portal_background");
		} else if (idx == 2) {
			setPortalBackground2("w_08_portal_background");
		}
	}

	public String getThemePrefix() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Empty string when no theme has been chosen; getPortalBackground2 passes this on to
		// ThemeManager.
		return sp.getString(THEME_PREFIX, "");
	}
	
	public void setIncomingVideoCallNotify(long milis) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(INCOMING_VIDEO_CALL, milis);
		editor.commit();
	}

	public long getLastIncomingVideoCallNotify() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// 0 when nothing has been recorded.
		return sp.getLong(INCOMING_VIDEO_CALL, 0L);
	}
	
	public void setAppVersion(String version) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(APP_VERSION, version);
		editor.commit();
	}

	public String getAppVersion() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Returns "0" when no version has been stored.
		return sp.getString(APP_VERSION, "0");
	}
	
	public void setJoinedServerGroups(String groupIds) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(JOINED_SERVER_GROUPS, groupIds);
		editor.commit();
	}

	public String getJoinedServerGroups() {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Empty string when no groups have been stored.
		return sp.getString(JOINED_SERVER_GROUPS, "");
	}
	
	public void setConfBool(String id, boolean bool) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		// Any id is accepted and shares the file with the fixed keys above, so an id such as
		// is_registered would overwrite that setting.
		editor.putBoolean(id, bool);
		editor.commit();
	}

	public boolean getConfBool(String id) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// False for a missing key. A key holding another type, such as an int saved with
		// setConfInt, throws ClassCastException.
		return sp.getBoolean(id, false);
	}

	public void setConfInt(String id, int val) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(id, val);
		editor.commit();
	}

	public int getConfInt(String id) {
		SharedPreferences sp = context.getSharedPreferences(SHARED_PREFS_TAG,
				SHARED_PREFS_MODE);
		// Missing keys read as 1, unlike the other int getter here, which defaults to 0.
		return sp.getInt(id, 1);
	}
}
