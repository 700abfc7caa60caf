/*
 * Pairs an adapter URL with its XCloudManifest; JavascriptInterfaceModel reads both public fields.
 */
package com.dravevo.core.model;

public class AdapterTarget {

    public String mAdapterURL;
    public XCloudManifest xCloudManifest;

    public AdapterTarget(String adapterURL, XCloudManifest manifest) {
        mAdapterURL = adapterURL;
        xCloudManifest = manifest;
    }

}
