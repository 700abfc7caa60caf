/*
 * Unchecked and message-only, so methods may throw it without declaring it.
 */
package com.valtaren.enterplorer.common.exception;

/**
 * Description :  录音时的异常
 */

public class RecordErrorException extends RuntimeException {

    public RecordErrorException(String message) {
        super(message);
    }
}
