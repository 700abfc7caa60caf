/*
 * Holds a permission name string as a constant for other code to reference.
 */
package com.valtaren.enterplorer;

public final class Manifest {
    public static final class permission {
        public static final String xijing = "getui.permission.GetuiService.com.edu.xijing";
    }
}
