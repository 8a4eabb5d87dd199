package com.talratra;

public final class BuildConfig {	
	public final static boolean DEBUG = true;
}
