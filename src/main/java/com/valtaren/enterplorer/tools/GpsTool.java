package com.valtaren.enterplorer.tools;

import android.content.Context;
import android.location.LocationManager;

/**
 * Location switches.
 */
public class GpsTool {

    /**
     * Whether location is on: satellite positioning or network positioning enabled.
     */
    public static boolean isOPen(Context context) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) return false;
        return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }
}
