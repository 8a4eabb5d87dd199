package com.nortarex.badge;

import android.content.Context;
import android.content.Intent;

/**
 * Unread count on the launcher icon, published with the stock launcher broadcast
 * (action BADGE_COUNT_UPDATE, read by the launchers that show icon badges).
 */
public class ShortcutBadger {

	private static final String ACTION_BADGE_COUNT_UPDATE = "android.intent.action.BADGE_COUNT_UPDATE";

	private Context context;

	private ShortcutBadger(Context context) {
		this.context = context;
	}

	public static ShortcutBadger with(Context context) {
		return new ShortcutBadger(context);
	}

	public void count(int badgeCount) {
		Intent launcher = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		Intent intent = new Intent(ACTION_BADGE_COUNT_UPDATE);
		intent.putExtra("badge_count", badgeCount);
		intent.putExtra("badge_count_package_name", context.getPackageName());
		intent.putExtra("badge_count_class_name", launcher == null ? null : launcher.getComponent().getClassName());
		context.sendBroadcast(intent);
	}
}
