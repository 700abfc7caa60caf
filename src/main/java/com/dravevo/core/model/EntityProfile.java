package com.dravevo.core.model;

import java.util.List;

/**
 * What the SDK holds after authentication: the device's profile and the manifests of the
 * applications it was asked for.
 */
public class EntityProfile {
    public final DataProfile dataProfile;
    public final List<XCloudManifest> xCloudManifests;

    public EntityProfile(DataProfile dataProfile, List<XCloudManifest> xCloudManifests) {
        this.dataProfile = dataProfile;
        this.xCloudManifests = xCloudManifests;
    }
}
