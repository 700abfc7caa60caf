// Stand-in for the Baidu location SDK (com.baidu.location), which no registry these machines reach serves.
package com.baidu.location;

/**
 * Stand-in for Baidu's com.baidu.location.LocationClientOption: what a LocationClient is to report.
 */
public class LocationClientOption {

    public enum LocationMode {
        /**
         * Takes the most accurate of the providers' positions rather than the newest.
         */
        Hight_Accuracy
    }

    LocationMode mLocationMode;
    boolean mNeedAddress;
    boolean mNeedLocationDescribe;
    boolean mOpenGps;
    String mCoorType;

    public void setLocationMode(LocationMode mode) {
        mLocationMode = mode;
    }

    /**
     * Fill the address fields of the BDLocation (through android.location.Geocoder).
     */
    public void setIsNeedAddress(boolean needAddress) {
        mNeedAddress = needAddress;
    }

    /**
     * Fill BDLocation.getLocationDescribe (through android.location.Geocoder).
     */
    public void setIsNeedLocationDescribe(boolean needLocationDescribe) {
        mNeedLocationDescribe = needLocationDescribe;
    }

    /**
     * Use the GPS provider too.
     */
    public void setOpenGps(boolean openGps) {
        mOpenGps = openGps;
    }

    /**
     * Kept only: the stand-in reports coordinates as the device gives them (WGS84) whatever is
     * asked for here.
     */
    public void setCoorType(String coorType) {
        mCoorType = coorType;
    }
}
