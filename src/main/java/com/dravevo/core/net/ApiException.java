/*
 * Unchecked exception that carries a server error code in mErrorCode beside its message.
 */
package com.dravevo.core.net;

public class ApiException extends RuntimeException {

    public String mErrorCode;

    public ApiException(String errCode,String message) {
        super(message);
        mErrorCode = errCode;
    }
}
