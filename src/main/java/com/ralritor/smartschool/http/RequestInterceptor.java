/*
 * Passes the request on unchanged and returns whichever response the handler picks;
 * onHttpRequestBefore is not called here.
 */
package com.ralritor.smartschool.http;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Response;

/**
 * 把响应体文本交给 GlobalHttpHandler
 */
public class RequestInterceptor implements Interceptor {
    private final GlobalHttpHandler handler;

    public RequestInterceptor(GlobalHttpHandler handler) {
        this.handler = handler;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        // peekBody copies the body, so the original stays readable further down the chain; a null
        // body passes null text.
        String httpResult = response.body() == null ? null : response.peekBody(Long.MAX_VALUE).string();
        return handler.onHttpResultResponse(httpResult, chain, response);
    }
}
