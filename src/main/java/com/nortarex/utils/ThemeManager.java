package com.nortarex.utils;

import android.content.Context;

import com.nortarex.configuration.AppDefault;
import com.talratra.R;

import java.lang.reflect.Field;

public class ThemeManager {
	public static final String[] THEMES = { "Varsayılan", "Theme 1", "Theme 2" };
	public static final String[] THEME_PREFIX = { "df_", "fb_", "tr_" };
	
	private static String sThemePrefix = null;
	
	/**
	 * Retrieve the identifier of a drawable given
	 * its name. 
	 * 
	 * Based on the selected theme, the drawable is first searched
	 * by the given name prefixed with the theme prefix (i.e.
	 * <prefix><name>).
	 * 
	 * If when checked by that specific name the drawable does not
	 * exist, the search is again made by the given name exactly.
	 * 
	 * If that still fails, the method will return 0.
	 * 
	 * @param context
	 * @param name
	 * @return identifier of drawable image
	 * 
	 */
	public static int getDrawableId(Context context, String name) {
		if (sThemePrefix == null) {
			AppDefault ad = new AppDefault(context);
			sThemePrefix = ad.getThemePrefix();
		}
		
		int id = 0;
		try {
			Class<R.drawable> res = R.drawable.class;
			Field field = res.getField(sThemePrefix + name);
			id = field.getInt(null);
			if (id == 0) {
				field = res.getField(name);
				id = field.getInt(null);
			}
		} catch (Exception e) {
			System.out.println("Failure to get drawable id.  " + name);            
			try {
				Class<R.drawable> res = R.drawable.class;
				Field field = res.getField(name);
				id = field.getInt(null);
			}
			catch (Exception ignored) {  }
		}

		return id;
	}
	
	public static int getThemeIdx( String prefix ) {
		int idx = 0;
		for ( String p : THEME_PREFIX ) {
			if (p.equals(prefix)) {
				return idx;
			}
			idx++;
		}
		
		return 0;
	}
	
	public static void setTheme( String themePrefix ) {
		sThemePrefix = themePrefix;
	}
}
