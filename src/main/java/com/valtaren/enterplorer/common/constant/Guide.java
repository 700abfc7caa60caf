/*
 * Integer codes for guide progress and for two deployment kinds, plus the host and web pages used
 * for identity verification.
 */
package com.valtaren.enterplorer.common.constant;

public class Guide {

    public static final int FINISH_ALL_GUIDE = 3;

    public static final int DOC_PREVIEW_GUIDE = 1;

    public static final int DOC_CONTENT_GUIDE = 2;

    /**
     * PRIVATE and SAAS reuse the values 1 and 2 of the guide codes, so the two groups must never
     * be compared with each other.
     */
    public static final int PRIVATE = 1;
    public static final int SAAS = 2;

    public static final String IDENTITY_VERIFY_SERVER_HOST = "gateway.vendor.example";

    /**
     * 身份认证
     */
    public static final String WEB_APP_VERIFY = "https://app.vendor.example/verify/index";
    public static final String WEB_APP_SWA_URL = "https://app.vendor.example/swa/index";
}
