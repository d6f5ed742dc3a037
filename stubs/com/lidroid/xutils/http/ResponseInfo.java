// Replacement of xUtils 2's ResponseInfo: carries the result of a request to onSuccess
// (the body as a String for send, the target File for download).
package com.lidroid.xutils.http;

public final class ResponseInfo<T> {

    public final T result;

    public ResponseInfo(T result) {
        this.result = result;
    }
}
