package com.dravevo.core.model;

/**
 * One entry of sdk/v2/manifest: the manifest of an adapted application.
 */
public class ContainerManifest {
    public XCloudManifest xCloudManifest;
}
