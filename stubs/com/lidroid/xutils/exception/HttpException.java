// Replacement of xUtils 2's HttpException: the error HttpUtils hands to RequestCallBack.onFailure
// (an HTTP status >= 300 or an I/O failure).
package com.lidroid.xutils.exception;

public class HttpException extends Exception {

    private final int exceptionCode;

    public HttpException(int exceptionCode, String message) {
        super(message);
        this.exceptionCode = exceptionCode;
    }

    public HttpException(Throwable cause) {
        super(cause);
        this.exceptionCode = 0;
    }

    /** The HTTP status, or 0 for an I/O failure. */
    public int getExceptionCode() {
        return exceptionCode;
    }
}
