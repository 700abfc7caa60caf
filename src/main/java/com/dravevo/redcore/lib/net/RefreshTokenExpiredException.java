package com.dravevo.redcore.lib.net;

/**
 * Client throws this when the access token cannot be refreshed: the refresh call failed, or the
 * server answered with an error code (isRefreshTokenExpired or any other). The message carries the
 * errCode and the reason, as passed to onTokenError.
 */
public class RefreshTokenExpiredException extends RuntimeException {
    public RefreshTokenExpiredException(String message) {
        super(message);
    }
}
