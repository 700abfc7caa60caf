// Stand-in for the Baidu location SDK (com.baidu.location), which no registry these machines reach serves.
package com.baidu.location;

import android.location.Address;

/**
 * Stand-in for Baidu's com.baidu.location.BDLocation: one position reported by LocationClient,
 * taken from android.location.LocationManager, with the address android.location.Geocoder finds
 * for it when the option asks for one (the address fields are null when it finds none).
 */
public class BDLocation {
    /**
     * Type of a position from the GPS provider.
     */
    static final int TypeGpsLocation = 61;
    /**
     * Type of a position from any other provider (network, passive).
     */
    static final int TypeNetWorkLocation = 161;
    /**
     * Type of an attempt without a position (reported through onLocDiagnosticMessage).
     */
    static final int TypeCriteriaException = 62;

    private final int mLocType;
    private final double mLatitude;
    private final double mLongitude;
    private final Address mAddress;
    private final String mLocationDescribe;

    BDLocation(int locType, double latitude, double longitude, Address address, String locationDescribe) {
        mLocType = locType;
        mLatitude = latitude;
        mLongitude = longitude;
        mAddress = address;
        mLocationDescribe = locationDescribe;
    }

    public int getLocType() {
        return mLocType;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /**
     * The address lines joined, as one string.
     */
    public String getAddrStr() {
        if (mAddress == null || mAddress.getMaxAddressLineIndex() < 0) {
            return null;
        }
        StringBuilder addr = new StringBuilder();
        for (int i = 0; i <= mAddress.getMaxAddressLineIndex(); i++) {
            if (mAddress.getAddressLine(i) != null) {
                addr.append(mAddress.getAddressLine(i));
            }
        }
        return addr.toString();
    }

    public String getCountry() {
        return mAddress == null ? null : mAddress.getCountryName();
    }

    public String getProvince() {
        return mAddress == null ? null : mAddress.getAdminArea();
    }

    public String getCity() {
        return mAddress == null ? null : mAddress.getLocality();
    }

    public String getDistrict() {
        return mAddress == null ? null : mAddress.getSubLocality();
    }

    public String getStreet() {
        return mAddress == null ? null : mAddress.getThoroughfare();
    }

    public String getLocationDescribe() {
        return mLocationDescribe;
    }
}
