// Replacement of xUtils 2's HttpRequest: only its HttpMethod enum is used, and only POST.
package com.lidroid.xutils.http.client;

public class HttpRequest {

    public enum HttpMethod {
        POST
    }
}
