/*
 * Distinct codes 1 to 5 for where the splash screen routes: one of four lock verifications or
 * normal login.
 */
package com.valtaren.enterplorer.common.constant;

public class SplashTo {

    public static final int FACE_DETECTION_VERIFY = 1;

    public static final int FINGERPRINT_LOCK_VERIFY = 2;

    public static final int GESTURE_LOCK_VERIFY = 3;

    public static final int VOCAL_LOCK_VERIFY = 4;

    public static final int NORMAL_LOGIN = 5;

}
