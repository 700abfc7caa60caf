// Stand-in for the RxPermissions library (com.tbruyelle.rxpermissions2), which no registry these machines reach serves.
package com.tbruyelle.rxpermissions2;

/**
 * Stand-in for com.tbruyelle.rxpermissions2.Permission: the answer for one runtime permission.
 * shouldShowRequestPermissionRationale is false for a granted one, and false after a denial when
 * the user chose not to be asked again.
 */
public class Permission {
    public final String name;
    public final boolean granted;
    public final boolean shouldShowRequestPermissionRationale;

    Permission(String name, boolean granted, boolean shouldShowRequestPermissionRationale) {
        this.name = name;
        this.granted = granted;
        this.shouldShowRequestPermissionRationale = shouldShowRequestPermissionRationale;
    }
}
