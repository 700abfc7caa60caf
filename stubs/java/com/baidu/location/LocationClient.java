// Stand-in for the Baidu location SDK (com.baidu.location), which no registry these machines reach serves.
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for Baidu's com.baidu.location.LocationClient: start() reports the device's position
 * once, from android.location.LocationManager. It takes the last known position of the enabled
 * providers (GPS only when the option opens it); when there is none yet it waits for the first
 * fix. The address asked for by the option comes from android.location.Geocoder. Listeners are
 * called on the main thread; stop() ends the wait.
 */
public class LocationClient {
    static final int DIAGNOSTIC_NO_PERMISSION = 1;
    static final int DIAGNOSTIC_NO_PROVIDER = 2;
    static final int DIAGNOSTIC_WAITING_FOR_FIX = 3;

    private final Context mContext;
    private final LocationManager mLocationManager;
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final List<BDAbstractLocationListener> mListeners = new CopyOnWriteArrayList<>();
    private LocationClientOption mOption = new LocationClientOption();
    private volatile boolean mStarted;
    private LocationListener mFixListener;

    public LocationClient(Context context) {
        mContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
        mLocationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDAbstractLocationListener listener) {
        mListeners.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        mOption = option;
    }

    /**
     * Each start() reports at most one position or diagnostic and then stops; Baidu's
     * LocationClient keeps locating at the option's scan interval when one is set.
     */
    public void start() {
        mStarted = true;
        final LocationClientOption option = mOption;
        // Geocoder blocks on its look-up, so the work runs off the caller's thread.
        new Thread(() -> locate(option), "LocationClient").start();
    }

    public void stop() {
        mStarted = false;
        mMainHandler.post(this::stopWaiting);
    }

    private void locate(LocationClientOption option) {
        List<String> providers = new ArrayList<>();
        for (String provider : mLocationManager.getProviders(true)) {
            if (!LocationManager.GPS_PROVIDER.equals(provider) || option.mOpenGps) {
                providers.add(provider);
            }
        }
        if (providers.isEmpty()) {
            diagnose(DIAGNOSTIC_NO_PROVIDER, "no location provider is enabled");
            return;
        }
        Location best = null;
        try {
            for (String provider : providers) {
                Location location = mLocationManager.getLastKnownLocation(provider);
                if (location != null && (best == null || isBetter(location, best, option))) {
                    best = location;
                }
            }
        } catch (SecurityException e) {
            diagnose(DIAGNOSTIC_NO_PERMISSION, "location permission is not granted");
            return;
        }
        if (best != null) {
            report(best, option);
            return;
        }
        diagnose(DIAGNOSTIC_WAITING_FOR_FIX, "no position known yet, waiting for a fix");
        mMainHandler.post(() -> waitForFix(providers, option));
    }

    private static boolean isBetter(Location location, Location than, LocationClientOption option) {
        if (option.mLocationMode == LocationClientOption.LocationMode.Hight_Accuracy
                && location.hasAccuracy() && than.hasAccuracy()) {
            return location.getAccuracy() < than.getAccuracy();
        }
        return location.getTime() > than.getTime();
    }

    private void waitForFix(List<String> providers, final LocationClientOption option) {
        if (!mStarted || mFixListener != null) {
            return;
        }
        mFixListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                stopWaiting();
                new Thread(() -> report(location, option), "LocationClient").start();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };
        try {
            for (String provider : providers) {
                mLocationManager.requestLocationUpdates(provider, 0, 0, mFixListener, Looper.getMainLooper());
            }
        } catch (SecurityException e) {
            stopWaiting();
            diagnose(DIAGNOSTIC_NO_PERMISSION, "location permission is not granted");
        }
    }

    private void stopWaiting() {
        if (mFixListener != null) {
            mLocationManager.removeUpdates(mFixListener);
            mFixListener = null;
        }
    }

    private void report(Location location, LocationClientOption option) {
        Address address = null;
        // Addresses come from the platform Geocoder, so when Geocoder.isPresent() is false every
        // address field stays null; the Baidu SDK fills them from its own service.
        if ((option.mNeedAddress || option.mNeedLocationDescribe) && Geocoder.isPresent()) {
            try {
                List<Address> addresses = new Geocoder(mContext, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && !addresses.isEmpty()) {
                    address = addresses.get(0);
                }
            } catch (IOException | IllegalArgumentException e) {
                // Reported without an address.
            }
        }
        // Only two types occur in this stub, cached last-known positions included; the Baidu SDK
        // also reports other types, such as for cached or offline positions.
        int locType = LocationManager.GPS_PROVIDER.equals(location.getProvider())
                ? BDLocation.TypeGpsLocation : BDLocation.TypeNetWorkLocation;
        final BDLocation bdLocation = new BDLocation(locType, location.getLatitude(), location.getLongitude(),
                option.mNeedAddress ? address : null,
                option.mNeedLocationDescribe && address != null ? address.getFeatureName() : null);
        mMainHandler.post(() -> {
            if (!mStarted) {
                return;
            }
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onReceiveLocation(bdLocation);
            }
        });
    }

    private void diagnose(final int diagnosticType, final String message) {
        mMainHandler.post(() -> {
            if (!mStarted) {
                return;
            }
            for (BDAbstractLocationListener listener : mListeners) {
                listener.onLocDiagnosticMessage(BDLocation.TypeCriteriaException, diagnosticType, message);
            }
        });
    }
}
