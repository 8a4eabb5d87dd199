package com.nortarex.utils;

import android.content.Context;
import android.location.Location;

import com.nortarex.configuration.AppDefault;

/**
 * Stores the device's last known location (GPS, else network) as "lat,lon" in AppDefault; messages
 * carry it as the owner's location.
 */
public class LocationManager {

	public LocationManager() {
	}

	public void locate(Context context) {
		android.location.LocationManager lm = (android.location.LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = lm.getLastKnownLocation(android.location.LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = lm.getLastKnownLocation(android.location.LocationManager.NETWORK_PROVIDER);
		}
		if (location != null) {
			new AppDefault(context).setLocation(location.getLatitude() + "," + location.getLongitude());
		}
	}
}
