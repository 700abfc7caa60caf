/*
 * Unchecked exception that Client throws with the server's errCode as its message.
 */
package com.dravevo.redcore.lib.net;

public class ServerKeyMissedExpiredException extends RuntimeException {
    public ServerKeyMissedExpiredException(String message) {
        super(message);
    }
}
