/*
 * Extends IllegalStateException, so existing catches of that type also catch it.
 */
package com.valtaren.enterplorer.common.exception;

/**
 * Description :  声纹预处理异常
 */

public class VocalVerifyPrepareException extends IllegalStateException {

    public VocalVerifyPrepareException(String message) {
        super(message);
    }
}
