package com.dravevo.core.common;

/**
 * Result of an asynchronous SDK call (authentication, log upload): success, or an error with a
 * message that can be shown to the user.
 */
public interface Callback {
    void success();

    void error(String message);
}
