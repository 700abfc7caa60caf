/*
 * Unchecked exception carrying only a message; callers need not declare it.
 */
package com.valtaren.enterplorer.common.exception;

public class FinishException extends RuntimeException {

    public FinishException(String message) {
        super(message);
    }
}
