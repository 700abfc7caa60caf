/*
 * Path segment that Client appends to the server URL before the token endpoint path.
 */
package com.dravevo.redcore.lib.net;

public class ApiVersion {
    public static final String API_VERSION = "/client/v4";
}
