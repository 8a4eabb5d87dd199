package com.normetix.utils;

public class CustomDistribution {
	// Folder of the app's files under the external storage root
	public static String getSDCardFolder() {
		return "Talratra";
	}
}
