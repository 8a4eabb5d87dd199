package com.normetix.utils;

import android.os.Build;

public class Compatibility {
	public static boolean isCompatible(int apiLevel) {
		return Build.VERSION.SDK_INT >= apiLevel;
	}
}
