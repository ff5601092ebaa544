package com.garreno.isgpmap.util;

import android.content.Context;
import android.location.LocationManager;

public class LocationUtil {

    /** True when the device's location (GPS) is switched on. */
    public static boolean isLocationEnabled(Context context) {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        return lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }
}
