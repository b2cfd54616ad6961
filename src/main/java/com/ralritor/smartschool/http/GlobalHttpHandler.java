/*
 * Global HTTP hooks: one rewrites a request before it is sent, the other reads the body text and
 * picks the response to return.
 */
package com.ralritor.smartschool.http;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * 请求前与响应后的全局处理
 */
public interface GlobalHttpHandler {

    Response onHttpResultResponse(String httpResult, Interceptor.Chain chain, Response response);

    Request onHttpRequestBefore(Interceptor.Chain chain, Request request);
}
